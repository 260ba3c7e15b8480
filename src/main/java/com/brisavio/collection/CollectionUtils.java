package com.brisavio.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CollectionUtils, provide methods to deal with collection objects i.e. List, Set,
 * Map, etc.
 * 
 *
 */
public class CollectionUtils
{
	/**
	 * Compare 2 lists. Check if the collections have the same values. Comparing list rather than set
	 * 
	 * @param c1
	 * 			- the first list
	 * @param c2
	 * 			- the second list
	 * @return
	 * 			- true if the lists' size equals and have the same elements., false otherwise
	 */

	public static <E> boolean compair(Collection<E> c1, Collection<E> c2)
	{
		if (c1 == null|| c2 == null)
		{
			return false;
		}
		
		if (c1.size() != c2.size())
		{
			return false;
		}
		
		return c1.containsAll(c2) && c2.containsAll(c1);
	}
	
	public static <E> Set<E> set(E... collection)
	{
		return new HashSet<E>(Arrays.asList(collection));
	}
	
	public static <E> Collection<E> safeCollection(Collection<E> collection)
	{
		return collection != null ? Collections.unmodifiableCollection(collection) : Collections.<E>emptyList();
	}
	
	public static <S, R> List<R> convert(final Collection<S> collection, IConverter<S, R> converter)
	{
		return convert(new ArrayList<S>(collection), converter);
	}
	
	public static <S, R> List<R> convert(final List<S> collection, IConverter<S, R> converter)
	{
		ArrayList<R> result = new ArrayList<R>();
		for (S sourceElement : collection)
		{
			result.add(converter.convert(sourceElement));
		}
		
		return result;
	}
	
	public static <S> S find(final List<S> collection, IFilter<S> filter)
	{
		for (S sourceElement : collection)
		{
			if (filter.accept(sourceElement))
			{
				return sourceElement;
			}
		}
		
		return null;
	}
	
	public static <S> List<S> filter(final Collection<S> collection, IFilter<S> filter)
	{
		ArrayList<S> result = new ArrayList<S>();
		for (S sourceElement : collection)
		{
			if (filter.accept(sourceElement))
			{
				result.add(sourceElement);
			}
		}
		
		return result;
	}
	
	public static <T, S> Map<T, S> filterKeys(final Map<T, S> map, final Set<T> keysFilter)
	{
		Map<T, S> result = new HashMap<T, S>();
		for (T key : keysFilter)
		{
			if (key == null)
			{
				continue;
			}
			
			S value = map.get(key);
			if (value != null)
			{
				result.put(key, value);
			}
			else if (map.containsKey(key)) // need to check for null values
			{
				result.put(key, null);
			}
		}
		
		return result;
	}
	
	public static <T, S> Map<T, S> invertMap(final Map<S, T> map)
	{
		Map<T, S> result = new HashMap<T, S>();
		for (Map.Entry<S, T> entry : map.entrySet())
		{
			result.put(entry.getValue(), entry.getKey());
		}
		
		return result;
	}
	
	public static <E> String join(Collection<E> elements, String separator)
	{
		StringBuilder result = new StringBuilder();
		Iterator<E> iterator = elements.iterator();
		while (iterator.hasNext())
		{
			E next = iterator.next();
			result.append(next);
			if (iterator.hasNext())
			{
				result.append(separator);
			}
		}
		
		return result.toString();
	}
	public static <E> java.util.List<E> removeDuplicates(java.util.List<E> elements)
    {
	   return new ArrayList<E>(new HashSet<E>(elements));
    }
	
	public static <E> List<List<E>> divide(final Collection<E> elements, int chunk)
	{
		List<List<E>> result = new ArrayList<List<E>>();
		
		ArrayList<E> nextBuffer = new ArrayList<E>(chunk);
		result.add(nextBuffer);
		for (E next : elements)
		{
			if (nextBuffer.size() >= chunk)
			{
				nextBuffer = new ArrayList<E>(chunk);
				result.add(nextBuffer);
			}
			
			nextBuffer.add(next);
		}
		
		return result;
	}
	
	public static <V> void addMissed(List<V> destList, List<V> sourceList)
	{
		for (V v : sourceList)
		{
			if (!destList.contains(v))
			{
				destList.add(v);
			}
		}
	}
	
	public static <K,V> void addMissedEntries(Map<K,V> map1,Map<K,V> map2){
		for(K key:map2.keySet()){
			if(!map1.containsKey(key)){
				map1.put(key, map2.get(key));
			}
		}
	}
	
