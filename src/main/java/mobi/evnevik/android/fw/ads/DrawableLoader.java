package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

import mobi.evnevik.android.fw.analytics.AdImageUtil;

public final class DrawableLoader {
    
    /**
     * Gives null for a null context or stream. The stream isn't closed here.
     */
    public static Drawable decodeDrawable(Context context, InputStream is) {
        if(context == null) return null;
        if(is == null) return null;
        
        Drawable result = null;
        
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int targetDensity = displayMetrics.densityDpi;

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(is);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            // For example, a 480 dpi screen and a 160 dpi bitmap give 480 * 160 / 240 = 320.
            // Integer division truncates.
            // Scale relative to a 240 dpi baseline.
            bitmapDrawable.setTargetDensity(targetDensity * bitmapDrawable.getBitmap().getDensity() / DisplayMetrics.DENSITY_HIGH);
            result = bitmapDrawable;
        } catch (Exception e) {
            // ignore.
        }
        
        return result;
    }
    
    /**
     * The path is relative to the assets root, without the "re/" prefix AssetLoader adds. A
     * missing asset leads to null.
     */
    public static Drawable loadAssetDrawable(Context context, String imgFile) {
        Drawable icon = null;
        
        if(context != null && !TextUtils.isEmpty(imgFile)) {
            AssetManager assetManager = context.getAssets();
            InputStream is = null;
            
            try {
                is = assetManager.open(imgFile);
            } catch (IOException e) {
                // ignore.
                e.printStackTrace();
            }
            
            icon = decodeDrawable(context, is);
            AdImageUtil.closeQuietly(is);
        }
        
        return icon;
    }
}
