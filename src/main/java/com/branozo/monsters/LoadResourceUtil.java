package com.branozo.monsters;

import android.content.Context;

/**
 * Looks resources up by name in the app's own package, so layouts can be found without R.
 */
public class LoadResourceUtil {
    private static LoadResourceUtil _instance = null;

    public static LoadResourceUtil getInstance() {
        if (_instance == null) {
            _instance = new LoadResourceUtil();
        }
        return _instance;
    }

    /**
     * The view id of that name, or 0 when there is none.
     */
    public int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
