/*
 * Treats null, empty and whitespace-only strings as blank, for example a string of only tabs and
 * spaces.
 */
package com.melvovel.ih5tobapp.util.git;

public class StringUtils {

    public static boolean isSpace(String s) {
        if (s == null) {
            return true;
        }
        return s.trim().length() == 0;
    }

}
