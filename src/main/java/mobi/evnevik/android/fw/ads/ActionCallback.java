/*
 * Callback that receives a key/value pair together with its position index.
 */
package mobi.evnevik.android.fw.ads;

public interface ActionCallback {
    
    void onAction(int index, String key, String value);
}
