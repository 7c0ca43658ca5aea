package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for preference-v7's PreferenceManager, which the registry does not serve: the one
 * member the app calls, handed on to the framework's PreferenceManager (the same file).
 */
public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