	public static String[] listToArray(List<String> list)
	{
		return list.toArray(new String[list.size()]);
	}
	
	public static <R> Set<R> intersection(Collection<R> set1, Collection<R> set2)
	{
		HashSet<R> result = new HashSet<R>();
		for (R element : set1)
		{
			if (set2.contains(element))
			{
				result.add(element);
			}
		}
		return result;
	}
	
	public static Map<String, String> convertToMap(String... params){
		
		HashMap<String, String> uriParams = new HashMap<String, String>();
		for(int i=0; i < params.length/2; i++){
			uriParams.put(params[2*i], params[(2*i) + 1]);
		}
		return uriParams;
	}
	
	public static List<String> convertToList(String... params){
		List<String> uriParams= new ArrayList<String>();
		for(int i=0; i<params.length;i++){
			uriParams.add(params[i]);
		}
		return uriParams;
	}
	
	public static boolean collectionContainsOnlyObject(Collection objects, Object object){
		for(Object nextObject : objects){
			if (!nextObject.equals(object)){
				return false;
			}
		}
		return true;
	}

    /**
     * @param collection1 - Collection 1
     * @param collection2 - Collection 2
     * @param <T> - an element type
     * @return Returns true if both collection 1 and collection 2 contain at least one mutual element
     */
	public static <T> boolean containsAny(Collection<T> collection1, Collection<T> collection2) {
        if (collection2 instanceof Set) {
            for (T object : collection1) {
                if (collection2.contains(object))
                    return true;
            }
        } else {
            for (T object : collection2) {
                if (collection1.contains(object))
                    return true;
            }
        }

        return false;
    }

    public static <T1, T2> HashMap<T1, T2> getMapFromCollection(Collection<T2> collection, String keyExtractionMethod) throws Exception {

        HashMap<T1, T2> result = new HashMap<T1, T2>();

        if (keyExtractionMethod != null && !keyExtractionMethod.isEmpty()) {
            for (T2 item : collection) {
                T1 key = (T1) item.getClass().getMethod(keyExtractionMethod).invoke(item);
                result.put(key, item);
            }
        } else {
            for (T2 item : collection) {
                result.put((T1) item, item);
            }
        }

        return result;
    }

    public static <T1, T2> HashMap<T1, T2> getMapFromCollection(Collection collection, String keyExtractionMethod, String valueExtractionMethod) throws Exception {

        HashMap<T1, T2> result = new HashMap<T1, T2>();

        for (Object item : collection) {
            T1 key = (T1) item.getClass().getMethod(keyExtractionMethod).invoke(item);
            T2 value = (T2) item.getClass().getMethod(valueExtractionMethod).invoke(item);
            result.put(key, value);
        }

        return result;
    }

    public static <T> HashSet<T> getSetFromCollection(Collection collection, String itemExtractionMethod) throws Exception {

        HashSet<T> result = new HashSet<T>();

        for (Object item : collection) {
            T extractedItem = (T) item.getClass().getMethod(itemExtractionMethod).invoke(item);
            result.add(extractedItem);
        }

        return result;
    }

    public static <T1, T2> ConcurrentHashMap<T1, T2> getConcurrentMapFromCollection(Collection<T2> collection, String keyExtractionMethod) throws Exception {

        ConcurrentHashMap<T1, T2> result = new ConcurrentHashMap<T1, T2>();

        if (keyExtractionMethod != null && !keyExtractionMethod.isEmpty()) {
            for (T2 item : collection) {
                T1 key = (T1) item.getClass().getMethod(keyExtractionMethod).invoke(item);
                result.put(key, item);
            }
        } else {
            for (T2 item : collection) {
                result.put((T1) item, item);
            }
        }

        return result;
    }

    public static <T1, T2> ConcurrentHashMap<T1, T2> getConcurrentMapFromCollection(Collection collection, String keyExtractionMethod, String valueExtractionMethod) throws Exception {

        ConcurrentHashMap<T1, T2> result = new ConcurrentHashMap<T1, T2>();

        for (Object item : collection) {
            T1 key = (T1) item.getClass().getMethod(keyExtractionMethod).invoke(item);
            T2 value = (T2) item.getClass().getMethod(valueExtractionMethod).invoke(item);
            result.put(key, value);
        }

        return result;
    }

