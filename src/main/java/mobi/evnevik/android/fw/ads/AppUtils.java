package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.evnevik.android.fw.Stats;
import mobi.evnevik.android.fw.SdkManager;
import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.not.NotResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;

/**
 * Application related tools.
 */
public final class AppUtils {
    /**
     * Backup folder on external storage for data store copies. The path is built once, at class
     * load.
     */
    public static final String dbtDir = Environment.getExternalStorageDirectory()
            .getPath() + "/EvneVik/dbt";
    public static final String imsDir = Environment.getExternalStorageDirectory()
            .getPath() + "/EvneVik/ims";
    /**
     * Parent of dbtDir and imsDir. It also holds the "wdt2" file used by getFirstInstallTime.
     */
    public static final String rootDir = Environment.getExternalStorageDirectory()
            .getPath() + "/EvneVik";
    
    /**
     * Returns the persistent action counter, which starts at 1. With update, the stored value is
     * raised and the raised value is returned only if the commit succeeds. For example, stored 3
     * returns 4 and stores 4. A null context returns 1 and touches nothing.
     */
    public static int nextAction(Context context, boolean update) {
        if(context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int action = sp.getInt("cku_action", 1);
            if(update) {
                if(sp.edit().putInt("cku_action", action + 1).commit()) {
                    action++;
                }
            }
            return action;
        }
        return 1;
    }
    
    /**
     * Captures the full stack trace as text, decoded with the platform default charset.
     */
    public static String stackTraceOf(Throwable throwable) {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(boas);
        throwable.printStackTrace(ps);
        ps.flush();
        return new String(boas.toByteArray());
    }
    
    /**
     * Builds key=value pairs joined by "&". Only values are URL-encoded; keys go in as they are.
     * Pair order follows the map's iteration order, and an empty map gives "".
     */
    public static String buildQueryString(Map<String, String> paras) {
        List<String> list = new ArrayList<String>(paras.size());
        for(Map.Entry<String, String> entry : paras.entrySet()) {
            list.add(entry.getKey() + "=" + HitUrlBuilder.urlEncode(entry.getValue()));
        }
        return TextUtils.join("&", list);
    }
    
    /**
     * The EVNEVIK_APP_LANG_DEF string resource can force "cn" or "en". A missing resource
     * becomes "-1" and falls through to the device locale. There only an exact zh_CN match gives
     * Chinese, so zh_TW gives English.
     */
    public static Language getAppLanguage(Context context) {
        int langId = ResourceLookup.getResourceId(context, "string",
                "EVNEVIK_APP_LANG_DEF");
        String lang = langId == -1 ? "-1" : context.getString(langId);
        if (lang.equals("cn")) {
            return Language.CHINESE;
        } else if (lang.equals("en")) {
            return Language.ENGLISH;
        } else {
            Locale curr = Locale.getDefault();
            return curr.equals(Locale.SIMPLIFIED_CHINESE) ? Language.CHINESE
                    : Language.ENGLISH;
        }
    }
    
    /**
     * The language and standard flag pick one of four private files. Its bytes are decoded, then
     * parsed as UTF-8. Any failure, including a missing file, is printed and yields null, so
     * callers must handle null.
     */
    public static NotResponse loadDataStore(Context context, boolean standard, Language lang) {
        String fileName = "";
        if (lang == Language.CHINESE) {
            fileName = standard ? "datastore.dbt" : "datastore.dbtt";
        } else {
            fileName = standard ? "datastore_e.dbt" : "datastore_e.dbtt";
        }

        File file = context.getFileStreamPath(fileName);
        InputStream in = null;
        NotResponse nr = null;

        try {
            in = new FileInputStream(file);
            byte[] temp = AdImageUtil.readAll(in);
            temp = AdImageUtil.decode(temp);
            nr = NotResponse.parse(new String(temp, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // do nothing.
                }
            }
        }

        return nr;
    }
    
