/*
 * Parses an ad list with a version string, a declared count and an array of entries, each parsed
 * by AdItem.parse, so one bad entry fails the whole list. The result is then checked for a
 * non-empty version and for num matching the number of parsed entries.
 */
package mobi.evnevik.android.fw.ads.json;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdList
{
	private String version;
	private int num;
	private List list;
	
	private AdList(String version, int num)
	{
		this.list = new ArrayList();
		this.version = version;
		this.num = num;
	}
	
	public static AdList parse(JSONObject json) throws Exception
	{
		AdList adList = new AdList(json.getString("version"), json.getInt("num"));
		JSONArray jsonList = json.getJSONArray("list");
		// The count check comes after this loop; e.g. num 3 with two array entries parses both
		// items and then throws "attr num != list.size".
		for (int i=0; i<jsonList.length(); i++)
		{
			AdItem item = AdItem.parse(jsonList.getJSONObject(i));
			adList.list.add(item);
		}
		
		if (TextUtils.isEmpty(adList.version))
		{
			throw new Exception("attr version empty");
		}
		
		if (adList.num != adList.list.size())
		{
			throw new Exception("attr num != list.size");
		}

		return adList;
	}
	
	public final String getVersion()
	{
		return version;
	}
	
	public final List getList()
	{
		return list;
	}

	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		
		b.append('{').append("version=").append(version).append(',')
		.append("num=").append(num).append(',');
		
		b.append("list=[");
		for (int i=0; i<list.size(); i++)
		{
			b.append(((AdItem)list.get(i)).toString());
		}
		b.append("]}");
		
		return b.toString();
	}
}
