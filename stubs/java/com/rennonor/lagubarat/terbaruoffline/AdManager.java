package com.rennonor.lagubarat.terbaruoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the screens call it where a banner would be shown and refreshed,
 * and it shows nothing and adds no view to the ad layout.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would put a banner into the screen's ad layout. */
    public static void show(Activity activity, LinearLayout adLayout) {
    }

    /** Would load a new banner when a screen comes back. */
    public static void refresh() {
    }
}
