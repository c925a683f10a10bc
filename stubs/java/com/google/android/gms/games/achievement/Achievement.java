// Stand-in for Play Games' Achievement; not the real library.
package com.google.android.gms.games.achievement;

/**
 * Plain class; Play Games' Achievement is an interface.
 */
public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String _achievementId;
    private final int _state;

    public Achievement(String achievementId, int state) {
        _achievementId = achievementId;
        _state = state;
    }

    public String getAchievementId() {
        return _achievementId;
    }

    public int getState() {
        return _state;
    }
}
