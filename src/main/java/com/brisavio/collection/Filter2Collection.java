/*
 * Combines two-argument filters so a pair passes only if every added filter accepts it, checking
 * in insertion order and stopping at the first rejection.
 */
package com.brisavio.collection;

import java.util.ArrayList;
import java.util.List;

public class Filter2Collection<E1,E2> implements IFilter2<E1,E2>
{
	private final List<IFilter2<E1,E2>> filters = new ArrayList<IFilter2<E1,E2>>();
	
	public Filter2Collection()
	{
	
	}

	public Filter2Collection(IFilter2<E1,E2>... iFilters)
	{
		for (IFilter2<E1,E2> filter : iFilters)
		{
			filters.add(filter);
		}
	}
	
	public void addFilter(IFilter2<E1,E2> filter)
    {
	   filters.add(filter);
    }
	
	@Override
	public boolean accept(E1 element1,E2 element2)
	{
		for (IFilter2<E1,E2> filter : filters)
		{
			if (!filter.accept(element1,element2))
			{
				return false;
			}
		}
		
		// An empty collection accepts every pair.
		return true;
	}

}
