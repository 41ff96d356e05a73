/*
 * Reads the chosen PlayerType from the default shared preferences, STREAM when unset; the stored
 * text must name a constant.
 */
package com.dorrivan.aghani7;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
