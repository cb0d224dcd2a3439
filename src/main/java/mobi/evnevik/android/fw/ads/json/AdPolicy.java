/*
 * Parses a policy holding three ShowOrder entries under the keys gift, open and exit, and can
 * deep-copy another policy. parse first fetches all three sub-objects, then parses each one,
 * rewrapping every failure into an Exception whose message names the key, such as "Attr open
 * error(...)", so the caller can tell which part broke.
 */
package mobi.evnevik.android.fw.ads.json;

import org.json.JSONObject;

public final class AdPolicy
{
	private ShowOrder gift;
	private ShowOrder open;
	private ShowOrder exit;
	
	public static AdPolicy parse(JSONObject json) throws Exception
	{
		// All three lookups finish before any ShowOrder is built, so a missing exit key is
		// reported even when the contents of gift are malformed.
		JSONObject jsonGift = null;
		try
		{
			jsonGift = json.getJSONObject("gift");
		}
		catch (Exception e)
		{
			throw new Exception("Attr gift not exist!");
		}
		
		JSONObject jsonOpen = null;
		try
		{
			jsonOpen = json.getJSONObject("open");	
		}
		catch (Exception e)
		{
			throw new Exception("Attr open not exist!");
		}
		
		JSONObject jsonExit = null;
		try
		{
			jsonExit = json.getJSONObject("exit");
		}
		catch (Exception e)
		{
			throw new Exception("Attr exit not exist!");
		}
			
		AdPolicy p = new AdPolicy();
		try
		{
			p.gift = ShowOrder.parse(jsonGift);
		}
		catch (Exception e)
		{
			throw new Exception("Attr gift error("+e.getMessage()+")");
		}
		
		try
		{
			p.open = ShowOrder.parse(jsonOpen);
		}
		catch (Exception e)
		{
			throw new Exception("Attr open error("+e.getMessage()+")");
		}
		
		try
		{
			p.exit = ShowOrder.parse(jsonExit);
		}
		catch (Exception e)
		{
			throw new Exception("Attr exit error("+e.getMessage()+")");
		}

		return p;
	}
	
	public final ShowOrder getGift()
	{
		return gift;
	}
	
	public final void copyFrom(final AdPolicy policy)
	{
		// A null source leaves the current orders untouched; otherwise fresh ShowOrder objects are
		// filled, so this policy shares no order arrays with the source.
		if (policy != null)
		{
			gift = new ShowOrder();
			open = new ShowOrder();
			exit = new ShowOrder();
			
			gift.copyFrom(policy.gift);
			open.copyFrom(policy.open);
			exit.copyFrom(policy.exit);
		}
	}
	
	public final ShowOrder getOpen()
	{
		return open;
	}
	
	public final ShowOrder getExit()
	{
		return exit;
	}
	
	public final String toString()
	{
		StringBuffer b = new StringBuffer();
		
		b.append('{').append("gift=").append(gift).append('\n')
		.append("open=").append(open).append('\n')
		.append("exit=").append(exit).append('}');
		
		return b.toString();
	}
}
