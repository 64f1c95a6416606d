/*
 * Reads and writes three app settings in one private shared-preferences file: the audio sort
 * order, a ringtone timestamp and an allow-access flag. Each getter and setter reopens the file by
 * name. So the application context used by the sort-order methods and the plain context used by
 * the others reach the same data. Setters use commit, which writes synchronously before returning.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {

    private static final String RV_PREFERENCE_KEY_RINGTONE_MANAGER = "rv_ringtone_manager_lite_sharedpref";

    private static final String RV_PREFERENCE_RINGTONE_TIMESTAMP = "rv_ringtone_timestamp";
    private static final String RV_PREFERENCE_ALLOW_ACCESS = "rv_allow_access";
    private static final String RV_PREFERENCE_AUDIO_SORT_KEY_ORDER = "rv_audio_sort_by";

    /**
     * These are static and overwritten on every call, so they only hold the last preferences
     * object and editor used by any method.
     */
    public static SharedPreferences.Editor editor;
    public static SharedPreferences prefs;

    public static void setAudioSortBy(Context context, String sort) {
        prefs = context.getApplicationContext().getSharedPreferences(RV_PREFERENCE_KEY_RINGTONE_MANAGER, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString(RV_PREFERENCE_AUDIO_SORT_KEY_ORDER, sort);
        editor.commit();
    }

    public static String getAudioSortBy(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(RV_PREFERENCE_KEY_RINGTONE_MANAGER, Context.MODE_PRIVATE);
        // With no stored value, the sort falls back to "title ASC".
        return prefs.getString(RV_PREFERENCE_AUDIO_SORT_KEY_ORDER, "title ASC");
    }

    public static void setRingtoneTimestamp(Context context, long timestamp) {
        prefs = context.getSharedPreferences(RV_PREFERENCE_KEY_RINGTONE_MANAGER, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putLong(RV_PREFERENCE_RINGTONE_TIMESTAMP, timestamp);
        editor.commit();
    }

    public static long getRingtoneTimestamp(Context context) {
        prefs = context.getSharedPreferences(RV_PREFERENCE_KEY_RINGTONE_MANAGER, Context.MODE_PRIVATE);
        // -1 comes back when no timestamp has been stored yet.
        return prefs.getLong(RV_PREFERENCE_RINGTONE_TIMESTAMP, -1);
    }

    public static void setAllowAccess(Context context, boolean allow) {
        prefs = context.getSharedPreferences(RV_PREFERENCE_KEY_RINGTONE_MANAGER, Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.putBoolean(RV_PREFERENCE_ALLOW_ACCESS, allow);
        editor.commit();
    }

    public static boolean getAllowAccess(Context context) {
        prefs = context.getSharedPreferences(RV_PREFERENCE_KEY_RINGTONE_MANAGER, Context.MODE_PRIVATE);
        // Access counts as not allowed until it has been set to true.
        return prefs.getBoolean(RV_PREFERENCE_ALLOW_ACCESS, false);
    }

}
