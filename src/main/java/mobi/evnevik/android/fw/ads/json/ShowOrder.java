/*
 * Holds a show type string and an ordered array of strings, parsed from the sh and order keys. It
 * can deep-copy into an instance made with the public no-arg constructor, as AdPolicy.copyFrom
 * does.
 */
package mobi.evnevik.android.fw.ads.json;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShowOrder
{
	private String showType;
	private String[] order;
	
	public ShowOrder()
	{
		// 为了实现对象深度Copy
	}
	
	private ShowOrder(String showType, String[] order)
	{
		this.showType = showType;
		this.order = order;
	}
	
	public static ShowOrder parse(JSONObject json) throws JSONException
	{
		String sh = json.getString("sh");
		JSONArray jarr = json.getJSONArray("order");
		// The array is sized from the JSON array, so an empty order array gives a zero-length
		// array, not null.
		String[] o = new String[jarr.length()];
		
		for (int i=0; i<o.length; i++)
		{
			o[i] = jarr.getString(i);
		}
		
		return new ShowOrder(sh, o);
	}
	
	public final String getShowType()
	{
		return showType;
	}
	
	public final void copyFrom(final ShowOrder o)
	{
		this.showType = o.showType;
		// A new array is allocated so later writes to the source's array do not show through here;
		// only the String elements are shared.
		this.order = new String[o.order.length];
		
		for (int i=0; i<order.length; i++)
		{
			order[i] = o.order[i];
		}
	}
	
	public final String[] getOrder()
	{
		return order;
	}
	
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append('{').append("sh=").append(showType).append(',')
		.append("order=").append(Arrays.toString(order)).append(',').append('}');
		
		return b.toString();
	}
}
