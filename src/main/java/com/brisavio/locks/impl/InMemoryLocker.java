/*
 * Maps prefixed string keys to the id of the thread that holds them, with every access guarded by
 * one monitor. Blocking lock keeps calling tryLockObjects, waiting on the monitor between tries,
 * and unlock wakes the waiters with notifyAll. A thread may relock keys it already holds. The
 * lockName overloads ignore the name.
 */
package com.brisavio.locks.impl;

import com.brisavio.locks.ILocker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InMemoryLocker<T> implements ILocker<T> {

	private Map<String, Long> lockedObjects = new HashMap<>();
	private final Object syncObject = new Object();

	public boolean tryLockObjects(Set<String> objects) {

		synchronized (syncObject) {
			// Tracks only keys that this call newly takes, so a rollback keeps keys this thread
			// held before the call.
			Set<String> alreadyLockedHere = new HashSet<>();
			for (String next : objects) {
				Long threadStamp = lockedObjects.get(next);
				// Another thread's key aborts the whole set: with {a,b} where b is held elsewhere,
				// a is released again if it was newly taken first, and false is returned.
				if ((threadStamp != null) && !threadStamp.equals(getCurrentThreadStamp())) {
					for (String alreadyPut : alreadyLockedHere) {
						lockedObjects.remove(alreadyPut);
					}
					return false;
				} else {
					lockedObjects.put(next, getCurrentThreadStamp());
					if (threadStamp == null) {
						alreadyLockedHere.add(next);
					}
				}
			}
		}
		return true;
	}

	@Override
	public void lock(String prefix, Set<T> objects) {
		Set<String> objectsToLock = convertToLockObjects(prefix, objects);
		while (!tryLockObjects(objectsToLock)) {
			synchronized (syncObject) {
				try {
					// Waiting releases the monitor so holders can unlock; the 50 ms timeout
					// retries even if no notify arrives.
					syncObject.wait(50);
				} catch (Exception ignored) {}
			}
		}
	}

	@Override
	public void lock(String prefix, Set<T> objects, String lockName) {
		lock(prefix, objects);
	}

	@Override
	public void unlock(String prefix, Set<T> objects) {
		Set<String> objectsToUnlock = convertToLockObjects(prefix, objects);
		synchronized (syncObject) {
			for (String nextObject : objectsToUnlock) {
				Long stamp = lockedObjects.get(nextObject);
				// Keys held by other threads are skipped; one unlock frees a key however often
				// this thread locked it.
				if (stamp != null && stamp.equals(getCurrentThreadStamp())) {
					lockedObjects.remove(nextObject);
				}
			}
			syncObject.notifyAll();
		}
	}

	@Override
	public Set<T> lockIfUnlocked(String prefix, Set<T> objects) {
		Set<T> result = new HashSet<>();
		synchronized (syncObject) {
			for (T object : objects) {
				String lockObject = convertToLockObject(prefix, object);
				Long threadStamp = lockedObjects.get(lockObject);
				// Unlike tryLockObjects this takes keys one by one, so the result lists only the
				// objects now held and may be empty.
				if ((threadStamp == null) || threadStamp.equals(getCurrentThreadStamp())) {
					lockedObjects.put(lockObject, getCurrentThreadStamp());
					result.add(object);
				}
			}
		}
		return result;
	}

	@Override
	public Set<T> lockIfUnlocked(String prefix, Set<T> objects, String lockName) {
		return lockIfUnlocked(prefix, objects);
	}

	private static Long getCurrentThreadStamp() {
		return Thread.currentThread().getId();
	}

	private Set<String> convertToLockObjects(String prefix, Set<T> objects) {
		// Null or empty input yields an empty set, which tryLockObjects accepts at once.
		if ((objects == null) || objects.isEmpty()) {
			return Collections.emptySet();
		}
		Set<String> result = new HashSet<>();
		for (T nextObject : objects) {
			result.add(convertToLockObject(prefix, nextObject));
		}
		return result;
	}

	private String convertToLockObject(String prefix, T object) {
		return prefix + object.toString();
	}

	//test code
	public static void main(String... args) throws Exception {
		final Map<String, Integer> unsafeMap = new HashMap<>();
		final String[] keys = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m"};
		final HashSet<String> toLock = new HashSet<>();
		for (int i = 0; i < keys.length; i++) {
			toLock.add(keys[i]);
		}

		final InMemoryLocker<String> locker = new InMemoryLocker<>();
		final String prefix = "prefix";
		Runnable r = new Runnable() {

			@Override
			public void run() {
				for (int j = 0; j < 100; j++) {
					try {
						locker.lock(prefix, toLock);
						for (int i = 0; i < keys.length; i++) {
							updateValueInsafe(keys[i], unsafeMap);
						}
						try {
							Thread.sleep(10);
						} catch (Exception ignored) {}
					} finally {
						locker.unlock(prefix, toLock);
					}

				}

			}

		};

		int THREADS_COUNT = 20;
		long time = System.currentTimeMillis();
		ArrayList<Thread> threads = new ArrayList<>();
		for (int i = 0; i < THREADS_COUNT; i++) {
			Thread t = new Thread(r);
			threads.add(t);
			t.start();
		}

		for (int i = 0; i < THREADS_COUNT; i++) {
			threads.get(i).join();
		}
		System.out.println("Time = " + (System.currentTimeMillis() - time));
		System.out.println(locker.lockedObjects);
		// If locking excludes other threads correctly, each key ends at 2000 (20 threads × 100
		// rounds) and lockedObjects prints empty.
		System.out.println(unsafeMap);
	}

	/**
	 * A read-then-write increment with no synchronization of its own; main relies on the locker to
	 * keep threads out of it.
	 */
	public static void updateValueInsafe(String key, Map<String, Integer> map) {
		Integer value = map.get(key);
		if (value == null) {
			map.put(key, 1);
		} else {
			map.put(key, value + 1);
		}
	}
}
