/*
 * Locks and unlocks sets of objects grouped under a string prefix, optionally under a named lock;
 * the lockIfUnlocked variants return a Set whose contents implementations define.
 */
package com.brisavio.locks;

import java.util.Set;

/**
 * This interface is responsible for locks operations.
 */
public interface ILocker<T> {

	String DEFAULT_LOCK_NAME = "def";

	void lock(String prefix, Set<T> objects);

	void lock(String prefix, Set<T> objects, String lockName);

	Set<T> lockIfUnlocked(String prefix, Set<T> objects);

	Set<T> lockIfUnlocked(String prefix, Set<T> objects, String lockName);

	void unlock(String prefix, Set<T> objects);
}
