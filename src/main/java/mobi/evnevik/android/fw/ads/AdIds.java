package mobi.evnevik.android.fw.ads;

import mobi.evnevik.android.fw.ads.json.RequestRecord;
import mobi.evnevik.android.fw.cku.CkuManager;

public final class AdIds {
    public String firstId = null;
    public String firstKey = null;
    public String secondId = null;
    public String secondKey = null;
    
    private AdIds() {}
    
    /**
     * The first pair comes from base info and the second from remote base. Each pair stays null
     * when its record is missing.
     */
    public static AdIds collect() {
        AdIds ai = new AdIds();
        RequestRecord baseInfo = CkuManager.getInstance().getBaseInfo();
        RequestRecord remoteBase = CkuManager.getInstance().getRemoteBase();
        if(baseInfo != null) {
            ai.firstId = baseInfo.getRId();
            ai.firstKey = baseInfo.getAdReqDt();
        }
        if(remoteBase != null) {
            ai.secondId = remoteBase.getRId();
            ai.secondKey = remoteBase.getAdReqDt();
        }
        return ai;
    }
}
