/*
 * Tests the in-memory locker from InMemoryLockerAccess across two threads: the test thread holds
 * locks while a single-thread executor tries to take them with or without waiting. Locks are keyed
 * by a prefix plus an object, and the asserts show that the holder may lock again, that another
 * thread gets only the free objects from lockIfUnlocked, and that lock blocks until every
 * requested object is released.
 */
package com.brisavio.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brisavio.collection.CollectionUtils;
import com.brisavio.locks.impl.InMemoryLockerAccess;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class InMemoryLockerTest {

    @Test
    public void anotherThreadGetsOnlyUnlockedObjectsAndWaitsForTheRest() throws Exception {
        InMemoryLockerAccess access = new InMemoryLockerAccess();
        ILocker<String> locker = access.getOrCreateLocker("orders");
        // Asking again for the same name returns the same locker instance.
        assertSame(locker, access.getOrCreateLocker("orders"));

        locker.lock("order:", CollectionUtils.set("a", "b"));
        // The holder locking its own objects again gets both back, so the owning thread can relock
        // what it holds.
        assertEquals(CollectionUtils.set("a", "b"), locker.lockIfUnlocked("order:", CollectionUtils.set("a", "b")));

        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // From the other thread only "c" is free under "order:"; the same object under
            // "invoice:" is a separate lock and is free.
            assertEquals(CollectionUtils.set("c"), other.submit(() -> locker.lockIfUnlocked("order:", CollectionUtils.set("a", "b", "c"))).get());
            assertEquals(CollectionUtils.set("a"), other.submit(() -> locker.lockIfUnlocked("invoice:", CollectionUtils.set("a"))).get());

            CountDownLatch locked = new CountDownLatch(1);
            // Blocks on "b", held by the test thread; "c" is already held by the executor thread
            // itself from the call above.
            Future<?> waiting = other.submit(() -> {
                locker.lock("order:", CollectionUtils.set("b", "c"));
                locked.countDown();
            });
            // 200 ms without the latch counting down shows the other thread is still waiting.
            assertFalse(locked.await(200, TimeUnit.MILLISECONDS));

            // Releasing a and b lets the waiting lock go through; after that only a is free to
            // this thread, since b and c now belong to the other thread.
            locker.unlock("order:", CollectionUtils.set("a", "b"));
            assertTrue(locked.await(2, TimeUnit.SECONDS));
            waiting.get();
            Set<String> free = locker.lockIfUnlocked("order:", CollectionUtils.set("a", "b", "c"));
            assertEquals(CollectionUtils.set("a"), free);
        } finally {
            other.shutdownNow();
        }
    }

    @Test
    public void aThreadWaitingForMoreKeepsWhatItAlreadyHeld() throws Exception {
        ILocker<String> locker = new InMemoryLockerAccess().getOrCreateLocker("orders");
        // The test thread holds b; the other thread first locks a, then waits for a and b
        // together.
        locker.lock("order:", CollectionUtils.set("b"));
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            other.submit(() -> locker.lock("order:", CollectionUtils.set("a"))).get();
            Future<?> waiting = other.submit(() -> locker.lock("order:", CollectionUtils.set("a", "b")));
            Thread.sleep(200);
            // While it waits, a stays locked by the other thread, so this thread gets nothing: a
            // waiting thread keeps the locks it already held.
            assertEquals(CollectionUtils.set(), locker.lockIfUnlocked("order:", CollectionUtils.set("a")));

            // Releasing b lets that wait finish within two seconds.
            locker.unlock("order:", CollectionUtils.set("b"));
            waiting.get(2, TimeUnit.SECONDS);
        } finally {
            other.shutdownNow();
        }
    }
}
