package com.garrero.donttouchmyphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Holds the default shared preferences (where "PIN" is saved too) and an editor over them, for the
 * "flash" and "vibration" options.
 */
public class MyUtils {

    static SharedPreferences pref;
    static SharedPreferences.Editor editor;

    public MyUtils(Context context) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = pref.edit();
    }
}
