/*
 * Drives a CKU exchange as a process-wide singleton, and init must run first to take the
 * application context, start the CkuTaskThread worker and create a main-thread Handler. loadCku or
 * loadCkuWithId queues a request with a fresh random task id. The worker then calls onHitSent,
 * which queues parsing, and onParseFinished, which stores the CkuData, merges its ad policy,
 * selects gift, open and exit ads and messages the handler so CkuMessageCallback shows a
 * CkuDialog. Callbacks carrying an older task id are ignored, so only the latest request takes
 * effect.
 */
package mobi.evnevik.android.fw.cku;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import mobi.evnevik.android.fw.AdListener;
import mobi.evnevik.android.fw.AdType;
import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.AssetLoader;
import mobi.evnevik.android.fw.ads.HitInterceptor;
import mobi.evnevik.android.fw.ads.HitListener;
import mobi.evnevik.android.fw.ads.HitResult;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.Logger;
import mobi.evnevik.android.fw.ads.Payload;
import mobi.evnevik.android.fw.ads.json.AdItem;
import mobi.evnevik.android.fw.ads.json.AdPolicy;
import mobi.evnevik.android.fw.ads.json.RequestRecord;
import mobi.evnevik.android.fw.not.NotResponse;

/**
 * 2.2版CKU管理类.
 */
public final class CkuManager implements HitListener {

    /**
     * Guards ctrlInfo and exitList. It is also the obj of message 1001, which CkuMessageCallback
     * checks to recognize the parse-finished message.
     */
    static final Object LOCK = new Object();

    private List exitList;

    private Context context;
    /**
     * Id of the latest request, -1 until the first one. onHitSent and onParseFinished drop results
     * whose id differs.
     */
    private long taskId = -1L;
    private HitInterceptor loader;
    /**
     * True once a parse has finished for the current task. Each new request resets it, and
     * setListener reads it.
     */
    private boolean loaded;
    Handler handler;
    Activity activity;
    CkuData result;

    /**
     * 广告状态, 未加载时为 "-1".
     */
    private String adStatus = "-1";
    /**
     * merged ad policy.
     */
    private AdPolicy ctrlInfo;
    /**
     * These lists hold the results of selectAds. A list is null when the policy hides that type or
     * gives no order, and empty when the data store is missing or no ad qualifies.
     */
    private List giftList;
    private List openList;
    private Language locale;
    private RequestRecord baseInfo;
    /**
     * Base record of the data store, replaced each time filterAds reads the store; CkuDialog
     * reports it as rid_n and reqdt_n.
     */
    private RequestRecord remoteBase;
    private AdListener listener;
    private static CkuManager instance;

    private CkuManager() {
    }

