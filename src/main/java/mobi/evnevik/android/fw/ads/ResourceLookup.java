/*
 * Finds a resource id by loading a class whose name is built from the app's package name and type,
 * then reading its static int field called name by reflection.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;

public final class ResourceLookup {

    public static int getResourceId(Context context, String type, String name) {
        int ret = -1;
        // Returns -1 for a null context or an empty type or name, and also for any lookup failure,
        // such as a missing class or field.
        if (context == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(name)) {
            return ret;
        }
        try {
            Class<?> clzz = Class.forName(new StringBuilder().append(context.getPackageName())
                    .append("").append(type).toString());
            Field field = clzz.getField(name);
            ret = field.getInt(clzz);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
