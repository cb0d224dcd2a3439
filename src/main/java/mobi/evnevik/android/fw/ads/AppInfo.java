package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfo {
    public String label;
    public int iconRes;
    
    private AppInfo() {}
    
    /**
     * Gives null for a null context. If its own package info can't be read, the instance has a
     * null label and iconRes 0.
     */
    public static AppInfo load(Context context) {
        AppInfo ai = null;
        
        if(context != null) {
            ai = new AppInfo();
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo installedPkg = pm.getPackageInfo(context.getPackageName(), 0);
                ai.iconRes = installedPkg.applicationInfo.icon;
                ai.label = pm.getApplicationLabel(installedPkg.applicationInfo).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // ignore.
            }
        }
        
        return ai;
    }
}
