/*
 * Title and message pair, filled in by each language subclass's constructor.
 */
package mobi.evnevik.android.fw.download2;

public abstract class NoticeStrings {

	public String title;

	public String message;

}
