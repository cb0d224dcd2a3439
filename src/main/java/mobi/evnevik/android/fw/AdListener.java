/*
 * Callbacks for an ad being shown or clicked, registered through SdkManager.setAdListener.
 */
package mobi.evnevik.android.fw;

public interface AdListener {
	public void onAdShown();

	public void onAdClicked();
}
