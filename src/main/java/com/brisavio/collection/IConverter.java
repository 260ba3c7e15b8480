/*
 * Converts one source element into a result, possibly of another type.
 */
package com.brisavio.collection;

public interface IConverter<S, R>
{
	public R convert(S sourceElement);
}
