package com.evvevan.andmesh.kamaleng.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ad and leaves the ad layout
 * empty.
 */
public class AdLoader {

    /** Shows no ad; the layout stays empty. */
    public static void load(Activity activity, LinearLayout layout, AdConfig.Position position) {
    }

    /** Shows no content ad; the layout stays empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** There is no ad to refresh. */
    public static void refresh() {
    }
}
