/*
 * Static helpers with no shared state. getImageName and md5OfFile hash to the same lowercase hex
 * form through toHex, so an image URL maps to one stable file name. The stream helpers read
 * streams to the end but never close them; closeQuietly is the separate step for that. The
 * remaining methods cover Base64, locale and network strings, package lookup and the client id
 * held by the SdkManager singleton.
 */
package mobi.evnevik.android.fw.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import mobi.evnevik.android.fw.SdkManager;
import mobi.evnevik.android.fw.ads.AppUtils;

/**
 * Helpers shared by the ad, download and analytics code.
 */
public final class AdImageUtil {

    private AdImageUtil() {}

    /**
     * The local file name of an ad image: the MD5 of its URL, in lowercase hex. FileDownloadTask
     * saves the image under it in imsDir and AssetLoader finds it there by it.
     */
    public static String getImageName(String url) {
        if (url == null) {
            return null;
        }
        try {
            // MD5 gives 16 bytes, so the name is always 32 hex characters. The same URL always
            // gives the same name, so a second download of one URL lands on the same file. Any
            // failure, including the checked encoding exception from getBytes, yields null instead
            // of throwing.
            return toHex(MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The MD5 of a file's bytes, in lowercase hex, or null when it can't be read.
     */
    public static String md5OfFile(String path) {
        // Starts as null so the finally block can run even when the FileInputStream constructor
        // throws; closeQuietly skips a null stream.
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // Hashes in 8 KB chunks, so a large file is never held in memory at once; only the
            // first n bytes of each read are fed in.
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255, e.g. (byte) -1 becomes 255 and prints
            // "ff". %02x pads small values, so 10 prints "0a" and each byte always takes two
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Task ids travel as strings; a missing or malformed one gives -1.
     */
    public static long parseLong(String value) {
        try {
            // Long.parseLong also throws NumberFormatException for null, so a null id gives -1 as
            // well.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * A package counts as installed exactly when AppUtils.getPackageInfo finds it, i.e. returns
     * non-null.
     */
    public static boolean isPackageInstalled(Context context, String pkg) {
        return AppUtils.getPackageInfo(context, pkg) != null;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until end of stream; the caller keeps ownership and must close the stream.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String readStream(InputStream in) throws IOException {
        // A null stream gives an empty string, not an exception; the bytes are decoded as UTF-8.
        return in == null ? "" : new String(readAll(in), "UTF-8");
    }

    public static void closeQuietly(Closeable in) {
        if (in != null) {
            try {
                // Meant for finally blocks: a failing close is swallowed, so it cannot replace the
                // caller's result or exception.
                in.close();
            } catch (IOException e) {
                // ignore.
            }
        }
    }

    /**
     * The ad data store's file format: the server's answer in Base64.
     */
    public static String encode(byte[] data) {
        // NO_WRAP puts the whole encoding on one line with no newline characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        // Reverses encode for bytes read back from the store file; Android's decoder throws
        // IllegalArgumentException on badly padded input.
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * The client id that SdkManager loaded from (or wrote to) its "tcClientId" file; "" before the
     * SDK has a context.
     */
    public static String readClientId(Context context) {
        return SdkManager.getInstance().getClientId();
    }

    /**
     * A locale as the user agent names it, e.g. "en-us", or "en" without a country.
     */
    public static String getLocaleString(Locale locale) {
        StringBuilder sb = new StringBuilder(locale.getLanguage().toLowerCase(Locale.US));
        // An empty country leaves the language alone, e.g. "en".
        if (locale.getCountry().length() > 0) {
            sb.append('-').append(locale.getCountry().toLowerCase(Locale.US));
        }
        return sb.toString();
    }

    /**
     * The active network's type: "wifi", "mobile", "other", or "none".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network are treated alike and both give
        // "none".
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        if (ni == null) {
            return "none";
        }
        switch (ni.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            // Any other connection type, such as Ethernet, reports "other".
            default:
                return "other";
        }
    }
}
