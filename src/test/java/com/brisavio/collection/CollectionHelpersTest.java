/*
 * Checks the helpers of CollectionUtils and the filter, buffer and sorting classes of the
 * collection package by comparing each result with a hand-built expected collection. A local
 * builder turns alternating arguments into a HashMap so expected maps can be written inline. The
 * tests share no state; each builds its own inputs.
 */
package com.brisavio.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CollectionHelpersTest {

    /**
     * Reads arguments in pairs as key then value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and the casts are unchecked, so a wrong type
     * only fails where the map is later read.
     */
    private static <K, V> Map<K, V> map(Object... keysAndValues) {
        Map<K, V> result = new HashMap<>();
        for (int k = 0; k < keysAndValues.length; k += 2) {
            result.put((K) keysAndValues[k], (V) keysAndValues[k + 1]);
        }
        return result;
    }

    @Test
    public void collectionHelpersGiveTheNamedResults() throws Exception {
        List<Integer> numbers = Arrays.asList(1, 2, 3, 4, 5);

        // compair counts the lists equal regardless of order but not when one holds an extra
        // duplicate, and a null side gives false.
        assertTrue(CollectionUtils.compair(Arrays.asList(1, 2), Arrays.asList(2, 1)));
        assertFalse(CollectionUtils.compair(Arrays.asList(1, 2), Arrays.asList(1, 2, 2)));
        assertFalse(CollectionUtils.compair(null, Arrays.asList(1)));
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), CollectionUtils.convert(numbers, String::valueOf));
        assertEquals(Integer.valueOf(4), CollectionUtils.find(numbers, n -> n > 3));
        assertNull(CollectionUtils.find(numbers, n -> n > 5));
        assertEquals(Arrays.asList(2, 4), CollectionUtils.filter(numbers, n -> n % 2 == 0));
        assertEquals("1, 2, 3, 4, 5", CollectionUtils.join(numbers, ", "));
        // divide cuts the list into chunks of the given size with the remainder last: five items
        // by 2 gives [1, 2], [3, 4], [5].
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), CollectionUtils.divide(numbers, 2));
        // intersection gives a set of the shared elements, so order is ignored; 9 appears only in
        // the second list.
        assertEquals(CollectionUtils.set(2, 5), CollectionUtils.intersection(numbers, Arrays.asList(5, 2, 9)));

        // getMapFromCollection names a method called on each element to form the key, here
        // String.length, so "ab" is keyed by 2; a second name forms the value, so toUpperCase and
        // toLowerCase give "AB" mapped to "ab".
        Map<Integer, String> lengths = CollectionUtils.getMapFromCollection(Arrays.asList("ab", "xyz"), "length");
        assertEquals(map(2, "ab", 3, "xyz"), lengths);
        assertEquals(map("AB", "ab"), CollectionUtils.getMapFromCollection(Arrays.asList("ab"), "toUpperCase", "toLowerCase"));
    }

    @Test
    public void mapHelpersGiveTheNamedResults() {
        Map<String, String> source = map("a", "1", "b", null, "c", "3");
        // filterKeys keeps entries whose key is in the set, including one with a null value; set
        // members absent from the map, "z" and null, add nothing.
        assertEquals(map("a", "1", "b", null), CollectionUtils.filterKeys(source, CollectionUtils.set("a", "b", "z", null)));
        assertEquals(map("1", "a", "3", "c"), CollectionUtils.invertMap(map("a", "1", "c", "3")));

        // Inverting a map of collections groups the original keys under each element: "a" occurs
        // under 1 and 2, so it maps to {1, 2}.
        Map<Integer, List<String>> byNumber = map(1, Arrays.asList("a", "b"), 2, Arrays.asList("a"), 3, Arrays.asList("b", "c"));
        assertEquals(map("a", CollectionUtils.set(1, 2), "b", CollectionUtils.set(1, 3), "c", CollectionUtils.set(3)),
                CollectionUtils.invertMapOfCollections(byNumber));

        Map<String, String> map1Only = new HashMap<>();
        Map<String, String> map2Only = new HashMap<>();
        Set<String> differentValues = new HashSet<>();
        // Keys only in the first map go to map1Only, keys only in the second to map2Only, and
        // shared keys with unequal values to differentValues: B is left only, G right only, C
        // differs, while A and D match and appear nowhere.
        CollectionUtils.buildMapsDifference(map("A", "A", "B", "A", "C", "A", "D", "A"), map("A", "A", "C", "C", "D", "A", "G", "A"),
                map1Only, map2Only, differentValues);
        assertEquals(map("B", "A"), map1Only);
        assertEquals(map("G", "A"), map2Only);
        assertEquals(CollectionUtils.set("C"), differentValues);

        // mapEquals compares nested maps by content; the asserts show extra keys in the second map
        // are allowed, while a missing key, a different nested value or a nested map replaced by a
        // string give false.
        Map<String, Object> nested = map("x", 1, "inner", map("y", "z"));
        assertTrue(CollectionUtils.mapEquals(nested, map("x", 1, "inner", map("y", "z"), "extra", 2)));
        assertFalse(CollectionUtils.mapEquals(nested, map("x", 1, "inner", map("y", "other"))));
        assertFalse(CollectionUtils.mapEquals(nested, map("x", 1, "inner", "z")));
        assertFalse(CollectionUtils.mapEquals(nested, map("inner", map("y", "z"))));
    }

    @Test
    public void cartesianProductHoldsEveryCombinationOnce() {
        // Single-element lists fix their position, so the count is 1 × 1 × 3 × 1 × 2 = 6
        // combinations.
        List<List<String>> product = CollectionUtils.cartesianProduct(Arrays.asList(Arrays.asList("a"), Arrays.asList("b"),
                Arrays.asList("1", "2", "3"), Arrays.asList("d"), Arrays.asList("X", "Y")));
        assertEquals(6, product.size());
        Set<List<String>> expected = new HashSet<>();
        for (String number : Arrays.asList("1", "2", "3")) {
            for (String letter : Arrays.asList("X", "Y")) {
                expected.add(Arrays.asList("a", "b", number, "d", letter));
            }
        }
        // Comparing as sets ignores the order of the product, while the size check above rules out
        // duplicates.
        assertEquals(expected, new HashSet<>(product));
    }

    @Test
    public void compositeFiltersAcceptOnlyWhatEveryFilterAccepts() {
        // FilterCollection accepts only what every filter accepts: -2 fails positivity and odd
        // numbers fail evenness; one with no filters accepts anything.
        FilterCollection<Integer> filters = new FilterCollection<>(n -> n > 0);
        filters.addFilter(n -> n % 2 == 0);
        assertEquals(Arrays.asList(2, 4), CollectionUtils.filter(Arrays.asList(-2, 1, 2, 3, 4), filters));
        assertTrue(new FilterCollection<Integer>().accept(7));

        // Filter2Collection applies the same rule to two-argument filters: "abc" has the wrong
        // length and "bb" the wrong first letter.
        Filter2Collection<String, Integer> filters2 = new Filter2Collection<>((s, n) -> s.length() == n);
        filters2.addFilter((s, n) -> s.startsWith("a"));
        assertTrue(filters2.accept("ab", 2));
        assertFalse(filters2.accept("bb", 2));
        assertFalse(filters2.accept("abc", 2));
    }

    @Test
    public void bufferHandsOverFullBatchesAndTheRestOnForceClean() {
        List<List<Integer>> batches = new ArrayList<>();
        // Copying each batch keeps the recorded lists independent of the list the buffer passes
        // in.
        BufferCollection<Integer> buffer = new BufferCollection<>(2, batch -> batches.add(new ArrayList<>(batch)));
        for (int k = 1; k <= 5; k++) {
            buffer.add(k);
        }
        // With capacity 2 a batch is handed over as soon as it fills, so after five adds the 5 is
        // still held.
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4)), batches);
        buffer.forceClean();
        // A second forceClean on an empty buffer hands over no empty batch.
        buffer.forceClean();
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)), batches);
    }

    @Test
    public void sortByFollowsTheKeyOrderAndRejectsAMissingKey() {
        // SortBy orders items by where their key stands in the given list: lengths 3, 1, 2 put
        // "ccc" first.
        SortBy<Integer, String> byLength = new SortBy<>(Arrays.asList(3, 1, 2));
        assertEquals(Arrays.asList("ccc", "a", "bb"), byLength.sort(Arrays.asList("a", "bb", "ccc"), String::length));
        try {
            // When a key in the order, here length 2, has no item, sort throws
            // IllegalStateException naming that key.
            byLength.sort(Arrays.asList("a", "ccc"), String::length);
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("Missed element for key 2", expected.getMessage());
        }
    }
}
