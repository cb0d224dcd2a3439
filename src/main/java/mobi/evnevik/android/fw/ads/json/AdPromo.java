/*
 * Holds the ad id, title and slogan read from the data object of a StatusResponse. parse throws
 * JSONException if any of the three keys is missing and, unlike AdItem, does no emptiness check.
 */
package mobi.evnevik.android.fw.ads.json;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdPromo
{
	private String adId;
	private String title;
	private String slogan;
	
	public static AdPromo parse(JSONObject json) throws JSONException
	{
		AdPromo ap = new AdPromo();
		
		ap.adId = json.getString("adid");
		ap.title = json.getString("title");
		ap.slogan = json.getString("slogan");
		
		return ap;
	}
	
	public final String getTitle()
	{
		return title;
	}
	
	public final String getSlogan()
	{
		return slogan;
	}
	
	public final String getAdId()
	{
		return adId;
	}
	
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append('{').append("url=").append(adId).append(',')
		.append("title=").append(title).append(',')
		.append("slogan=").append(slogan).append('}');
		
		return b.toString();
	}
}
