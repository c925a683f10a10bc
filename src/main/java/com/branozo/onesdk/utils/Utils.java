package com.branozo.onesdk.utils;

public class Utils {
    /**
     * Whether the class is packaged in this build, so optional SDKs can be probed by name.
     */
    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
