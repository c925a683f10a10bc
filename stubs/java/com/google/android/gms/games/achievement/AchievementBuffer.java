// Stand-in for Play Games' AchievementBuffer; not the real library.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> _achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        _achievements = achievements;
    }

    public int getCount() {
        return _achievements.size();
    }

    public Achievement get(int position) {
        return _achievements.get(position);
    }

    /** Nothing is held here beyond the list, so this only satisfies the call. */
    public void release() {
    }
}
