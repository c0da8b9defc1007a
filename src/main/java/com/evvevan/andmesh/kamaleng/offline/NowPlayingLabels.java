/*
 * Returns fixed answers that ignore the context's state: index 0, the app_name string for any
 * index, and the ordinal of AdConfig.Position.NONE as the mode.
 */
package com.evvevan.andmesh.kamaleng.offline;

import android.content.Context;

/**
 * The name the share text uses when no track is current (the app's name), and the web screen's ad
 * mode, which is the ad stand-in's: no ads.
 */
public final class NowPlayingLabels {
    private NowPlayingLabels() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    public static String getLabel(Context context, int index) {
        return context.getString(R.string.app_name);
    }

    public static int getMode(Context context) {
        return AdConfig.Position.NONE.ordinal();
    }
}
