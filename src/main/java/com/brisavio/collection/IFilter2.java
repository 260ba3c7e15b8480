/*
 * Predicate deciding whether a pair of elements, possibly of different types, is accepted.
 */
package com.brisavio.collection;

public interface IFilter2<E1,E2>
{
	public boolean accept(E1 element1, E2 element2);
}
