/*
 * Parses a response whose stat string decides whether a PromptConfig payload exists: when stat is
 * exactly "0" no data key is read and getData returns null; otherwise data must exist and parse,
 * and failures are rewrapped with messages naming the attribute.
 */
package mobi.evnevik.android.fw.ads.json;

import org.json.JSONObject;

public final class ConfigResponse
{
	private String stat;
	private PromptConfig data;
	
	public static ConfigResponse parse(JSONObject json) throws Exception
	{
		ConfigResponse config = new ConfigResponse();
		config.stat = json.getString("stat");
		if (!"0".equals(config.stat))
		{
			JSONObject sub = null;
			try 
			{
				sub = json.getJSONObject("data");
			} 
			catch (Exception e)
			{
				throw new Exception("Attr data not exist!");
			}
			
			try
			{
				config.data = PromptConfig.parse(sub);	
			}
			catch (Exception e)
			{
				throw new Exception("Attr data error("+e.getMessage()+")");
			}
		}
		return config;
	}
	
	public final String getStat()
	{
		return stat;
	}
	
	public final PromptConfig getData()
	{
		return data;
	}
	
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append('{').append("stat=").append(stat).append(',');
		// Mirrors parse: the data part is printed only when stat is not "0".
		if (!"0".equals(stat)) b.append("data=").append(data);
		b.append('}');
		
		return b.toString();
	}
}
