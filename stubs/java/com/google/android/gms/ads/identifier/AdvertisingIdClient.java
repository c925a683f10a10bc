// Stand-in for Google Play services' advertising-id client: one random id kept for the device in
// shared preferences, with ad tracking not limited; not the real library.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms", Context.MODE_PRIVATE);
        String id = prefs.getString("advertising_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("advertising_id", id).apply();
        }
        return new Info(id, false);
    }

    public static class Info {
        private final String _id;
        private final boolean _limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            _id = id;
            _limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return _id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return _limitAdTracking;
        }
    }
}
