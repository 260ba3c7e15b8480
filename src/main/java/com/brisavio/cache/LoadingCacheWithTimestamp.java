/*
 * Caches one value per key and reloads it only when a separately loaded timestamp for that key
 * changes. Timestamps sit in a Guava cache that refreshes through loadTimestamp once the TTL has
 * passed. Values sit in a map of records, each holding the timestamp it was loaded under. A read
 * compares the current timestamp with the record's and, on a mismatch, reloads under the instance
 * lock. Subclasses supply both loaders.
 */
package com.brisavio.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class LoadingCacheWithTimestamp<K, V> {

    private static final Logger logger = Logger.getLogger(LoadingCacheWithTimestamp.class);

    /**
     * One second, i.e. 1000 ms.
     */
    public static final long DEFAULT_TTL = TimeUnit.SECONDS.toMillis(1L);
    private final LoadingCache<K, Long> timestampsCache;
    private final ConcurrentHashMap<K, CacheRecord<V>> valuesCache;

    protected LoadingCacheWithTimestamp() {
        this(DEFAULT_TTL);
    }

    protected LoadingCacheWithTimestamp(long ttl) {
        this.timestampsCache = CacheBuilder.newBuilder()
                .refreshAfterWrite(ttl, TimeUnit.MILLISECONDS)
                .build(new TimestampLoader());
        this.valuesCache = new ConcurrentHashMap<K, CacheRecord<V>>();
    }

    public abstract Long loadTimestamp(K key);

    public abstract V loadValue(K key);

    public V get(K key) {
        return getCacheRecord(key).value;
    }

    public Long getTimestamp(K key) {
        return getCacheRecord(key).timestamp;
    }

    private CacheRecord<V> getCacheRecord(K key) {
        assert key != null;

        CacheRecord<V> cacheRecord;
        Long actualTimestamp = getActualTimestamp(key);
        cacheRecord = valuesCache.get(key);
        if (cacheRecord == null
                || isOutdated(actualTimestamp, cacheRecord.timestamp)) {
            synchronized (this) {
                // Re-read inside the lock so that threads which all saw the same stale record load
                // the value only once.
                actualTimestamp = getActualTimestamp(key);
                cacheRecord = valuesCache.get(key);
                if (cacheRecord == null || isOutdated(actualTimestamp, cacheRecord.timestamp)) {
                    cacheRecord = new CacheRecord<V>(loadValue(key), actualTimestamp);
                    valuesCache.put(key, cacheRecord);
                    // Guava caches reject null values, so a null timestamp is never stored.
                    if (cacheRecord.timestamp != null) {
                        timestampsCache.put(key, cacheRecord.timestamp);
                    }
                }
            }
        }
        return cacheRecord;
    }


    public V remove(K key) {
        assert key != null;
        CacheRecord<V> cacheRecord;
        synchronized (this) {
            cacheRecord = valuesCache.remove(key);
        }
        // Invalidating makes the next read load a fresh timestamp rather than reuse the cached
        // one.
        timestampsCache.invalidate(key);
        return cacheRecord == null ? null : cacheRecord.value;
    }



    private Long getActualTimestamp(K key) {
        try {
            return timestampsCache.get(key);
        } catch (Exception e) {
            logger.error("Timestamp loading error", e);
            // A failed load counts as a null timestamp, which isOutdated then compares like any
            // other value.
            return null;
        }
    }


    protected boolean isOutdated(Long actualTimestamp, Long timestamp) {
        if (actualTimestamp == null || timestamp == null) {
            // Two nulls mean up to date (false); a null against 5 means outdated (true).
            return timestamp != null || actualTimestamp != null;
        }
        return !actualTimestamp.equals(timestamp);
    }

    private class TimestampLoader extends CacheLoader<K, Long> {
        @Override
        public Long load(K key) throws Exception {
            return loadTimestamp(key);
        }
    }

    private static class CacheRecord<V> {
        final V value;
        final Long timestamp;

        CacheRecord(V value, Long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

}
