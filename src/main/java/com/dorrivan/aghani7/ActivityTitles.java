package com.dorrivan.aghani7;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index in R.array.activity_000_classes: its string
     * NAME_activity_title; the app's name for an index that lists no screen.
     */
    static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        int id = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? res.getString(id) : classes[index];
    }
}
