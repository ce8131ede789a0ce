/*
 * Stand-in for Helpshift's StringUtils, which its only served artifact
 * (com.helpshift:android-helpshift-aar:4.9.1) lacks: isEmpty(String) alone.
 */
package com.helpshift.common;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
