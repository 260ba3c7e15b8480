/*
 * Hands out one shared InMemoryLocker per id, creating it on first request; the synchronized
 * method stops two callers from creating separate lockers for the same id.
 */
package com.brisavio.locks.impl;

import com.brisavio.locks.ILocker;
import com.brisavio.locks.ILockerAccess;

import java.util.HashMap;
import java.util.Map;

public class InMemoryLockerAccess implements ILockerAccess{

	private final Map<String, InMemoryLocker> lockers = new HashMap<>();

	@Override
	public synchronized <T> ILocker<T> getOrCreateLocker(String lockerMangerId) {
		InMemoryLocker<T> locker = lockers.get(lockerMangerId);
		if (locker == null) {
			locker = new InMemoryLocker<>();
			lockers.put(lockerMangerId, locker);
		}
		return locker;
	}
}
