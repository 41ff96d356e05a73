/*
 * Stand-in for the ad service, which this project does not rebuild: it loads and shows no ads, and
 * hides the space the screens keep for a banner.
 */
package com.dorrivan.aghani7;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout adParent) {
        if (adParent != null) {
            adParent.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
