/*
 * Declares no methods; MyScrollLayout only checks its listener field against null.
 */
package mobi.evnevik.android.util;

public interface PageChangeListener {

}
