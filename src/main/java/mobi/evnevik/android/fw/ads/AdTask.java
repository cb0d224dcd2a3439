package mobi.evnevik.android.fw.ads;

/**
 * A Runnable that also exposes a payload, a tag and a delay.
 */
public interface AdTask extends Runnable
{
	Payload getPayload();
	
	String getTag();
	
	long getDelay();
}
