/*
 * Turns a thread name and a throwable into one text description, used in crash and error reports.
 */
package mobi.evnevik.android.fw.ads;

public interface ExceptionDescriber {
    
    String describeException(String threadName, Throwable throwable);

}
