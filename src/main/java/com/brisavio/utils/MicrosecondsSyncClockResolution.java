/*
 * Hands out microsecond timestamps that stay unique and increasing across threads in one JVM by
 * pairing the millisecond clock with a counter in the low three digits. currentTimeMicros shares
 * lastTime and operations with every caller. Each caller retries until its compare-and-set wins
 * with no other attempt slipping in between. main stress-tests that no value repeats.
 */
package com.brisavio.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MicrosecondsSyncClockResolution {

    private static final long serialVersionUID = -4671061000963496156L;

    private static final long ONE_THOUSAND = 1000l;
    /**
     * Last value handed out, in microseconds; it is -1 until the first call.
     */
    private static AtomicLong lastTime = new AtomicLong(-1L);
    /**
     * Bumped on every attempt, so a caller can tell whether another attempt ran between its
     * increment and its compare-and-set.
     */
    private static AtomicLong operations = new AtomicLong(0);

    public static long currentTimeMicros() {
        while (true) {
            long us = System.currentTimeMillis() * ONE_THOUSAND;
            long lastTimeLongValue = lastTime.get();
            // Once more than 900 values have been issued in one millisecond, this waits for the
            // clock to move on so the counter cannot run into the next millisecond's range. An
            // interrupt only restores the flag.
            if (lastTimeLongValue % ONE_THOUSAND > 900) {
                try {
                    Thread.sleep(1);
                    us = System.currentTimeMillis() * ONE_THOUSAND;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // When the clock is still in the last value's millisecond, the counter continues. For
            // example, a last value of 5000003 with a clock of 5000 ms gives 5000004.
            if (us == (lastTimeLongValue / ONE_THOUSAND) * ONE_THOUSAND) {
                us = lastTimeLongValue + 1;
            }
            long totalOperations = operations.incrementAndGet();
            // A reading below the last value is never returned; the loop spins until the clock
            // passes it.
            if (us > lastTime.get() && lastTime.compareAndSet(lastTimeLongValue, us) && lastTime.get() == us && totalOperations == operations.get()) {
                return us;
            }
        }
    }

    public static void main(String... args) throws Exception {
        for (int z = 0; z < 500; z++) {
            Set<Long> longs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
            ArrayList<Thread> threads = new ArrayList<>();
            for (int k = 0; k < 20; k++) {
                threads.add(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int k = 0; k < 10000; k++) {
                            long micros = currentTimeMicros();
                            if (!longs.contains(micros)) {
                                longs.add(micros);
                            } else {
                                System.err.println("Duplicate value " + micros);
                            }
                        }
                    }
                }));
            }
            for (int k = 0; k < 20; k++) {
                threads.get(k).start();
            }
            for (int k = 0; k < 20; k++) {
                threads.get(k).join();
            }
            // 20 threads of 10000 calls each must leave exactly 200000 distinct values.
            if (longs.size() != 20 * 10000) {
                throw new RuntimeException("Test failed");
            }
            System.out.println("Test experiment " + z + " completed succesfully");
        }
    }

}
