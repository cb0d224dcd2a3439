/*
 * Tracks a notification state using a preference entry, a timestamp file and an exclusive file
 * lock, all under AppUtils.dbtDir. acquireFileLock takes a lock on datastore.dbtl through the
 * singleton. setNotificationState stores the state and today's date in shared preferences, and for
 * states 4, 5, 6, 8, 9 and 10 it releases that lock and closes its stream. States 5, 6, 8 and 9
 * also write the current time to datastore.dbtf. wasSeenToday reads that time back and checks
 * whether it falls after today's local midnight.
 */
package mobi.evnevik.android.fw.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Calendar;

import mobi.evnevik.android.fw.Stats;

public final class DataStoreLock {
    
    /**
     * Created on the first getInstance call. The lock and stream live on this single instance, so
     * the release in setNotificationState reaches the lock that acquireFileLock took.
     */
    private static DataStoreLock instance;
    
    /**
     * Non-null only while this process holds the lock file.
     */
    private FileLock lock;
    
    /**
     * The stream whose channel owns the lock. Closing the stream also closes the channel, so it is
     * closed only after the lock has been released.
     */
    private FileOutputStream lockStream;
    
    private DataStoreLock() {
    }
    
    public static DataStoreLock getInstance() {
        
        if (instance == null) {
            instance = new DataStoreLock();
        }
        return instance;
    }
    
    public static boolean readNotificationFlag(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("", false);
    }
    
    /**
     * Synchronized on the class, so two state changes cannot interleave their lock release and
     * commit.
     */
    public static synchronized boolean setNotificationState(Context context, int state) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("not_st", state);
        editor.putString("not_dt", Stats.getToday());
        Logger.logInfo("CURR NOTSTATE: " + state);
        // States 4 and 10 only release the lock. States 5, 6, 8 and 9 first stamp the time file
        // and then release it. Any other state just commits the preferences and leaves the lock
        // held.
        switch (state) {
            case 4:
            case 10:
                break;
            case 5:
            case 6:
            case 8:
            case 9:
                RandomAccessFile out = null;
                try {
                    
                    File file = new File(AppUtils.dbtDir, "datastore.dbtf");
                    out = new RandomAccessFile(file, "");
                    // Writes the millisecond time as the file's first 8 bytes, which wasSeenToday
                    // reads back with readLong.
                    out.writeLong(System.currentTimeMillis());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                return editor.commit();
        }
        
        DataStoreLock instance = DataStoreLock.getInstance();
        if (instance.lock != null) {
            try {
                instance.lock.release();
                Logger.logInfo("Release FILELOCK");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when release throws, so the next acquire starts without a stale lock.
            instance.lock = null;
        }
        instance.closeLockStream();
        // Returns the commit result; a failed file write or lock release does not change it.
        return editor.commit();
    }
    
    /**
     * True only when the stored time is strictly after 00:00:00.000 today in the default time
     * zone. A missing or short file, or any read error, gives false. For example, a stamp at 08:15
     * today gives true, and one at 23:50 yesterday gives false.
     */
    public static boolean wasSeenToday() {
        boolean seenToday = false;
        RandomAccessFile in = null;
        try {
            File file = new File(AppUtils.dbtDir, "datastore.dbtf");
            in = new RandomAccessFile(file, "");
            long lastModified = in.readLong();
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            if (lastModified > c.getTimeInMillis()) {
                seenToday = true;
            }
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e2) {
                }
            }
        }
        return seenToday;
    }
    
    private void closeLockStream() {
        if (lockStream != null) {
            try {
                lockStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            lockStream = null;
        }
    }
    
    public final boolean acquireFileLock() {
        //Compute all failures as a failure to acquire the lock
        boolean gotFileLock = false;
        
        try {
            File lockFile = new File(AppUtils.dbtDir, "datastore.dbtl");
            File dir = lockFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (!lockFile.exists()) {
                lockFile.createNewFile();
            }
            
            // Any earlier stream is closed before a new one replaces it, so repeated calls do not
            // leak streams.
            closeLockStream();
            // FileOutputStream truncates the lock file; only the lock on its channel matters, not
            // its contents.
            lockStream = new FileOutputStream(lockFile);
            
            // tryLock returns null instead of blocking when another process holds the lock. An
            // overlapping lock already held in this JVM throws instead, and the catch below turns
            // that into false.
            lock = lockStream.getChannel().tryLock();
            
            if (lock != null) {
                gotFileLock = true;
                Logger.logInfo("Get FILELOCK succeeds ：" + lock.toString() + lockFile.getName());
            } else {
                Logger.logInfo("Get FILELOCK fails ：" + lockFile.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return gotFileLock;
    }
}
