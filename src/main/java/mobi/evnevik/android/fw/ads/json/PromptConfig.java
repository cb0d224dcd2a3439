/*
 * Holds one prompt ad's id, app name, bar text, slogan, submit and cancel button labels, package,
 * url and open mode, read by ConfigResponse from its data object. parse reads nine string keys and
 * throws JSONException at the first missing one; unlike AdItem it accepts empty values, so callers
 * cannot assume non-empty strings. The rest is getters and a toString that prints each field under
 * its JSON key.
 */
package mobi.evnevik.android.fw.ads.json;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromptConfig
{
	private String adId;
	private String appName;
	private String bar;
	private String slogan;
	private String submitButton;
	private String cancelButton;
	private String pkg;
	private String url;
	private String openMode;
	
	public static PromptConfig parse(JSONObject json) throws JSONException
	{
		PromptConfig p = new PromptConfig();
		p.adId = json.getString("adid");
		p.appName = json.getString("appname");
		p.bar = json.getString("bar");
		p.slogan = json.getString("slogan");
		// The JSON keys submitbtn and cancelbtn map to the longer field names; toString prints
		// them back under the JSON keys.
		p.submitButton = json.getString("submitbtn");
		p.cancelButton = json.getString("cancelbtn");
		p.pkg = json.getString("pkg");
		p.url = json.getString("url");
		p.openMode = json.getString("openmode");
		
		return p;
	}
	
	public final String getAdId()
	{
		return adId;
	}
	
	public final String getAppName()
	{
		return appName;
	}
	
	public final String getBar()
	{
		return bar;
	}
	
	public final String getSlogan()
	{
		return slogan;
	}
	
	public final String getSubmitButton()
	{
		return submitButton;
	}
	
	public final String getCancelButton()
	{
		return cancelButton;
	}
	
	public final String getPkg()
	{
		return pkg;
	}
	
	public final String getUrl()
	{
		return url;
	}
	
	public final String getOpenMode()
	{
		return openMode;
	}
	
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append('{').append("adid=").append(adId).append(',')
		.append("appname=").append(appName).append(',')
		.append("bar=").append(bar).append(',')
		.append("slogan=").append(slogan).append(',')
		.append("submitbtn=").append(submitButton).append(',')
		.append("cancelbtn=").append(cancelButton).append(',')
		.append("pkg=").append(pkg).append(',')
		.append("url=").append(url).append(',')
		.append("openmode=").append(openMode).append('}');
		
		return b.toString();
	}
}
