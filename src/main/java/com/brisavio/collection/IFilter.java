/*
 * Predicate that returns true when a single element should be accepted.
 */
package com.brisavio.collection;

public interface IFilter<S>
{
	public boolean accept(S element);
}
