package com.rennebex.rennebex.videoshow.videoeditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings, kept in SharedPreferences.
 */
public class Settings {

    private static final String PREFS = "settings";
    private static final String PURCHASE_FLAG = "purchaseFlag";
    private static final String VIEW_TYPE = "viewType";
    private static final String VIDEO_COUNT = "videoCount";

    private final SharedPreferences preferences;

    private Settings(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Settings getSettings(Context context) {
        return new Settings(context);
    }

    /** True only once the app has been bought; ads show while it is false. */
    public boolean getPurchaseFlag() {
        return preferences.getBoolean(PURCHASE_FLAG, false);
    }

    /** 1 = list view, 2 = grid view. */
    public int getViewType() {
        return preferences.getInt(VIEW_TYPE, 2);
    }

    public void setViewType(int viewType) {
        preferences.edit().putInt(VIEW_TYPE, viewType).apply();
    }

    public void setVideoCount(int count) {
        preferences.edit().putInt(VIDEO_COUNT, count).apply();
    }
}
