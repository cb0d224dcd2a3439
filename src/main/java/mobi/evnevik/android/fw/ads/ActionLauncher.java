/*
 * Carries out a follow-up action chosen by a string code. The actions are downloading a package,
 * opening a URL in a viewer, or opening a link in the store app. Only for ReportType.CKU, it can
 * also open a link through another installed app and report the outcome. dispatchAction branches
 * on the code, and an empty or unrecognised code does nothing. Every branch uses dUrl as its
 * target, and every launch from a non-Activity context carries FLAG_ACTIVITY_NEW_TASK, which
 * Android requires when starting an activity outside an Activity.
 */
package mobi.evnevik.android.fw.ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.HolderService;
import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.analytics.TCUManager;
import mobi.evnevik.android.fw.download.task.DownloadTask;
import mobi.evnevik.android.fw.download2.DownloadNotification;
import mobi.evnevik.android.fw.download2.ReportType;

public final class ActionLauncher {

    /**
     * Some parameters matter to only some codes: appName, packageName, id and cmd are used by code
     * 1, language by codes 1 and 4, and rtype by codes 1, 4 and 5.
     */
    public static void dispatchAction(final String action, final Context context,
            ReportType rtype, final String appName, final String packageName, String id, final String dUrl, final String cmd, Language language) {
        if (!TextUtils.isEmpty(action)) {
            if ("1".equals(action)) {
                HolderService.start(context);
                // report and download.
                if (AppUtils.isGingerbreadOrLater()) {
                    DownloadTask task = new DownloadTask(context, dUrl, rtype, language);
                    task.setTaskInfo(appName, packageName, id);
                    task.enqueue();
                } else {
                    DownloadNotification downloadNotification = new DownloadNotification(
                            context, dUrl, rtype, language);
                    downloadNotification.setAppInfo(appName, packageName, id);
                    downloadNotification.start();
                }
                // cmd is appended to appName with no separator. For example, appName "Foo" and cmd
                // " downloading" show "Foo downloading".
                String message = appName + cmd;
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            } else if ("2".equals(action)) {
                openUrl(context, dUrl);
            } else if ("3".equals(action)) {
                //open google play.
                if (AdImageUtil.isPackageInstalled(context, "com.android.vending")) {
                    Uri uri = Uri.parse(dUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Pinning the package makes the view intent resolve only within the store app,
                    // not a browser or chooser.
                    intent.setPackage("com.android.vending");
                    if (!(context instanceof Activity)) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            } else if ("4".equals(action)) {//cku only
                // Codes 4 and 5 run only for ReportType.CKU; for other report types they do
                // nothing.
                if (rtype == ReportType.CKU) {
                    Exception e = null;
                    boolean success = true;
                    // These defaults stay as the reported version when the package is not
                    // installed or its PackageInfo is null.
                    int versionCode = -1;
                    String versionName = "-1";
                    //installed wechat version.
                    if (AdImageUtil.isPackageInstalled(context, "com.tencent.mm")) {
                        PackageInfo packageInfo = AppUtils.getPackageInfo(context, "com.tencent.mm");
                        if (packageInfo != null) {
                            versionCode = packageInfo.versionCode;
                            versionName = packageInfo.versionName;
                        }
                    }
                    // The version code decides which helper is tried first, and the other is the
                    // fallback. At 350 or above, openWeChatScheme goes first; below 350, including
                    // -1 when the package is missing, openWeChatApp goes first. success turns
                    // false only when both throw, and e then wraps the second failure.
                    if (versionCode >= 350) {
                        try {
                            openWeChatScheme(context, dUrl);
                        } catch (Exception e1) {
                            try {
                                openWeChatApp(context, dUrl);
                            } catch (Exception e2) {
                                e = new Exception(e2);
                                success = false;
                            }
                        }
                    } else {
                        try {
                            openWeChatApp(context, dUrl);
                        } catch (Exception e1) {
                            try {
                                openWeChatScheme(context, dUrl);
                            } catch (Exception e2) {
                                e = new Exception(e2);
                                success = false;
                            }
                        }
                    }
                    //open page failed.
                    String errorDesc = null;
                    // Any language other than CHINESE, AUTO included, gets the English toast. The
                    // error description is built only when an exception was kept.
                    if (!success) {
                        Toast.makeText(
                                context,
                                language == Language.CHINESE
                                ? "您的微信版本不支持该功能"
                                : "The version of the wechat you installed doesn't support this functionality.",
                                Toast.LENGTH_SHORT).show();
                        if (e != null) {
                            List<String> proxyGroupList = new ArrayList<String>();
                            ExceptionDescriber formatter = new DefaultErrorFormatter(context,
                                    proxyGroupList);
                            String threadName = Thread.currentThread().getName();
                            errorDesc = formatter.describeException(threadName, e);
                            Logger.logDebug("MM Exception: " + errorDesc);
                        }
                    }
                    //report.
                    Map<String, String> tcuMMInfo = new HashMap<String, String>();
                    tcuMMInfo.put("", versionName);//mm version name
                    tcuMMInfo.put("", String.valueOf(versionCode));//mm version code
                    tcuMMInfo.put("", success ? "1" : "0");
                    tcuMMInfo.put("", errorDesc);//error exception

                    TCUManager.getInstance().sendInTcuCol(tcuMMInfo);
                    TCUManager.getInstance().dispatch();
                }
            } else if ("5".equals(action)) {//cku only
                if (rtype == ReportType.CKU) {
                    try {
                        // Code 5 targets a fixed activity class by name and passes dUrl as the
                        // customAppUri extra. Any exception, including a missing app, falls back
                        // to opening dUrl appended to the web address.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClassName("com.google.android.apps.plus",
                                "com.google.android.apps.plus.phone.UrlGatewayActivity");
                        if (!(context instanceof Activity)) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        intent.putExtra("customAppUri", dUrl);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        openUrl(context, "https://plus.google.com/" + dUrl);
                    }
                }
            }
        }
    }
    
    /**
     * Views dUrl as data, limited to the com.tencent.mm package in the browsable category.
     * Exceptions from startActivity reach the caller, which uses them to choose its fallback.
     */
    private static void openWeChatApp(final Context context, final String dUrl) {
        Intent intent = new Intent();
        intent.setPackage("com.tencent.mm");
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(dUrl));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * Uses dUrl as the intent action instead of as data. Like openWeChatApp, it lets exceptions
     * propagate to the caller.
     */
    private static void openWeChatScheme(final Context context, final String dUrl) {
        Intent intent = new Intent(dUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName("com.tencent.mm", new String(new byte[] {}));
        intent.putExtra(new String(new byte[] {}), true);
        context.startActivity(intent);
    }
    
    /**
     * Opens dUrl with ACTION_VIEW. ActivityNotFoundException is swallowed, so nothing happens when
     * no app can handle the URI.
     */
    private static void openUrl(final Context context, final String dUrl) {
        try {
            Uri uri = Uri.parse(dUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

}
