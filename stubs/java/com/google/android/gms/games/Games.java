// Stand-in for Play Games' entry point: the device's signed-in player and its achievements; not
// the real library.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final Achievements Achievements = new Achievements();

    public static final class Players {
        /**
         * The player that GoogleApiClient.connect signed in, named after its id and shown with
         * the icon kept at sign-in, if any.
         */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            SharedPreferences prefs = client.getContext().getSharedPreferences("com.google.android.gms", Context.MODE_PRIVATE);
            String id = prefs.getString("player_id", null);
            String icon = prefs.getString("player_icon", null);
            return new Player(id, "Player " + id.substring(0, 8), icon == null ? null : Uri.parse(icon));
        }
    }
}
