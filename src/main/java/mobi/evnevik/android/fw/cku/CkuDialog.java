/*
 * Acts on a parsed CKU response on the main thread. run sends the req_type 2 report, advances the
 * action counters and, unless the notification flag is set, shows a toast or a two-button prompt
 * depending on the cku stat. The same object listens for the prompt's clicks and cancel, so each
 * user choice sends a req_type 3 report timed from when the prompt appeared. For stat 3 the
 * hosting activity is finished after any choice, and the strings are Chinese or English according
 * to the app language at construction.
 */
package mobi.evnevik.android.fw.cku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.fw.analytics.TCUManager;
import mobi.evnevik.android.fw.ads.ActionLauncher;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.json.PromptConfig;
import mobi.evnevik.android.fw.ads.json.RequestRecord;
import mobi.evnevik.android.fw.download2.ChineseNoticeStrings;
import mobi.evnevik.android.fw.download2.EnglishNoticeStrings;
import mobi.evnevik.android.fw.download2.NoticeStrings;
import mobi.evnevik.android.fw.download2.ReportType;

/**
 * 2.2版CKU的对话框.
 */
public final class CkuDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
        Runnable {

    private Activity activity;
    private CkuData result;

    /**
     * 对话框显示时刻，用于计算耗时.
     */
    private long startTime;

    /**
     * 获取多语言String.
     */
    private NoticeStrings messages;

    /**
     * constructor
     *
     * @param activity 当前activity，注意不能是Application
     * @param result   解析后的server数据
     */
    public CkuDialog(Activity activity, CkuData result) {
        this.activity = activity;
        this.result = result;
        Language appLanguage = AppUtils.getAppLanguage(activity);
        if (Language.CHINESE == appLanguage) {
            this.messages = new ChineseNoticeStrings();
        } else {
            this.messages = new EnglishNoticeStrings();
        }
    }

    /**
     * close the activity if possible
     */
    private void finishActivity() {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * report rid/dt to server in request type 3
     *
     * @param updateStatus same to <code>u_stat</code>
     */
    private void reportStatus(final String updateStatus) {
        // Example: a prompt shown at elapsedRealtime 10000 and clicked at 13500 gives t=3500. The
        // adid comes from the prompt data, which run only shows for stats 1 to 3.
        Map<String, String> params = buildParams();
        params.put("req_type", "3");
        params.put("t", String.valueOf(SystemClock.elapsedRealtime()
                - this.startTime));
        params.put("u_stat", updateStatus);
        params.put("adid", result.getCku().getData().getAdId());
        TCUManager.getInstance().sendCkuStat(params);
    }

    /**
     * build common fields for report request
     *
     * @return {@link HashMap} which implements {@link Map}
     */
    private Map<String, String> buildParams() {
        // rid_n and reqdt_n come from the data store record that CkuManager saved while selecting
        // ads. If no store was read they stay null, which HashMap accepts.
        RequestRecord currentBase = result.getBase();
        RequestRecord remoteBase = CkuManager.getInstance().getRemoteBase();
        String lastRid = null;
        String lastReqDt = null;
        if (remoteBase != null) {
            lastRid = remoteBase.getRId();
            lastReqDt = remoteBase.getAdReqDt();
        }
        // The language code follows CkuManager's locale from the last request, which can differ
        // from the language chosen for the messages in the constructor.
        String lang = CkuManager.getInstance().isChinese() ? "cn" : "en";

        Map<String, String> params = new HashMap<String, String>();
        params.put("rid_c", currentBase.getRId());
        params.put("rid_n", lastRid);
        params.put("reqdt_c", currentBase.getAdReqDt());
        params.put("reqdt_n", lastReqDt);
        params.put("_l", lang);
        return params;
    }

    /**
     * called when the dialog is cancelled
     *
     * @param dialog dialog instance
     */
    @Override
    public final void onCancel(final DialogInterface dialog) {
        // A back press or an outside touch lands here and reports -2. A stat of 3 then finishes
        // the activity, just as a button press does.
        reportStatus("-2");

        String stat = result.getCku().getStat();
        if ("3".equals(stat)) {
            finishActivity();
        }
    }

    /**
     * <p>
     * <b>Operated by user choice:</b>
     * </p>
     * <ol type="i">
     * <li><b>-1</b> The user clicked cancel button</li>
     * <li><b>-2</b> Automatically closed for some reason</li>
     * <li><b>1</b> The user clicked install button)</li>
     * </ol>
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // A button other than negative or positive leaves the status empty and still reports it.
        // The positive button passes the prompt's open mode, app name, package, ad id and URL to
        // ActionLauncher before reporting 1.
        String updateStatus = "";
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            updateStatus = "-1";
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            Language language = CkuManager.getInstance().isChinese()
                    ? Language.CHINESE : Language.ENGLISH;
            PromptConfig data = result.getCku().getData();
            ActionLauncher.dispatchAction(data.getOpenMode(), activity, ReportType.CKU,
                    data.getAppName(), data.getPkg(), data.getAdId(),
                    data.getUrl(), messages.message, language);
            updateStatus = "1";
        }
        reportStatus(updateStatus);

        String stat = result.getCku().getStat();
        if ("3".equals(stat)) {
            finishActivity();
        }
    }

    /**
     * Called when request type 1 response completed
     */
    @Override
    public final void run() {
        // report request
        String stat = result.getCku().getStat();
        // Here t is the server round trip carried in interTime, not a dialog time. adid is added
        // only when stat is not 0 and prompt data exist.
        Map<String, String> params = buildParams();
        params.put("req_type", "2");
        params.put("t", result.getInterTime());
        if (!"0".equals(stat) && result.getCku().getData() != null) {
            String adId = result.getCku().getData().getAdId();
            params.put("adid", adId);
            Logger.logDebug("CKU req_type=2, adid=" + adId);
        }
        TCUManager.getInstance().sendCkuStat(params);

        // next action
        AppUtils.nextAction(activity.getApplicationContext(), true);
        // CkuManager.requestCku calls these helpers with false to read the action and daction
        // values; here both are called with true after the response has arrived.
        AppUtils.nextDailyAction(activity.getApplicationContext(), true);

        // When the notification flag is set, the report is still sent but nothing is shown. Stat 0
        // gives a short toast with the title string, and stats 1, 2 and 3 give the prompt if the
        // activity is still running. Any other stat shows nothing.
        if (DataStoreLock.readNotificationFlag(activity.getApplicationContext())) {
            return;
        }
        if ("0".equals(stat)) {
            if (activity != null) {
                Toast.makeText(activity, messages.title, Toast.LENGTH_SHORT).show();
            }
        } else if (activity != null && !activity.isFinishing()
                && ("1".equals(stat)
                || "2".equals(stat)
                || "3".equals(stat))) {
            // prompt cku
            PromptConfig data = result.getCku().getData();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(data.getBar()).setMessage(data.getSlogan())
                    .setPositiveButton(data.getSubmitButton(), this)
                    .setNegativeButton(data.getCancelButton(), this)
                    .setOnCancelListener(this).create();
            // startTime is set only here, so req_type 3 reports measure from the moment the prompt
            // appears.
            this.startTime = SystemClock.elapsedRealtime();
            dialog.show();
        }
    }
}
