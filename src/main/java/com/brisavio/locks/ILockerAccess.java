/*
 * Hands out an ILocker typed to the caller's element type, looked up or created by a string id.
 */
package com.brisavio.locks;

public interface ILockerAccess {

	<T> ILocker<T> getOrCreateLocker(String lockerMangerId);
}