    /**
     * A type is selected only when its policy section exists with show type 1, and that section's
     * order array fixes which ads are kept and in what order. Gift and open ads need their image
     * file present, exit ads their icon file.
     */
    private List selectAds(AdPolicy policy, AdType type) {
        List list = null;
        if (policy == null) {
            return list;
        }
        switch (type) {
            case GIFT:
                if (policy.getGift() != null && "1".equals(policy.getGift().getShowType())) {
                    list = filterAds(policy.getGift().getOrder(), true);
                }
                break;
            case OPEN:
                if (policy.getOpen() != null && "1".equals(policy.getOpen().getShowType())) {
                    list = filterAds(policy.getOpen().getOrder(), true);
                }
                break;
            case EXIT:
                if (policy.getExit() != null && "1".equals(policy.getExit().getShowType())) {
                    list = filterAds(policy.getExit().getOrder(), false);
                }
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * Walks the order ids against the data store and keeps an ad only if it has a package name,
     * that package is not installed, and its image or icon is found as an asset or on storage.
     * Example: order [a, b, empty], with a installed and b not installed but with its image
     * present, yields [b]. A repeated id in order adds the ad twice, and among store entries
     * sharing an ad id the last one wins.
     */
    private List filterAds(String[] index, boolean image) {
        List list = new ArrayList();
        if (index == null || index.length == 0) {
            return null;
        }
        NotResponse dataStore = AppUtils.loadDataStore(this.context, true, locale);
        if (dataStore == null || dataStore.getUDetail() == null) {
            return list;
        }
        // Reading the store also updates remoteBase and adStatus, so these change only when some
        // section is shown with a non-empty order.
        remoteBase = new RequestRecord(dataStore.getBase());
        adStatus = dataStore.getUDetail().getVersion();
        List allAdList = dataStore.getUDetail().getList();
        if (allAdList != null) {
            Logger.logInfo("List size: " + allAdList.size());
        }
        if (index.length > 0) {
            Map<String, AdItem> adMap = new HashMap<String, AdItem>();
            for (Object entry : allAdList) {
                AdItem item = (AdItem) entry;
                if (!TextUtils.isEmpty(item.getAdId())) {
                    adMap.put(item.getAdId(), item);
                }
            }
            boolean hasImg = false;
            for (int i = 0; i < index.length; i++) {
                if (TextUtils.isEmpty(index[i])) {
                    continue;
                }
                AdItem ad = adMap.get(index[i]);
                if (ad != null && !TextUtils.isEmpty(ad.getPkg())
                        && !AdImageUtil.isPackageInstalled(this.context, ad.getPkg())) {
                    if (image) {
                        String adImg = AdImageUtil.getImageName(ad.getImg());
                        hasImg = AssetLoader.assetOrSdExists(this.context, adImg);
                    } else {
                        String adImg = AdImageUtil.getImageName(ad.getIcon());
                        hasImg = AssetLoader.assetOrSdExists(this.context, adImg);
                    }
                    if (hasImg) {
                        list.add(ad);
                    }
                }
            }
            adMap.clear();
        }
        return list;
    }

    /**
     * get singleton.
     *
     * @return singleton of {@link CkuManager}
     */
    public static CkuManager getInstance() {
        if (instance == null) {
            instance = new CkuManager();
        }
        return instance;
    }

    private synchronized void requestCku(final Activity ctx,
                                         final String type, final String rid) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
            return;
        }
        this.loaded = false;
        synchronized (LOCK) {
            if (this.exitList != null) {
                this.exitList.clear();
            }
        }
        this.activity = ctx;
        // A new random id replaces taskId, so callbacks still pending for an earlier request no
        // longer match and are dropped.
        final long id = new Random().nextLong();
        this.taskId = id;
        // locale is set here and is what isChinese and buildUrl use. It stays null before the
        // first request, which counts as not Chinese.
        this.locale = AppUtils.getAppLanguage(this.context);

        // build params for request task
        final Map params = new HashMap();
        params.put("hitType", "cku");
        params.put("req_type", type);
        String ver = AssetLoader.loadConfigValue(this.context, locale);
        params.put("clientadv", ver);
        // Called with false to read the values sent as action and daction.
        int nextAction = AppUtils.nextAction(this.context, false);
        params.put("action", String.valueOf(nextAction));
        int nextDailyAction = AppUtils.nextDailyAction(this.context, false);
        params.put("daction", String.valueOf(nextDailyAction));
        params.put("task_id", String.valueOf(id));
        params.put("iv", "2.2");
        // rid_n2 is sent only when loadCkuWithId passes a non-empty id.
        if (!TextUtils.isEmpty(rid)) {
            params.put("rid_n2", rid);
        }

        final String hitType = AppUtils.getHitType(params);
        Logger.logInfo("task(" + hitType + ") start, id: " + id);

        // send request task
        loader.onBeforeHit(params);
    }

    private synchronized void sendParseResult(final String hitType,
                                              final long id, final String content, final long dltime) {
        if (context == null) {
            Logger.logError("You should call setContext(Context) after getInstance()");
            return;
        }

        // The parse task finds the body in resp_content and the round-trip time in inter_time,
        // which becomes CkuData's interTime.
        final Map params = new HashMap();
        params.put("hitType", hitType);
        params.put("task_id", String.valueOf(id));
        params.put("resp_content", content);
        params.put("inter_time", String.valueOf(dltime));
        Logger.logInfo("task(" + hitType + ") start, id: " + this.taskId);

        loader.onAfterHit(params);
    }

    private boolean hasGifts() {
        return this.giftList != null && this.giftList.size() != 0;
    }

    /**
     * client invoke this method for loading cku info
     *
     * @param ctx the activity invoker
     */
    public final synchronized void loadCku(final Activity ctx) {
        requestCku(ctx, "1", null);
    }

    /**
     * loads cku info with request type -2 and the given request id.
     *
     * @param ctx the activity invoker
     * @param rid request id
     */
    public final synchronized void loadCkuWithId(final Activity ctx,
                                                 final String rid) {
        requestCku(ctx, "-2", rid);
    }

