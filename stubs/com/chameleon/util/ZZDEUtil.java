/*
 * Stand-in for the maker's decoder of hidden strings, which is not to be had.
 * It decodes nothing: de(String) returns its argument as it is.
 */
package com.chameleon.util;

public class ZZDEUtil {
    public static String de(String text) {
        return text;
    }
}
