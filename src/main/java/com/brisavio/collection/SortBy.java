package com.brisavio.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorting List by provided Collection
 * @param <K> type of key on which sorting should be performed 
 * @param <E> type of elements which should be sorted
 */
public class SortBy<K, E>
{
	List<K> requiredOrder;

	public SortBy(List<K> requiredOrder)
	{
		this.requiredOrder = requiredOrder;
	}

	public List<E> sort(List<E> elementToSort, IConverter<K, E> valueGetter)
	{
		Map<K, E> map = createMap(elementToSort, valueGetter);
		return convertToList(map);
	}

	private Map<K, E> createMap(List<E> elements, IConverter<K, E> valueGetter)
	{
		HashMap<K, E> map = new HashMap<K, E>();
		for (E element : elements)
		{
			map.put(valueGetter.getKey(element), element);
		}
		return map;
	}

	private List<E> convertToList(final Map<K, E> map)
	{
		ArrayList<E> result = new ArrayList<E>();

		for (K key : requiredOrder)
		{
			E element = map.get(key);
			if (element == null)
			{
				throw new IllegalStateException("Missed element for key " + key);
			}
			result.add(element);
		}

		return result;
	}

	public interface IConverter<K, E>
	{
		K getKey(E element);
	}
}
