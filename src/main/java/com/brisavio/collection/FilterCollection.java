/*
 * Combines single-argument filters as a logical AND, so an element passes only if each filter
 * accepts it, tried in insertion order until one rejects.
 */
package com.brisavio.collection;

import java.util.ArrayList;
import java.util.List;

public class FilterCollection<E> implements IFilter<E>
{
	private final List<IFilter<E>> filters = new ArrayList<IFilter<E>>();
	
	public FilterCollection()
	{
	
	}

	public FilterCollection(IFilter<E>... iFilters)
	{
		for (IFilter<E> filter : iFilters)
		{
			filters.add(filter);
		}
	}
	
	public void addFilter(IFilter<E> filter)
    {
	   filters.add(filter);
    }
	
	@Override
	public boolean accept(E element)
	{
		for (IFilter<E> filter : filters)
		{
			if (!filter.accept(element))
			{
				return false;
			}
		}
		
		// With no filters, every element is accepted.
		return true;
	}

}