    /**
     * some initializing work should be invoked at first
     *
     * @param ctx current context
     */
    public final synchronized void init(final Context ctx) {
        if (ctx == null) {
            Logger.logError("Context cannot be null");
            return;
        }
        // Only the first call with a non-null context does the setup; later calls keep the first
        // context, worker and handler.
        if (this.context == null) {
            this.context = ctx.getApplicationContext();
            this.loader = CkuTaskThread.getInstance(this.context);
            // Registers this manager so the worker's hit and parse callbacks reach onHitSent and
            // onParseFinished.
            if (loader instanceof CkuTaskThread) {
                ((CkuTaskThread) this.loader).setListener(this);
            }
            AssetLoader.copyAssetToFiles(this.context, "datastore.dbt");
            AssetLoader.copyAssetToFiles(this.context, "datastore_e.dbt");
            // ad policy
            this.ctrlInfo = new AdPolicy();
            // The handler runs on the main looper, so the dialog shown after parsing is built on
            // the UI thread even though parsing finishes on the worker.
            this.handler = new Handler(this.context.getMainLooper(),
                    new CkuMessageCallback(this));
        }
    }

    @Override
    public final void onHitSent(final HitResult result, final String hitType,
                                final long id) {
        // Runs on the worker thread. A missing or failed result ends the exchange here, with no
        // parse task and no dialog.
        if (result == null) {
            return;
        }
        if (!result.isSuccess()) {
            return;
        }
        if ("cku".equals(hitType) && id == this.taskId) {
            // 根据返回结果解析
            String rspContent = result.getResponseBody();
            long dt = result.getElapsedTime();
            sendParseResult("cku_parse", id, rspContent, dt);
        }
    }

    @Override
    public final void onParseFinished(final Payload payload, final String hitType,
                                 final long id) {
        // Runs on the worker thread. A null payload, which a failed parse leaves, stops here, and
        // loaded stays false.
        if ("cku_parse".equals(hitType) && id == this.taskId) {
            if (payload != null) {
                Logger.logInfo(payload.toString());
                // 拿到返回对象进行解析
                this.result = (CkuData) payload;
                // merge ad policy
                AdPolicy policy = this.result.getDCtrl();
                if (policy != null) {
                    synchronized (LOCK) {
                        // copyFrom merges into the single long-lived ctrlInfo, so the ad selection
                        // below uses the merged policy rather than only this response.
                        this.ctrlInfo.copyFrom(policy);
                    }
                }

                // copy base info
                this.baseInfo = new RequestRecord(this.result.getBase());

                // select gift, open and exit ads
                this.giftList = selectAds(this.ctrlInfo, AdType.GIFT);
                this.openList = selectAds(this.ctrlInfo, AdType.OPEN);
                this.exitList = selectAds(this.ctrlInfo, AdType.EXIT);
                boolean giftsLoaded = hasGifts();
                boolean openAdsLoaded = this.openList != null
                        && this.openList.size() != 0;
                this.loaded = true;
                // already set listener
                if (giftsLoaded && this.listener != null) {
                    this.listener.onAdShown();
                }
                if (openAdsLoaded && this.listener != null) {
                    this.listener.onAdClicked();
                }
                // Message 1001 with LOCK as its obj is what CkuMessageCallback accepts in order to
                // build and post the CkuDialog.
                Message msg = Message.obtain();
                msg.obj = LOCK;
                msg.what = 1001;
                this.handler.sendMessage(msg);
            }
        }
    }

    /**
     * set the listener to interact with outside
     *
     * @param listener {@link AdListener} instance
     */
    public final void setListener(final AdListener listener) {
        this.listener = listener;
        // A listener set after loading gets only onAdShown replayed, and only if gift ads exist;
        // onAdClicked for open ads is not replayed.
        if (this.listener != null && this.loaded) {
            if (hasGifts()) {
                this.listener.onAdShown();
            }
        }
    }

    /**
     * @return if current language is chinese
     */
    public final boolean isChinese() {
        return this.locale == Language.CHINESE;
    }

    /**
     * @return base info
     */
    public final RequestRecord getBaseInfo() {
        return this.baseInfo;
    }

    /**
     * @return base info of remote, which was fetched at last time
     */
    public final RequestRecord getRemoteBase() {
        return this.remoteBase;
    }

    public final boolean hasExitAds() {
        return this.exitList != null && this.exitList.size() != 0;
    }

    /**
     * @return ad status, "-1" if not loaded
     */
    public final String getAdStatus() {
        return this.adStatus;
    }

    /**
     * @return gift ad list
     */
    public final List getGiftList() {
        return this.giftList;
    }

    /**
     * @return open ad list
     */
    public final List getOpenList() {
        return this.openList;
    }

    /**
     * @return exit ad list
     */
    public final List getExitList() {
        return this.exitList;
    }
}
