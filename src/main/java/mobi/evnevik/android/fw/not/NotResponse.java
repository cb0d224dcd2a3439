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
		NotResponse rsp = new NotResponse();

		JSONObject jo = null;
		try{
			jo = new JSONObject(src);
		}catch(Exception e){
			throw new Exception("Whole structure format error!");
		}
		
		JSONObject jb = null;
		try{
			jb = jo.getJSONObject("base");
		}catch(Exception e){
			throw new Exception("Attr base not exist!");
		}
		
		try {
			rsp.base = RequestRecord.parse(jb, true);
		} catch (Exception e) {
			throw new Exception("Attr base error(" + e.getMessage()+")");
		}
		
		if("1".equals(rsp.base.getRStat())){				
			JSONObject ju = null;
			try {
				ju = jo.getJSONObject("u_detail");
			} catch (Exception e) {
				throw new Exception("Attr u_detail not exist!");
			}
			
			try {
				rsp.uDetail = AdList.parse(ju);
			} catch (Exception e) {
				throw new Exception("Attr u_detail error(" + e.getMessage()+")");
			}
		}
		
	
		return rsp;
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
		StringBuffer bu = new StringBuffer();
		bu.append("NOT");
		bu.append('\n');
		bu.append('\t').append("base=").append(base.toString()).append('\n');
		
		if("1".equals(base.getRStat())){
			bu.append('\n');
			bu.append('\t').append("u_detail=").append(uDetail.toString());
		}
		
		return bu.toString();
	}
}
