/*
 * Supplies the hit sender used by TaskThread and sends each hit type to the address that
 * TaskThread.resolveUrl picks for it.
 */
package mobi.evnevik.android.fw.not;

import android.content.Context;

import mobi.evnevik.android.fw.ads.AbstractTracker;

final class DefaultUrlProvider extends AbstractTracker {


	DefaultUrlProvider(Context context) {
		super(context);
	}

	@Override
	protected final String resolvePath(String hitType) {
		return TaskThread.resolveUrl(hitType);
	}
}
