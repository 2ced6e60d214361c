/*
 * Reads the player type from the app's default shared preferences; a static holder that cannot be
 * instantiated.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The chosen player type, STREAM unless set. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
