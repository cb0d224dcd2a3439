package host;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Part of the host stand-in: Android's Toast.makeText takes a null text (MainActivity makes its
 * toast so), which Robolectric's ShadowToast does not; a null text becomes an empty one here.
 */
@Implements(Toast.class)
public class ShadowNullTextToast extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		return ShadowToast.makeText(context, text == null ? "" : text, duration);
	}
}
