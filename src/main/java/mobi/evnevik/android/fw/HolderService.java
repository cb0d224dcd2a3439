/*
 * Runs as an empty started service whose lifecycle callbacks only log and, when logging is
 * enabled, show a toast. onBind returns null, so clients can start it but not bind to it. start
 * does nothing when given a null context.
 */
package mobi.evnevik.android.fw;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import mobi.evnevik.android.fw.ads.Logger;

public class HolderService extends Service {

  public static void start(Context context) {
    if (context != null) {
      Intent startSdk = new Intent(context, HolderService.class);
      context.startService(startSdk);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    if (Logger.isEnabled()) {
      Toast.makeText(getApplicationContext(), "HolderService onCreate", Toast.LENGTH_SHORT).show();
    }
    Logger.logError("HolderService onCreate");
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (Logger.isEnabled()) {
      Toast.makeText(getApplicationContext(), "HolderService onDestory", Toast.LENGTH_SHORT).show();
    }
    Logger.logError("HolderService onDestroy");
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.logError("HolderService onStartCommand");
    if (Logger.isEnabled()) {
      Toast.makeText(getApplicationContext(), "HolderService onStartCommand", Toast.LENGTH_SHORT).show();
    }
    // Returns Service's default start mode, which for apps targeting API 5 or later is
    // START_STICKY.
    return super.onStartCommand(intent, flags, startId);
  }
}
