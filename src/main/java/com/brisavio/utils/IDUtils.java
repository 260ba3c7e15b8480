/*
 * Generates identifiers and timestamps through a shared, replaceable instance, and converts longs
 * to and from compact base-62 strings with static helpers. Callers reach the instance methods
 * through getInstance, so a swap made with overrideIDUtils changes what later getInstance calls
 * return. The static helpers share only the digits table.
 */
package com.brisavio.utils;

import java.util.UUID;

public class IDUtils {

    private static IDUtils instance = new IDUtils();

    public static void overrideIDUtils(IDUtils newInstance) {
        instance = newInstance;
    }

    public static IDUtils getInstance() {
        return instance;
    }

    public String getNewUUID(String typeUri) {
        return UUID.randomUUID().toString();
    }

    /**
     * System.nanoTime values only have meaning as differences within one JVM run, so this id and
     * getTimestamp are not calendar times and can repeat across runs.
     */
    public String getNewLocalId() {
        return String.valueOf(System.nanoTime());
    }

    public long getTimestamp() {
        return System.nanoTime();
    }

    //compactize local id
    public static String compactLongValue(long value, boolean appendNulls) {
        // Digits are produced least significant first, and each one is inserted at the front. For
        // example, 62 gives remainder 0 and quotient 1, so the result is "10".
        StringBuilder builder = new StringBuilder();
        while (value >= digits.length) {
            long remainder = value % digits.length;
            value = value / digits.length;
            builder.insert(0, digits[(int) remainder]);
        }
        builder.insert(0, digits[(int) value]);

        // Prepends '0' until the length is 7, so "10" becomes "0000010". Longer results stay as
        // they are.
        if (appendNulls) {
            if (builder.length() < 7) {
                for (int k = builder.length(); k < 7; k++) {
                    builder.insert(0, digits[0]);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Reverses compactLongValue using Horner's rule, so leading '0' padding adds nothing:
     * "0000010" gives 1*62+0 = 62. A character not in digits counts as 0 but still shifts the
     * value.
     */
    public static long extractLongValue(String value) {
        long result = 0;
        for (int k = 0; k < value.length(); k++) {
            result = result * digits.length;
            char ch = value.charAt(k);
            for (int j = 0; j < digits.length; j++) {
                if (ch == digits[j]) {
                    result += j;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Holds the 62 symbols in value order, filled by the block below: 0-9 are 0..9, A-Z are 10..35
     * and a-z are 36..61.
     */
    private static char[] digits = new char[26 * 2 + 10];
    static {
        int index = 0;
        for (char c = '0'; c <= '9'; c++) {
            digits[index++] = c;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            digits[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            digits[index++] = c;
        }
    }

    /**
     * An empty key passes, because the loop finds no disallowed character.
     */
    public static boolean isCompactedIdentifier(String key) {
        for (int k = 0; k < key.length(); k++) {
            char ch = key.charAt(k);
            if (!(Character.isDigit(ch) || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))) {
                return false;
            }
        }
        return true;
    }

    public static void main(String[] args) {
        System.out.println(compactLongValue(3489792000000L, true));
    }

}
