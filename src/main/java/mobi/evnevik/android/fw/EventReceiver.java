/*
 * Reacts to each broadcast by doing nothing without network, handing the context to the SDK
 * manager and flushing stats once per new day. It then asks for second-channel notification ads
 * when today's not2 state is unset, 4 or 5. When storage is mounted, it registers the sync
 * receiver and runs the first-channel request under a file lock. States are kept in default shared
 * preferences together with a date; a date other than today counts as state -1.
 */
package mobi.evnevik.android.fw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.NotificationStatePrefs;
import mobi.evnevik.android.fw.not.NotManager;

public class EventReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    int state = -1;
    
    if (!AppUtils.isNetworkAvailable(context)) {
      Logger.logDebug("network unavilable, exit");
      return;
    }
    
    SdkManager.getInstance().setContext(context);
    
    // The flush runs before the date is saved, so it happens at most once per day change.
    if (Stats.hasDateChanged(context)) {
      SdkManager.getInstance().flush();
      Stats.saveLastEventDate(context);
    }
    
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      int not2State = -1;
      // A state recorded on an earlier day is ignored, so every day starts from -1.
      if (prefs.getString("not2_dt", "").equals(Stats.getToday())) {
        // date recorded same
        not2State = prefs.getInt("not2_st", -1);
      }
      Logger.logInfo("PREV NOT2STATE: " + not2State);
      switch(not2State) {
      case -1:
      case 4:
      case 5:
        
        NotManager.getInstance().setContext(context);
        NotManager.getInstance().requestNotAds2();
        // State 3 falls to the default branch, so further broadcasts today skip the request if
        // that state is read back here.
        NotificationStatePrefs.saveNotificationState(context, 3);
        break;
      default:
        break;
      }
    }
    
    // Everything below depends on external storage, so without it only the second-channel step
    // runs.
    if (!AppUtils.isSdCardMounted()) {
      return;
    }
    NOTSyncReceiver.getInstance().register(context);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    
    if (prefs.getString("not_dt", "").equals(Stats.getToday())) {
      // date recorded same
      state = prefs.getInt("not_st", -1);
    }
    Logger.logInfo("PREV NOTSTATE: " + state);
    
    // States -1 and 4 start a request. The state becomes 2 when the lock is not grabbed, 10 when
    // already seen today, and 1 when a request is due. For example: lock grabbed and not seen
    // today gives 1, then the request, then 3.
    switch (state) {
    case -1:
    case 4:
      DataStoreLock lock = DataStoreLock.getInstance();
      boolean grabbed = lock.acquireFileLock();
      state = 2;
      if (grabbed) {
        if (DataStoreLock.wasSeenToday()) {
          state = 10;
        } else {
          state = 1;
        }
      }
      DataStoreLock.setNotificationState(context, state);
      if (state == 1) {
        NotManager.getInstance().setContext(context);
        NotManager.getInstance().requestNotAds();
        DataStoreLock.setNotificationState(context, 3);
      }
      break;
    default:
      break;
    }
  }
}
