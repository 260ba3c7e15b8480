/*
 * Collects added elements and hands the whole list to the listener once its count reaches the size
 * threshold, or on forceClean if it is not empty.
 */
package com.brisavio.collection;

import java.util.ArrayList;
import java.util.List;

public class BufferCollection<E>
{
	private IBufferListener<E> listener;
	private int size;
	private List<E> list = new ArrayList<E>();
	
	public BufferCollection(int size, IBufferListener<E> listener)
	{
		this.listener = listener;
		this.size     = size;
	}
	
	public void add(E element)
	{
		list.add(element);
		
		if (list.size() >= size)
		{
			forceClean();
		}
	}
	
	public void forceClean()
	{
		if (list.isEmpty())
		{
			return;
		}
		
		// The listener gets the live list, which is cleared right after, so it must copy anything
		// it keeps.
		listener.processBuffered(list);
		
		list.clear();
	}
}
