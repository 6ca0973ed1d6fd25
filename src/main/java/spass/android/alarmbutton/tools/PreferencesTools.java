/*
 * Keeps the single registration flag in the private "alarm-button" preferences file, read as false
 * until it is set.
 */
package spass.android.alarmbutton.tools;

import android.content.Context;

/** Признак регистрации телефона, хранится в SharedPreferences */
public class PreferencesTools {

    private static final String PREFERENCES = "alarm-button";
    private static final String REGISTERED = "registered";

    public static boolean isRegistered(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(REGISTERED, false);
    }

    public static void setRegistered(Context context, boolean registered) {
        // apply() writes to disk in the background, but the new value is seen at once by
        // isRegistered in the same process.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(REGISTERED, registered).apply();
    }
}
