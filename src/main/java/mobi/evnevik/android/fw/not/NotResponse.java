/*
 * Holds a parsed not reply: the base request record, plus the ad list from u_detail only when the
 * base stat is 1. NotManager checks the same stat to decide on resource sync, and
 * NotMessageCallback reads the ad list. The inter time is set after parsing.
 */
package mobi.evnevik.android.fw.not;

import mobi.evnevik.android.fw.ads.Payload;
import mobi.evnevik.android.fw.ads.json.AdList;
import mobi.evnevik.android.fw.ads.json.RequestRecord;

import org.json.JSONObject;

public final class NotResponse implements Payload {
	private RequestRecord base;
	private AdList uDetail;
	private String interTime;
	
	public static NotResponse parse(String src) throws Exception {
		NotResponse response = new NotResponse();

		JSONObject json = null;
		try{
			json = new JSONObject(src);
		}catch(Exception e){
			throw new Exception("Whole structure format error!");
		}
		
		JSONObject baseJson = null;
		try{
			baseJson = json.getJSONObject("base");
		}catch(Exception e){
			throw new Exception("Attr base not exist!");
		}
		
		try {
			response.base = RequestRecord.parse(baseJson, true);
		} catch (Exception e) {
			throw new Exception("Attr base error(" + e.getMessage()+")");
		}
		
		// For any other stat, such as 0, u_detail is neither required nor read and uDetail stays
		// null, so callers of getUDetail must check the stat first.
		if("1".equals(response.base.getRStat())){				
			JSONObject detailJson = null;
			try {
				detailJson = json.getJSONObject("u_detail");
			} catch (Exception e) {
				throw new Exception("Attr u_detail not exist!");
			}
			
			try {
				response.uDetail = AdList.parse(detailJson);
			} catch (Exception e) {
				throw new Exception("Attr u_detail error(" + e.getMessage()+")");
			}
		}
		
	
		return response;
	}
	
	public final RequestRecord getBase(){
		return this.base;
	}
	
	public final void setInterTime(String interTime) {
		this.interTime = interTime;
	}
	
	public final AdList getUDetail(){
		return uDetail;
	}
	
	public final String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("NOT");
		sb.append('\n');
		sb.append('\t').append("base=").append(base.toString()).append('\n');
		
		// Mirrors the stat check in parse, so a null uDetail is never dereferenced.
		if("1".equals(base.getRStat())){
			sb.append('\n');
			sb.append('\t').append("u_detail=").append(uDetail.toString());
		}
		
		return sb.toString();
	}
}
