package mobi.evnevik.android.fw.ads;

/**
 * Type tag for what an AdTask returns from getPayload; it declares no methods.
 */
public interface Payload
{
	// marker, with no data
}
