package mobi.evnevik.android.fw.ads;

/**
 * A Runnable that also exposes a payload, its hit type and its task id.
 */
public interface AdTask extends Runnable
{
	Payload getPayload();
	
	String getHitType();
	
	long getTaskId();
}
