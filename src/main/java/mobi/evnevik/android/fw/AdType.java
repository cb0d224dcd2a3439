/*
 * Names the three ad kinds: gift, open and exit.
 */
package mobi.evnevik.android.fw;

public enum AdType {
    GIFT,
    OPEN,
    EXIT
}
