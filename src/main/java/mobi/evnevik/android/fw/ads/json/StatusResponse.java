/*
 * Parses a response whose stat string gates an AdPromo payload. For stat "0" no data is read and
 * getData returns null; for any other value a data object must exist and parse, or a JSONException
 * propagates unwrapped.
 */
package mobi.evnevik.android.fw.ads.json;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponse
{
	private String stat;
	private AdPromo data;
	
	private StatusResponse(String stat)
	{
		this.stat = stat;
	}
	
	public static StatusResponse parse(JSONObject json) throws JSONException
	{
		StatusResponse response = new StatusResponse(json.getString("stat"));
		if (!"0".equals(response.stat))
		{
			JSONObject jsonData = json.getJSONObject("data");
			response.data = AdPromo.parse(jsonData);
		}
		return response;
	}
	
	public final String getStat()
	{
		return stat;
	}
	
	public final AdPromo getData()
	{
		return data;
	}
	
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append('{').append("stat=").append(stat).append(',');
		// Unlike ConfigResponse.toString, data is always printed, showing null when stat is "0".
		b.append("data=").append(data);
		b.append('}');
		
		return b.toString();
	}
}
