package mobi.evnevik.android.fw.cku;

import mobi.evnevik.android.fw.ads.Payload;
import mobi.evnevik.android.fw.ads.json.AdPolicy;
import mobi.evnevik.android.fw.ads.json.ConfigResponse;
import mobi.evnevik.android.fw.ads.json.RequestRecord;

import org.json.JSONObject;

public final class CkuData implements Payload {

    private RequestRecord base;
    private AdPolicy dCtrl;
    private ConfigResponse cku;

    private String interTime;

    /**
     * Parse json <b>STRING</b> to extract needed data
     *
     * @param content json string
     * @return CkuData object
     * @throws Exception if error occurs
     */
    public static CkuData parse(String content) throws Exception {
        CkuData rrb = new CkuData();
        JSONObject objs;
        try {
            objs = new JSONObject(content);
        } catch (Exception e) {
            throw new Exception("Whole structure format error!");
        }
        JSONObject rbObj;
        try {
            rbObj = objs.getJSONObject("base");
        } catch (Exception e) {
            throw new Exception("Attr base not exist!");
        }
        JSONObject ccObj;
        try {
            ccObj = objs.getJSONObject("cku");
        } catch (Exception e) {
            throw new Exception("Attr cku not exist!");
        }
        JSONObject cObj;
        try {
            cObj = objs.getJSONObject("d_ctrl");
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl not exist!");
        }
        RequestRecord rbInfo;
        try {
            rbInfo = RequestRecord.parse(rbObj, false);
            rrb.base = rbInfo;
        } catch (Exception e) {
            throw new Exception("Attr base error(" + e.getMessage() + ")");
        }

        ConfigResponse cXInfo;
        try {
            cXInfo = ConfigResponse.parse(ccObj);
            rrb.cku = cXInfo;
        } catch (Exception e) {
            throw new Exception("Attr cku error(" + e.getMessage() + ")");
        }

        AdPolicy ctrl;
        try {
            ctrl = AdPolicy.parse(cObj);
            rrb.dCtrl = ctrl;
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl error(" + e.getMessage() + ")");
        }
        return rrb;
    }

    /**
     * 返回获取服务器数据时间
     */
    public final String getInterTime() {
        return interTime;
    }

    /**
     * 设置获取服务器数据时间
     */
    public final void setInterTime(String interTime) {
        this.interTime = interTime;
    }

    /**
     * @return <T>BASE</T> structure
     */
    public final RequestRecord getBase() {
        return base;
    }

    /**
     * @return <T>CKU</T> structure
     */
    public final ConfigResponse getCku() {
        return cku;
    }

    /**
     * @return <T>d_ctrl</T> structure
     */
    public final AdPolicy getDCtrl() {
        return dCtrl;
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("CKU");
        sb.append('\n').append('\t').append("base=").append(base.toString());
        sb.append('\n').append('\t').append("d_ctrl=").append(dCtrl.toString());
        sb.append('\n').append('\t').append("cku=").append(cku.toString());
        return sb.toString();
    }
}
