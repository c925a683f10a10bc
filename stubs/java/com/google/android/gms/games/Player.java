// Stand-in for Play Games' Player; not the real library.
package com.google.android.gms.games;

import android.net.Uri;

/**
 * Plain class here; Play Games' Player is an interface.
 */
public class Player {
    private final String _playerId;
    private final String _name;
    private final Uri _iconImageUri;

    public Player(String playerId, String name, Uri iconImageUri) {
        _playerId = playerId;
        _name = name;
        _iconImageUri = iconImageUri;
    }

    public String getPlayerId() {
        return _playerId;
    }

    public String getName() {
        return _name;
    }

    public Uri getIconImageUri() {
        return _iconImageUri;
    }
}
