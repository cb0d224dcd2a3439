package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobi.evnevik.android.fw.not.NotResponse;

public final class AssetLoader {
    
    /**
     * Looks under "re/" in assets first, then for the same name in imsDir on external storage.
     * Gives null for a null context, an empty name, or when neither exists. The caller must close
     * the returned stream.
     */
    public static InputStream openAsset(Context context, String assetName) {
        InputStream is = null;
        if(context != null && !TextUtils.isEmpty(assetName)) {
            is = openAssetStream(context.getAssets(), assetName);
            if(is == null) {
                if(sdFileExists(assetName)) {
                    is = openSdFile(assetName);
                }
            }
        }
        return is;
    }
    
    /**
     * Gives null when the standard data store is missing, unparsable or has no UDetail.
     */
    public static String loadConfigValue(Context context, Language lang) {
        NotResponse nr = AppUtils.loadDataStore(context, true, lang);  // std
        if (nr != null) {
            if (nr.getUDetail() != null) {
                return nr.getUDetail().getVersion();
            }
        }
        return null;
    }
    
    /**
     * Opens the asset under "re/" just to test it, then closes it. A missing asset prints a stack
     * trace and gives false.
     */
    private static boolean assetExists(AssetManager asset, String assetName) {
        boolean result = false;
        if(asset != null && !TextUtils.isEmpty(assetName)) {
            InputStream is = null;
            try {
                is = asset.open("re/" + assetName);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // ignore.
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Always false while external storage isn't mounted.
     */
    private static boolean sdFileExists(String fileName) {
        boolean result = false;
        if(AppUtils.isSdCardMounted() && !TextUtils.isEmpty(fileName)) {
            File file = new File(AppUtils.imsDir, fileName);
            result = file.exists();
        }
        return result;
    }
    
    private static InputStream openAssetStream(AssetManager asset, String assetName) {
        InputStream assetIs = null;
        if(asset != null && !TextUtils.isEmpty(assetName)) {
            try {
                assetIs = asset.open("re/" + assetName);
            } catch (IOException e) {
                // ignore.
            }
        }
        return assetIs;
    }
    
    private static InputStream openSdFile(String fileName) {
        InputStream is = null;
        if(AppUtils.isSdCardMounted() && !TextUtils.isEmpty(fileName)) {
            File file = new File(AppUtils.imsDir, fileName);
            try {
                is = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // ignore.
            }
        }
        return is;
    }

    /**
     * Without a context, only the external storage copy is checked.
     */
    public static boolean assetOrSdExists(Context context, String fileName) {
        boolean result = false;
        if(context != null) {
            result = assetExists(context.getAssets(), fileName);
            if(!result) {
                result = sdFileExists(fileName);
            }
        } else {
            result = sdFileExists(fileName);
        }
        return result;
    }
    
    /**
     * Failures are silent. The source is read from "re/" + assetName.
     */
    public static void copyAssetToFiles(Context context, String assetName) {
        if(context != null) {
            File assetDir = context.getFilesDir();
            if(!assetDir.exists()) {
                assetDir.mkdir();
            }
            // The target keeps the bare name, without the "re/" prefix used for lookup.
            File targetFile = new File(context.getFilesDir(), assetName);
            InputStream is = null;
            FileOutputStream os = null;
            byte[] buffer = new byte[8192];
            int length;
            try {
                is = openAssetStream(context.getAssets(), assetName);
                if(is == null) {
                    return;
                }
                os = new FileOutputStream(targetFile);
                while((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                    os.flush();
                }
            } catch(Exception e) {
                // NO SYSTEM OUTPUT. mute...
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                    if(os != null) {
                        os.close();
                    }
                } catch (IOException e) {
                    // DO NOTHING ABOUT IT.
                }
            }
        }
    }
}
