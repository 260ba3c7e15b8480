/*
 * Tests several static helpers: date parsing and formatting, compacted identifiers and a
 * replaceable ID generator, a microsecond clock, the runtime info map, attribute type lookup and
 * value checks, and thread dumps. Tests that change global state (the Joda default zone, the
 * IDUtils instance, a system property) restore it in finally blocks, so later tests see the
 * original setting.
 */
package com.brisavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class UtilsTest {

    /** 2016-11-05 00:00 UTC */
    private static final long T0 = 1478304000000L;
    /**
     * One hour in milliseconds, used with T0 to build expected instants.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void datesParseInTheListedFormatsAndEpochMillis() {
        assertEquals(T0, DateTimeUtils.parseDate("2016-11-05").getTime());
        // The slash form with dotted hours is read as UTC, so 10.30 is T0 plus 10 h 30 min.
        assertEquals(T0 + 10 * HOUR + 30 * 60000, DateTimeUtils.parseDate("11/05/2016 10.30").getTime());
        // The +0100 offset is subtracted: 10:15 at that offset is 9:15 UTC.
        assertEquals(T0 + 9 * HOUR + 15 * 60000, DateTimeUtils.parseDate("2016-11-05T10:15:00.000+0100").getTime());
        // An all-digit string is taken as epoch millis, and a leading minus is allowed, giving an
        // instant before the epoch.
        assertEquals(T0, DateTimeUtils.parseDate(String.valueOf(T0)).getTime());
        assertEquals(-1000, DateTimeUtils.parseDate("-1000").getTime());
        assertEquals(T0 + 10 * HOUR + 15 * 60000 + 30000, DateTimeUtils.parseTime("2016-11-05T10:15:30Z").getTime());

        // The compact yyyyMMdd form is expanded to a full timestamp at midnight with a +0000
        // offset.
        assertEquals("2016-11-05T00:00:00.000+0000", DateTimeUtils.convertToBrisavioFormatUTCDate("20161105"));
        assertEquals("2016-11-05T10:15:30.000+0000", DateTimeUtils.convertToBrisavioFormatUTCTime("2016-11-05T10:15:30Z"));
        assertEquals("2016-11-05", DateTimeUtils.convertToISODate("11/05/2016"));
        // Switching the Joda default zone to one well ahead of UTC checks that converting a
        // compact date does not shift it to another day; the finally block puts the old zone back.
        DateTimeZone defaultZone = DateTimeZone.getDefault();
        try {
            DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
            assertEquals("2016-11-05", DateTimeUtils.convertToISODate("20161105"));
        } finally {
            DateTimeZone.setDefault(defaultZone);
        }
        // T0 plus 61 s comes out in MM-dd-yyyy HH.mm form, so the seconds are dropped and the
        // minute reads 00.01.
        assertEquals("11-05-2016 00.01", DateTimeUtils.convertToStatisticsFormat(String.valueOf(T0 + 61000)));

        // A lone "+" has no digits, so it is not taken as epoch millis and is rejected with the
        // same message as plain text.
        for (String unknown : new String[] {"yesterday", "+"}) {
            try {
                DateTimeUtils.parseDate(unknown);
                fail(unknown);
            } catch (IllegalArgumentException expected) {
                assertEquals("Unsupported date format " + unknown, expected.getMessage());
            }
        }
        try {
            // parseTime rejects a date-only slash form that the date helpers accept.
            DateTimeUtils.parseTime("11/05/2016");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void compactedIdsRoundTripAndCanBeOverridden() {
        // Padding with true must still round-trip a large value.
        assertEquals(3489792000000L, IDUtils.extractLongValue(IDUtils.compactLongValue(3489792000000L, true)));
        // 61 is the highest single digit, written as z and left-padded with zeros to seven
        // characters; without padding, 62 carries into two digits, "10".
        assertEquals("000000z", IDUtils.compactLongValue(61, true));
        assertEquals("10", IDUtils.compactLongValue(62, false));
        assertEquals(62, IDUtils.extractLongValue("10"));
        assertTrue(IDUtils.isCompactedIdentifier("aZ09"));
        assertFalse(IDUtils.isCompactedIdentifier("a-b"));

        IDUtils original = IDUtils.getInstance();
        // UUID.fromString and Long.parseLong throw on malformed input, so these calls alone assert
        // the format of the generated IDs.
        UUID.fromString(original.getNewUUID("order"));
        Long.parseLong(original.getNewLocalId());
        IDUtils fixed = new IDUtils() {
            @Override
            public String getNewLocalId() {
                return "local-1";
            }
        };
        // After the override, getInstance must return the subclass; the finally block reinstalls
        // the original for other tests.
        IDUtils.overrideIDUtils(fixed);
        try {
            assertSame(fixed, IDUtils.getInstance());
            assertEquals("local-1", IDUtils.getInstance().getNewLocalId());
        } finally {
            IDUtils.overrideIDUtils(original);
        }
    }

    @Test
    public void microsecondClockNeverRepeatsAcrossThreads() throws Exception {
        // A concurrent set gathers every value from all threads, so its size shows whether any
        // value repeated across threads.
        Set<Long> all = Collections.newSetFromMap(new ConcurrentHashMap<>());
        List<Thread> threads = new ArrayList<>();
        List<Boolean> increasing = Collections.synchronizedList(new ArrayList<>());
        for (int t = 0; t < 4; t++) {
            threads.add(new Thread(() -> {
                long previous = -1;
                boolean ok = true;
                for (int k = 0; k < 5000; k++) {
                    long micros = MicrosecondsSyncClockResolution.currentTimeMicros();
                    // Each thread also checks that its own readings strictly increase.
                    ok &= micros > previous;
                    previous = micros;
                    all.add(micros);
                }
                increasing.add(ok);
            }));
        }
        for (Thread thread : threads) {
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // 4 threads times 5000 readings must give 20000 distinct values.
        assertEquals(4 * 5000, all.size());
        assertEquals(Arrays.asList(true, true, true, true), increasing);
        // Microseconds divided by 1000 must stay within one second of the wall clock in
        // milliseconds.
        assertTrue(Math.abs(MicrosecondsSyncClockResolution.currentTimeMicros() / 1000 - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void runtimeInfoIsHumanReadableWithPasswordsMasked() {
        // A property whose value must show up masked by default and in clear with getInfo(false).
        System.setProperty("test.db.password", "hunter2");
        try {
            Map<String, Object> info = RuntimeInfoUtils.getInfo();
            // The top-level keys are expected in this exact order, so the returned map must keep
            // insertion order.
            assertEquals(Arrays.asList("os", "runtime", "securityManager", "memory"), new ArrayList<>(info.keySet()));
            assertEquals(Runtime.getRuntime().availableProcessors(), ((Map<?, ?>) info.get("os")).get("processors"));

            Map<?, ?> runtime = (Map<?, ?>) info.get("runtime");
            // Uptime is written as space-separated units with the last possibly in seconds, e.g.
            // "2h 5m" or "40s".
            assertTrue((String) runtime.get("uptime"), ((String) runtime.get("uptime")).matches("(\\d+[dhm] )*\\d+[dhms]"));
            assertEquals("********", ((Map<?, ?>) runtime.get("system")).get("test.db.password"));
            assertEquals(System.getProperty("java.home"), ((Map<?, ?>) runtime.get("system")).get("java.home"));
            Map<?, ?> unmasked = (Map<?, ?>) ((Map<?, ?>) RuntimeInfoUtils.getInfo(false).get("runtime")).get("system");
            assertEquals("hunter2", unmasked.get("test.db.password"));
            // The JVM argument list is expected to hold the masked -D form of the same property.
            assertTrue(runtime.get("args").toString(), ((List<?>) runtime.get("args")).contains("-Dtest.db.password=********"));

            Map<?, ?> memory = (Map<?, ?>) info.get("memory");
            for (String area : new String[] {"heap", "offheap"}) {
                for (Object size : ((Map<?, ?>) memory.get(area)).values()) {
                    // Every size is either whole bytes, e.g. "512 B", or one decimal with a unit
                    // prefix, e.g. "1.5 MB"; a minus sign is allowed.
                    assertTrue(area + " " + size, ((String) size).matches("-?\\d+ B|-?\\d+\\.\\d [KMGTPE]B"));
                }
            }
            // Heap max must be a non-negative size of at least megabytes.
            assertTrue(((String) ((Map<?, ?>) memory.get("heap")).get("max")).matches("\\d+\\.\\d [MGT]B"));
        } finally {
            System.clearProperty("test.db.password");
        }
    }

    @Test
    public void attributeTypesAreFoundByNameAndCheckValues() {
        // Lookup accepts aliases in any case (Long maps to INTEGER, timestamp to TIME, double to
        // FLOAT) and gives null for unknown names or null.
        assertEquals(SimpleAttributeType.INTEGER, SimpleAttributeType.of("Long"));
        assertEquals(SimpleAttributeType.TIME, SimpleAttributeType.of("timestamp"));
        assertEquals(SimpleAttributeType.FLOAT, SimpleAttributeType.of("double"));
        assertNull(SimpleAttributeType.of("blob"));
        assertNull(SimpleAttributeType.of(null));

        // isApplicable checks whether the text parses as the type: "1.5" is a number but not an
        // integer, exponent notation counts as a float, and booleans accept TRUE but not "yes".
        assertTrue(SimpleAttributeType.NUMBER.isApplicable("1.5"));
        assertFalse(SimpleAttributeType.NUMBER.isApplicable("one"));
        assertFalse(SimpleAttributeType.INTEGER.isApplicable("1.5"));
        assertTrue(SimpleAttributeType.FLOAT.isApplicable("1e3"));
        assertTrue(SimpleAttributeType.BOOLEAN.isApplicable("TRUE"));
        assertFalse(SimpleAttributeType.BOOLEAN.isApplicable("yes"));
        assertTrue(SimpleAttributeType.DATE.isApplicable("11/05/2016"));
        assertFalse(SimpleAttributeType.TIME.isApplicable("soon"));
        assertTrue(SimpleAttributeType.STRING.isApplicable("anything"));
    }

    @Test
    public void threadDumpHoldsEveryLiveThreadWithStateStackAndLocks() throws Exception {
        Object monitor = new Object();
        CountDownLatch holding = new CountDownLatch(1);
        // The holder takes the monitor, signals the latch while holding it, then sleeps so that it
        // is still holding the lock when the dump is taken.
        Thread holder = new Thread(() -> {
            synchronized (monitor) {
                holding.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                }
            }
        }, "dump-holder");
        holder.start();
        holding.await();
        // The latch only proves the lock is held, so the test spins until the thread is actually
        // sleeping and the dump sees TIMED_WAITING.
        while (holder.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
        try {
            // The host entry of the passed map must appear in the result next to the threaddump
            // entry.
            Map<String, Object> dump = ThreadDumpUtility.takeThreadDump(new HashMap<>(Collections.singletonMap("host", "a")));
            assertEquals("a", dump.get("host"));
            Map<?, ?> threads = (Map<?, ?>) dump.get("threaddump");
            Set<Object> names = new HashSet<>();
            Map<?, ?> holderInfo = null;
            for (Object thread : threads.values()) {
                names.add(((Map<?, ?>) thread).get("threadName"));
                if ("dump-holder".equals(((Map<?, ?>) thread).get("threadName"))) {
                    holderInfo = (Map<?, ?>) thread;
                }
            }
            assertTrue(names.contains(Thread.currentThread().getName()));
            assertEquals("TIMED_WAITING", holderInfo.get("state"));
            assertTrue(((Map<?, ?>) holderInfo.get("stackTrace")).values().stream().anyMatch(frame -> ((String) frame).startsWith("java.lang.Thread.sleep")));
            // Locked monitors are keyed by an integer index starting at 1, and each value begins
            // with the class name and @.
            Map<?, ?> locked = (Map<?, ?>) ((Map<?, ?>) holderInfo.get("lockInfo")).get("locked monitors");
            assertTrue((String) locked.get(1), ((String) locked.get(1)).startsWith("java.lang.Object@"));
        } finally {
            // Interrupting ends the sleep so join returns at once instead of after the full 10 s.
            holder.interrupt();
            holder.join();
        }
    }
}
