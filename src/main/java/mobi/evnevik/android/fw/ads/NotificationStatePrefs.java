/*
 * Saves a notification state with today's date in the default shared preferences. It uses keys
 * separate from those DataStoreLock writes and does not touch any file lock. The method is
 * synchronized on the class and returns whether the commit succeeded.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.evnevik.android.fw.Stats;

public final class NotificationStatePrefs {
    
    public static synchronized boolean saveNotificationState(Context context, int state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("not2_st", state);
        editor.putString("not2_dt", Stats.getToday());
        return editor.commit();
    }
}
