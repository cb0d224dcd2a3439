/*
 * Holds the parsed server response for one CKU exchange: the base request record, the ad policy
 * from d_ctrl and the config response from cku. CkuParseTask calls parse on the response body,
 * then stores the request's elapsed time through setInterTime. CkuManager and CkuDialog read the
 * parts through the getters.
 */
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

    /**
     * Not read from the JSON; it is set after parsing to the request's elapsed time as a string,
     * and CkuDialog sends it as t in the req_type 2 report.
     */
    private String interTime;

    /**
     * Parse json <b>STRING</b> to extract needed data
     *
     * @param content json string
     * @return CkuData object
     * @throws Exception if error occurs
     */
    public static CkuData parse(String content) throws Exception {
        // All three keys are checked for presence before any of them is parsed, so a response
        // missing cku reports Attr cku not exist! even if base is malformed. A part's parse error
        // is rethrown with the part's name and the nested message, for example Attr base
        // error(...). No partially filled object is ever returned.
        CkuData data = new CkuData();
        JSONObject json;
        try {
            json = new JSONObject(content);
        } catch (Exception e) {
            throw new Exception("Whole structure format error!");
        }
        JSONObject baseJson;
        try {
            baseJson = json.getJSONObject("base");
        } catch (Exception e) {
            throw new Exception("Attr base not exist!");
        }
        JSONObject ckuJson;
        try {
            ckuJson = json.getJSONObject("cku");
        } catch (Exception e) {
            throw new Exception("Attr cku not exist!");
        }
        JSONObject dCtrlJson;
        try {
            dCtrlJson = json.getJSONObject("d_ctrl");
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl not exist!");
        }
        try {
            data.base = RequestRecord.parse(baseJson, false);
        } catch (Exception e) {
            throw new Exception("Attr base error(" + e.getMessage() + ")");
        }

        try {
            data.cku = ConfigResponse.parse(ckuJson);
        } catch (Exception e) {
            throw new Exception("Attr cku error(" + e.getMessage() + ")");
        }

        try {
            data.dCtrl = AdPolicy.parse(dCtrlJson);
        } catch (Exception e) {
            throw new Exception("Attr d_ctrl error(" + e.getMessage() + ")");
        }
        return data;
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
