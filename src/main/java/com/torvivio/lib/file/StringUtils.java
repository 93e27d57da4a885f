/*
 * Small string helpers that return a fallback value instead of throwing on bad input.
 */
package com.torvivio.lib.file;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StringUtils {

    public static String firstToken(String string) {
        return firstToken(string, " ");
    }

    /**
     * Returns null for a null string or one that holds only delimiters; "  ab cd" gives "ab".
     */
    public static String firstToken(String string, String delim) {
        try {
            return new StringTokenizer(string, delim).nextToken();
        } catch (NullPointerException e) {
            return null;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Returns -1 when val is not a number; a null val throws NullPointerException, which is not
     * caught here.
     */
    public static double parseDoubleOrDefault(String val) {
        double result = -1;
        try {
            result = Double.parseDouble(val);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }
}