    /**
     * If package info can't be read, appname stays the package name, appvn is null and appvc is
     * "-1".
     */
    public static void fillAppInfo(Context context, Map<String, String> hitParams) {
        PackageManager pm = context.getPackageManager();
        String appName = context.getPackageName();
        String packageName = context.getPackageName();
        String versionName = null;
        int versionCode = -1;
        String mobileClientId = AdImageUtil.readClientId(context);

        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            if (info != null) {
                appName = pm.getApplicationLabel(info.applicationInfo).toString();
                versionName = info.versionName;
                versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("Error retrieving package info: appName set to " + appName);
        }
        
        hitParams.put("appname", appName);
        hitParams.put("appvn", versionName);
        hitParams.put("appvc", String.valueOf(versionCode));
        hitParams.put("pkg", packageName);
        hitParams.put("c_id", mobileClientId);
        hitParams.put(
                "clientid", 
                SdkManager.getInstance().getClientId());
        hitParams.put(
                "install_dt", 
                String.valueOf(
                        SdkManager.getInstance().getInstallTime()));
        hitParams.put(
                "period", 
                String.valueOf(
                        Stats.getDaysSinceInstall()));
        hitParams.put(
                "wperiod",
                String.valueOf(
                        Stats.getDaysSinceSessionStart()));
        // Fixed "wiv" value sent with every hit.
        hitParams.put("wiv", "2.32");
    }
    
    /**
     * Puts value into map for key only if key is not currently in the map.
     */
    public static void putIfAbsent(Map<String, String> params, String key, String value) {
        if (!params.containsKey(key)) {
            params.put(key, value);
        }
    }
    
    /**
     * Does nothing unless log is true. The body is read from the entity's content stream in one
     * read of the size available() reports.
     */
    public static void logRequest(boolean log, HttpEntityEnclosingRequest request) {
        if(log) {
            StringBuffer sb = new StringBuffer();
            Header[] headers = request.getAllHeaders();
            for(Header h : headers) {
                sb.append(h.toString()).append("\n");
            }
            sb.append(request.getRequestLine().toString()).append("\n");
            if(request.getEntity() != null) {
                try {
                    InputStream in = request.getEntity().getContent();
                    if(in != null) {
                        int size = in.available();
                        if(size > 0) {
                            byte[] content = new byte[size];
                            in.read(content);
                            sb.append("POST:\n");
                            sb.append(new String(content)).append("\n");
                        }
                    }
                } catch (IOException e) {
                    Logger.warn("Error Writing hit to log...");
                }
            }
            Logger.logInfo(sb.toString());
        }
    }
    
    public static boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Copies the standard data store for lang from private files to dbtDir. Gives false when
     * external storage isn't mounted or the copy fails.
     */
    public static boolean backupDataStore(Context context, Language lang) {
        String fileName = "";
        if (lang == Language.CHINESE) {
            fileName = "datastore.dbt";
        } else {
            fileName = "datastore_e.dbt";
        }
        File sourceFile = new File(context.getFilesDir(), fileName);
        File dbtPath = new File(dbtDir);
        if (!dbtPath.exists()) {
            dbtPath.mkdirs(); // create dir.
        }
        File destFile = new File(dbtPath, fileName);
        
        return copyFile(sourceFile, destFile);
    }

    /**
     * The existing dest is deleted before copying, so a failed copy leaves it missing or partial.
     * Nothing is copied unless external storage is mounted, even for restoreDataStore, whose
     * target is private storage. Gives true only after every byte is written and flushed.
     */
    private static boolean copyFile(File src, File dest) {
        boolean result = false;
        
        if (isSdCardMounted() && src != null && dest != null) {
            if (dest.exists()) {
                dest.delete();
            }
            
            FileInputStream in = null;
            FileOutputStream out = null;
            
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int c;
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                
                out.flush();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) { // out firstly, then in.
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return result;
    }

    private static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }
    
    /**
     * @param context The context of current runtime.
     * @param update Add the action number while calling this method ? 
     * @return The current action number.
     */
    public static int nextDailyAction(Context context, boolean update) {
        // Like nextAction, but the counter restarts each day. When "cku_d" differs from
        // Stats.getToday(), the new date is stored and counting begins at 1, whatever
        // "cku_daction" holds. For example, yesterday at 5, the first call today with update
        // stores 2 and returns 2.
        if(context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int action = 1;
            String today = Stats.getToday();
            String storedDate = sp.getString("cku_d", "");
            if(today.equals(storedDate)) {
                action = sp.getInt("cku_daction", 1);
            } else {
                storedDate = today;
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("cku_d", storedDate);
                editor.commit();
            }
            if(update) {
                SharedPreferences.Editor editor = sp.edit();
                if(editor.putInt("cku_daction", action + 1).commit()) {
                    action++;
                }
            }
            return action;
        }
        return 1;
    }
    
