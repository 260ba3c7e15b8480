/*
 * Tests LoadingCacheWithTimestamp through a subclass whose timestamps come from a mutable map and
 * whose values record the timestamp seen and a running load count. An expected string such as
 * "k@2#2" therefore shows which timestamp a value was built from and how many loads had happened,
 * so the asserts can tell a cached value from a reload.
 */
package com.brisavio.cache;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LoadingCacheWithTimestampTest {

    private static class VersionedCache extends LoadingCacheWithTimestamp<String, String> {
        final Map<String, Long> versions = new HashMap<>();
        final AtomicInteger loads = new AtomicInteger();

        VersionedCache() {
            // Passes 1 to the base class; the test sleeps 5 ms before the reads that must notice a
            // changed timestamp.
            super(1);
        }

        @Override
        public Long loadTimestamp(String key) {
            return versions.get(key);
        }

        @Override
        public String loadValue(String key) {
            // Builds the value from key, current version and load number: the first load of "k" at
            // version 1 gives "k@1#1", and a missing version prints as null.
            return key + "@" + versions.get(key) + "#" + loads.incrementAndGet();
        }
    }

    @Test
    public void getLoadsOnceAndReloadsWhenTheTimestampChanges() throws Exception {
        VersionedCache cache = new VersionedCache();
        cache.versions.put("k", 1L);

        assertEquals("k@1#1", cache.get("k"));
        assertEquals("k@1#1", cache.get("k"));
        assertEquals(Long.valueOf(1), cache.getTimestamp("k"));

        Thread.sleep(5);
        assertEquals("k@1#1", cache.get("k"));
        // Bumping the version to 2 makes the next get reload, so the load number becomes 2.
        cache.versions.put("k", 2L);
        Thread.sleep(5);
        assertEquals("k@2#2", cache.get("k"));
        assertEquals(Long.valueOf(2), cache.getTimestamp("k"));

        // remove hands back the cached value and a second remove gives null; the get after it
        // loads afresh, the third load in all.
        assertEquals("k@2#2", cache.remove("k"));
        assertEquals(null, cache.remove("k"));
        assertEquals("k@2#3", cache.get("k"));
        assertEquals(3, cache.loads.get());
    }

    @Test
    public void aMissingTimestampKeepsTheValueUntilOneAppears() throws Exception {
        VersionedCache cache = new VersionedCache();
        // With no timestamp the value is loaded once and the repeated get keeps it; a timestamp
        // appearing later causes a reload.
        assertEquals("k@null#1", cache.get("k"));
        assertEquals("k@null#1", cache.get("k"));
        assertEquals(null, cache.getTimestamp("k"));

        cache.versions.put("k", 1L);
        assertEquals("k@1#2", cache.get("k"));
    }
}
