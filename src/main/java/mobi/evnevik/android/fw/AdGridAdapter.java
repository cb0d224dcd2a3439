/*
 * Keeps SimpleAdapter's binding of map keys to views for AdDialog's grid, but loads images itself:
 * the string bound to an ImageView is treated as an asset name, opened with AssetLoader and
 * decoded with DrawableLoader.
 */
package mobi.evnevik.android.fw;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.InputStream;
import java.util.List;

import mobi.evnevik.android.fw.ads.AssetLoader;
import mobi.evnevik.android.fw.ads.DrawableLoader;

final class AdGridAdapter extends SimpleAdapter {

	public AdGridAdapter(Context context, List data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	@Override
	public void setViewImage(final ImageView v, final String value) {
		// An empty name, or an asset that fails to open, leaves the image view as it was.
		if (!TextUtils.isEmpty(value)) {
			InputStream stream = AssetLoader.openAsset(v.getContext(), value);
			if (stream != null) {
				Drawable drawable = DrawableLoader.decodeDrawable(v.getContext(), stream);
				v.setImageDrawable(drawable);
			}
		}
	}
}
