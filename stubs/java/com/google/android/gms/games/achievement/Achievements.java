// Stand-in for Play Games' achievements service: each achievement's state kept by id in the
// client's shared preferences; not the real library.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Achievements {

    public interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    /**
     * Every achievement unlocked or incremented so far, ordered by id.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, ?> entry : new TreeMap<>(store(client).getAll()).entrySet()) {
            achievements.add(new Achievement(entry.getKey(), (Integer) entry.getValue()));
        }
        return new PendingResult<LoadAchievementsResult>(client, new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(achievements);
            }
        });
    }

    public void unlock(GoogleApiClient client, String id) {
        store(client).edit().putInt(id, Achievement.STATE_UNLOCKED).apply();
    }

    /**
     * The stand-in knows no achievement's total steps, so an increment reveals an achievement that
     * is not unlocked yet and never unlocks it.
     */
    public void increment(GoogleApiClient client, String id, int numSteps) {
        SharedPreferences store = store(client);
        if (store.getInt(id, Achievement.STATE_REVEALED) != Achievement.STATE_UNLOCKED) {
            store.edit().putInt(id, Achievement.STATE_REVEALED).apply();
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    private static SharedPreferences store(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("com.google.android.gms.achievements", Context.MODE_PRIVATE);
    }
}