    /**
     * Returns the earliest known install time.
     */
    public static long getFirstInstallTime() {
        // Keeps the earliest install time as one long in rootDir/wdt2. When the file exists, its
        // value wins unless the local time is earlier. A read error leaves -1. When the file is
        // missing, the local time is written, and a write error gives -1.
        long result = -1;
        
        long localInstallTime = SdkManager.getInstance().getInstallTime();
        File file = new File(rootDir, "wdt2");
        
        DataInputStream dis = null;
        DataOutputStream dos = null;
        if(file.exists()) {
            try {
                dis = 
                        new DataInputStream(new FileInputStream(file));
                result = dis.readLong();
                dis.close();
                
                // Only a known local time (not -1) that is earlier replaces the stored one.
                if(localInstallTime < result && localInstallTime != -1) {
                    // Write this time into file again.
                    dos =
                            new DataOutputStream(new FileOutputStream(file));
                    dos.writeLong(localInstallTime);
                    dos.close();
                    result = localInstallTime;
                }
            } catch (Exception e) {
                // do nothing.
            } finally {
                AdImageUtil.closeQuietly(dis);
                AdImageUtil.closeQuietly(dos);
            }
        } else {
            result = localInstallTime;
            File fileDir = file.getParentFile();
            if(fileDir != null && !fileDir.exists()) {
                fileDir.mkdirs();
            }
            try {
                dos =
                        new DataOutputStream(new FileOutputStream(file));
                dos.writeLong(result);
                dos.close();
            } catch (Exception e) {
                result = -1;
            } finally {
                AdImageUtil.closeQuietly(dos);
            }
        }
        
        return result;
    }
    
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    /**
     * Gives null for a null context, an empty package name or a package that isn't installed.
     */
    public static PackageInfo getPackageInfo(Context context, String pkg) {
        PackageInfo result = null;
        if(context != null && !TextUtils.isEmpty(pkg)) {
            try {
                result = context.getPackageManager()
                        .getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing.
            }
        }
        return result;
    }
    
    public static String getHitType(Map<String, String> params) {
        return params == null ? null : params.get("hitType");
    }
    
    /**
     * Screen size is sent as "width,height" in pixels, e.g. "720,1280", and density as densityDpi.
     */
    public static void fillDeviceInfo(Context context, Map<String, String> params) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String imsi = tm.getSubscriberId();
        String opCode = tm.getSimOperator();
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        String sr = displayMetrics.widthPixels + "," + displayMetrics.heightPixels;
        int scDpi = displayMetrics.densityDpi;
        
