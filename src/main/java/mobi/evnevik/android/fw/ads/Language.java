/*
 * Language choice for messages; in ActionLauncher only CHINESE changes the text.
 */
package mobi.evnevik.android.fw.ads;

public enum Language {
    
    // 简体中文
    CHINESE,
    
    // 英文
    ENGLISH,

    AUTO;
}
