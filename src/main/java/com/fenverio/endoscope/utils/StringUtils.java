/*
 * String helpers.
 */
package com.fenverio.endoscope.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    /** The IPv4 address inside text such as "ip:port" or "/ip"; the text itself when it holds none. */
    public static String getIP(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = IPV4.matcher(text);
        return matcher.find() ? matcher.group() : text;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
