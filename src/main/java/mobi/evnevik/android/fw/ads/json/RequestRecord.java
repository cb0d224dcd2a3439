/*
 * Carries the r_id, r_stat and ad_req_dt strings read from JSON. The private no-arg constructor
 * limits creation to parse and the copy constructor.
 */
package mobi.evnevik.android.fw.ads.json;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestRecord
{
	private String rId;
	private String rStat;
	private String adReqDt;
	
	private RequestRecord()
	{
		// private constructor
	}
	
	/**
	 * A null source yields a record whose three fields are all null.
	 */
	public RequestRecord(RequestRecord other)
	{
		if (other != null)
		{
			this.rId = other.rId;
			this.rStat = other.rStat;
			this.adReqDt = other.adReqDt;
		}
	}
	
	public static RequestRecord parse(JSONObject json, boolean withRStat) throws JSONException
	{
		RequestRecord r = new RequestRecord();
		
		r.rId = json.getString("r_id");
		// When withRStat is false the r_stat key is not read and getRStat returns null, so JSON
		// that lacks the key still parses.
		if (withRStat) r.rStat = json.getString("r_stat");
		r.adReqDt = json.getString("ad_req_dt");
		
		return r;
	}
	
	public final String getRId()
	{
		return rId;
	}
	
	public final String getRStat()
	{
		return rStat;
	}
	
	public final String getAdReqDt()
	{
		return adReqDt;
	}
	
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		
		b.append('{').append("r_id=").append(rId).append(',')
		.append("r_stat=").append(rStat).append(',')
		.append("ad_req_dt=").append(adReqDt).append('}');
		
		return b.toString();
	}
}
