/*
 * Builds an ad entry from one JSON object: parse reads ten string keys, then rejects the item if
 * any value is empty, so every AdItem it returns has all ten fields non-empty. The rest is getters
 * and a toString; size, slogan and intro are read and checked but have no getter and show up only
 * in toString.
 */
package mobi.evnevik.android.fw.ads.json;

import android.text.TextUtils;

import org.json.JSONObject;

public final class AdItem
{
	private String adId;
	private String appName;
	private String size;
	private String slogan;
	private String intro;
	private String pkg;
	private String icon;
	private String img;
	private String url;
	private String openMode;
	
	public static AdItem parse(JSONObject json) throws Exception
	{
		// All ten reads run before any emptiness check, so a missing key fails first with the
		// JSONException from getString, and only a present but empty value reaches the checks
		// below.
		AdItem item = new AdItem();
		
		item.adId = json.getString("adid");
		item.appName = json.getString("appname");
		item.size = json.getString("size");
		item.slogan = json.getString("slogan");
		item.intro = json.getString("intro");
		item.pkg = json.getString("pkg");
		item.icon = json.getString("icon");
		item.img = json.getString("img");
		item.url = json.getString("url");
		item.openMode = json.getString("openmode");
		
		// Checks run in key order and stop at the first empty value; e.g. an object with an empty
		// appname and an empty url throws only "attr appname empty".
		if (TextUtils.isEmpty(item.adId))
		{
			throw new Exception("attr adid empty");
		}
		if (TextUtils.isEmpty(item.appName))
		{
			throw new Exception("attr appname empty");
		}
		if (TextUtils.isEmpty(item.size))
		{
			throw new Exception("attr size empty");
		}
		if (TextUtils.isEmpty(item.slogan))
		{
			throw new Exception("attr slogan empty");
		}
		if (TextUtils.isEmpty(item.intro))
		{
			throw new Exception("attr intro empty");
		}
		if (TextUtils.isEmpty(item.pkg))
		{
			throw new Exception("attr pkg empty");
		}
		if (TextUtils.isEmpty(item.icon))
		{
			throw new Exception("attr icon empty");
		}
		if (TextUtils.isEmpty(item.img))
		{
			throw new Exception("attr img empty");
		}
		if (TextUtils.isEmpty(item.url))
		{
			throw new Exception("attr url empty");
		}
		if (TextUtils.isEmpty(item.openMode))
		{
			throw new Exception("attr openmode empty");
		}
		
		return item;
	}
	
	public final String getAdId()
	{
		return adId;
	}
	
	public final String getAppName()
	{
		return appName;
	}
	
	public final String getPkg()
	{
		return pkg;
	}
	
	public final String getIcon()
	{
		return icon;
	}
	
	public final String getImg()
	{
		return img;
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
		// Values appear in the same order parse reads them, each labelled with its JSON key,
		// comma-separated inside braces.
		StringBuffer b = new StringBuffer();
		b.append('{').append("adid=").append(adId).append(',')
		.append("appname=").append(appName).append(',')
		.append("size=").append(size).append(',')
		.append("slogan=").append(slogan).append(',')
		.append("intro=").append(intro).append(',')
		.append("pkg=").append(pkg).append(',')
		.append("icon=").append(icon).append(',')
		.append("img=").append(img).append(',')
		.append("url=").append(url).append(',')
		.append("openmode=").append(openMode).append('}');
		
		return b.toString();
	}

}
