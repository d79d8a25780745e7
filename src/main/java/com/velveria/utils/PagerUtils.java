/*
 * Builds a fragment tag such as "android:switcher:5:1" from view id 5 and index 1.
 */
package com.velveria.utils;

public class PagerUtils {
    public static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }
}