    /**
     * Inverts a map which has each key mapped to a collection into a map with all values if that collection mapped to its key.<br/>
     * For example: {@code {1:[a,b], 2:[a], 3:[b,c]}} becomes {@code {a:[1,2], b:[1,3], c:[3]}}
     *
     * @param map A map to invert
     * @param <A> The type of map keys
     * @param <B> The type of values that the map keys map to
     * @param <CB> the type of collection in the values of the input map
     * @return The inverted map
     */
    public static <A,B,CB extends Collection<B>> Map<B,Set<A>> invertMapOfCollections(Map<A,CB> map) {
        Map<B,Set<A>> result = new HashMap();
        for (Map.Entry<A,CB> e : map.entrySet()) {
            for (B b : e.getValue()) {
                Set<A> set = result.get(b);
                if (set == null) {
                    set = new HashSet<A>();
                    result.put(b, set);
                }
                set.add(e.getKey());
            }
        }
        return result;
    }

    /**
     *
     * The method calculates Cartesian product of a collection of collections<br/>
     * i.e. {a,b,{1,2,3},d,{X,Y} -> [ [a,b,1,d,X] ; [a,b,1,d,Y] ; [a,b,2,d,X] ; ...]
     *
     * @param <T> the type of an element in collection
     * @param collections - a collection of collections
     * @return a list containing lists with all combinations of elements in collections
     */
    public static <T, C extends Collection<T>> List<List<T>> cartesianProduct(Collection<C> collections) {
        List<List<T>> resultSet = new ArrayList<List<T>>();
        for (Collection<T> collection : collections) {
            if (resultSet.isEmpty()) {
                for (T item : collection) {
                    ArrayList<T> list = new ArrayList<T>();
                    list.add(item);
                    resultSet.add(list);
                }
            } else {
                ArrayList<List<T>> toAdd = new ArrayList<List<T>>();
                for (List<T> nextList : resultSet) {
                    int index = 0;
                    for (T next : collection) {
                        if (index == collection.size() - 1) {
                            nextList.add(next);
                        } else {
                            List<T> copy = new ArrayList<T>();
                            copy.addAll(nextList);
                            copy.add(next);

                            toAdd.add(copy);
                        }

                        index++;
                    }
                }

                resultSet.addAll(toAdd);
            }
        }
        return resultSet;
    }

    /**
     * Build difference between two maps as map1-only entries, map2-only entries, entries with differences by value. If optional diffKeys provided as empty set, it will be filled with all keys there both maps have values, but values are different.
     *
     * @param map1
     * @param map2
     * @param map1Only
     * @param map2Only
     * @param keysWithValuesDifference optional parameter
     */
    public static <T1,T2> void buildMapsDifference(Map<T1,T2> map1, Map<T1,T2> map2, Map<T1,T2> map1Only, Map<T1,T2> map2Only, Set<T1> keysWithValuesDifference) {
		map2Only.putAll(map2);
		for (Map.Entry<T1,T2> map1Entry : map1.entrySet()) {
			T1 key = map1Entry.getKey();
			T2 value = map1Entry.getValue();
			T2 valueFromMap2 = map2Only.remove(key);
			if (valueFromMap2 == null) {
				map1Only.put(key, value);
			}
			else if (keysWithValuesDifference != null && !value.equals(valueFromMap2)) {
				keysWithValuesDifference.add(key);
			}
		}
	}

    /**
     * Deep comparison: checks that every entry of a has an equal value in b
     */
    public static boolean mapEquals(Map<String,Object> a, Map<String,Object> b) {
        Object temp;
        for (Map.Entry<String, Object> entry : a.entrySet()) {
            temp = b.get(entry.getKey());

            if (temp == null) {
                return false;
            }

            if (entry.getValue() instanceof Map) {
                if (!(temp instanceof Map && mapEquals((Map)entry.getValue(), (Map)temp))) {
                    return false;
                }
            } else if (temp instanceof Map || !temp.equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(Collection<?> c){
        return c == null || c.isEmpty();
    }

    public static void main(String... args) {

		Map<String, String> map1 = new HashMap<>();
		Map<String, String> map2 = new HashMap<>();

		map1.put("A", "A");
		map1.put("B", "A");
		map1.put("C", "A");
		map1.put("D", "A");

		map2.put("A", "A");
		map2.put("C", "C");
		map2.put("D", "A");
		map2.put("G", "A");

		Map<String, String> map1Only = new HashMap<>();
		Map<String, String> map2Only = new HashMap<>();
		HashSet<String> keysWithDiffs = new HashSet<>();
		buildMapsDifference(map1, map2, map1Only, map2Only, keysWithDiffs);

		System.out.println("");
	}
}
