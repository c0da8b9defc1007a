/*
 * Holds only static lookups; the player type is always STREAM, whatever the context.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.content.Context;

/**
 * The player preferences the audio screen reads when it starts.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