        params.put("imei", imei);
        params.put("brand", android.os.Build.BRAND);
        params.put("model", android.os.Build.MODEL);
        params.put("sdkv", String.valueOf(android.os.Build.VERSION.SDK_INT));
        params.put("rel", android.os.Build.VERSION.RELEASE);
        params.put("lang", Locale.getDefault().toString());
        params.put("imsi", imsi);
        params.put("opcode", opCode);
        params.put("sr", sr);
        params.put("dpi", String.valueOf(scDpi));
    }
    
    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as offline.
        if(context == null) return false;
        
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo(); 
        if(ni != null && ni.isConnected()) {
            return true;
        }
        
        Logger.logVerbose("...no network connectivity");
        return false;
    }
    
    /**
     * Reverse of backupDataStore: copies from dbtDir into the private files dir, creating that dir
     * if needed.
     */
    public static boolean restoreDataStore(Context context, Language lang) {
        String fileName = "";
        if (lang == Language.CHINESE) {
            fileName = "datastore.dbt";
        } else {
            fileName = "datastore_e.dbt";
        }
        File sourceFile = new File(dbtDir, fileName);
        File destDir = context.getFilesDir();
        if(!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = new File(destDir, fileName);
        
        return copyFile(sourceFile, destFile);
    }
    
    /**
     * params must hold "hitType", since equals is called on it directly. "app" gets empty app-list
     * fields, "event" gets package flags, and "cku" and "not_ads" get both sets. "weixin_share"
     * gets only social app fields, and other types are left unchanged.
     */
    public static void fillHitExtras(Context context, Map<String, String> params) {
        String hitType = getHitType(params);
        if(hitType.equals("app")) {
            params.put("appnums", "0");
            params.put("apps", "");
            params.put("packages", "");
        } else if(hitType.equals("event")) {
            fillPackageInfo(context, params);
        } else if(hitType.equals("cku")) {
            fillPackageInfo(context, params);
            fillSocialAppInfo(context, params);
        } else if(hitType.equals("not_ads")) {
            fillPackageInfo(context, params);
            fillSocialAppInfo(context, params);
        } else if(hitType.equals("weixin_share")) {
            fillSocialAppInfo(context, params);
        }
    }
    
    private static void fillPackageInfo(Context context, Map<String, String> params) {
        // Installer package names can only be queried from API level 5 on.
        boolean canQueryInstaller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
        
        // duration covers listing packages only and duration2 covers listing plus the loop; both
        // are used only for debug logging.
        long start = SystemClock.elapsedRealtime();
        List<PackageInfo> allPkgs = context.getPackageManager().getInstalledPackages(0);
        long duration = SystemClock.elapsedRealtime() - start;
        
        boolean hasGsf = false;
        boolean hasVending = false;
        boolean hasVendingUpdater = false;
        boolean hasGms = false;
        int counterIvg = 0;
        
        for (int i = 0; i < allPkgs.size(); i++) {
	      String genPkg = allPkgs.get(i).packageName;
	      
	      if ("com.google.android.gsf".equals(genPkg)) {
	          hasGsf = true;
	      }
	      if ("com.android.vending".equals(genPkg)) {
	          hasVending = true;
	      }
	      if ("com.android.vending.updater".equals(genPkg)) {
	          hasVendingUpdater = true;
	      }
	      if ("com.google.android.gms".equals(genPkg)) {
	          hasGms = true;
	      }
	      
	      
	      // Counts packages whose installer is com.android.vending. This takes one installer query
	      // per package and is skipped below API 5.
	      if (canQueryInstaller && "com.android.vending"
	              .equals(context.getPackageManager().getInstallerPackageName(genPkg))) {
	          counterIvg++;
	      }
	  }
      
      long duration2 = SystemClock.elapsedRealtime() - start;
      Logger.logDebug("Period for Geting All Pkgs: " + duration);
      Logger.logDebug("Period for Geting All Pkgs and loop: " + duration2);
      
      // troot is "1" if an su file exists at either path; only its presence is checked.
      boolean hasSuBin = fileExists("/system/bin/su");
      boolean hasSuXbin = fileExists("/system/xbin/su");
      String txtHasRoot = hasSuBin || hasSuXbin ? "1" : "0";

      params.put("troot", txtHasRoot);
      params.put("tgsf", hasGsf ? "1" : "0");
      params.put("tgp", hasVending ? "1" : "0");
      params.put("tgpu", hasVendingUpdater ? "1" : "0");
      params.put("tgpser", hasGms ? "1" : "0");
      params.put("tivg", String.valueOf(counterIvg));
    }
    
    private static void fillSocialAppInfo(Context context, Map<String, String> params) {
        // Version fields are added only when the app is installed and its package info can be
        // read.
        if(context == null || params == null) return;
        
        boolean hasWechat = AdImageUtil.isPackageInstalled(context, "com.tencent.mm");
        boolean hasGpl = AdImageUtil.isPackageInstalled(context, "com.google.android.apps.plus");
        
        params.put("tmm", hasWechat ? "1" : "0");
        params.put("tgpl", hasGpl ? "1" : "0");
        
        if(hasWechat) {
            PackageInfo pkgInfo = getPackageInfo(context, "com.tencent.mm");
            if(pkgInfo != null) {
                params.put("tmmvn", pkgInfo.versionName);
                params.put("tmmvc", String.valueOf(pkgInfo.versionCode));
            }
        }
        
        if(hasGpl) {
            PackageInfo pkgInfo = getPackageInfo(context, "com.google.android.apps.plus");
            if(pkgInfo != null) {
                params.put("tgplvn", pkgInfo.versionName);
                params.put("tgplvc", String.valueOf(pkgInfo.versionCode));
            }
        }
    }
}
