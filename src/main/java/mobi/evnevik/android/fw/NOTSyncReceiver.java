/*
 * Shares a data store between apps through one receiver per process, registered once on the
 * application context for the sync action. Each broadcast is checked: the app's own broadcasts are
 * ignored, the store file is chosen by language, and a restore runs only when that file exists and
 * its MD5 equals the sent signcode.
 */
package mobi.evnevik.android.fw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.analytics.AdImageUtil;

public class NOTSyncReceiver extends BroadcastReceiver {

    private static NOTSyncReceiver instance;
    
    /**
     * Guards against registering twice; nothing in the code shown ever resets it.
     */
    private boolean registered = false;
    
    private NOTSyncReceiver() {}
    
    public static NOTSyncReceiver getInstance() {
        if (instance == null) {
            instance = new NOTSyncReceiver();
        }
        return instance;
    }
    
    /**
     * Synchronized so that two callers cannot both pass the registered check. The application
     * context keeps the registration alive after the caller goes away.
     */
    public final synchronized void register(Context context) {
        if (context == null || registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("mobi.evnevik.android.ACTION_DBT_SYNC");
        
        // Only apps signed like this one hold the permission, so only they can announce a store.
        context.getApplicationContext().registerReceiver(instance, filter,
                "mobi.evnevik.android.permission.DBT_SYNC", null);
        registered = true;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("mobi.evnevik.android.ACTION_DBT_SYNC".equals(action)) {
            String source = intent.getStringExtra("source");
            // Skips broadcasts this package sent itself, by comparing the source extra with the
            // package name.
            if (context.getPackageName().equals(source)) {
                return;
            }
            Language lang;
            String filename = null;

            // Any value other than cn, including a missing extra, selects the English store.
            if ("cn".equals(intent.getStringExtra("_l"))) {
                filename = "datastore.dbt";
                lang = Language.CHINESE;
            } else {
                filename = "datastore_e.dbt";
                lang = Language.ENGLISH;
            }

            File file = new File(AppUtils.dbtDir, filename);
            // When the file is missing, the broadcast is dropped with no log.
            if (file.exists()) {
                String signcode = intent.getStringExtra("signcode");
                // The restore needs a signcode equal to the MD5 of this local file; a missing
                // signcode fails the check.
                if (signcode == null || !signcode.equals(AdImageUtil.md5OfFile(file.getAbsolutePath()))) {
                    Logger.logDebug("MD5 check fails");
                } else {
                    Logger.logDebug(AppUtils.restoreDataStore(context, lang) ?
                            ("DBT Sync Succeeds, from " + source + " to " + context.getPackageName()) :
                            ("DBT Sync Fails, from "+ source + " to " + context.getPackageName()));
                }
            }
        }
    }
}
