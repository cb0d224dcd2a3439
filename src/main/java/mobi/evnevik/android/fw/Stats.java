/*
 * Derives day counts and a per-install day label from the times SdkManager stores. It also keeps
 * the label of the last saved event in the private file lastEventDt, so callers can tell when the
 * label changes. Each label's day starts at the install's time of day rather than at midnight.
 * SdkManager.setContext must have run first, or the stored times read as -1.
 */
package mobi.evnevik.android.fw;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.evnevik.android.fw.analytics.AdImageUtil;

public final class Stats {
	public static int getDaysSinceInstall() {
		long installTime = SdkManager.getInstance().getInstallTime();

		// Counts from 1: an install 36 hours ago is 1 whole day by integer division, so this
		// returns 2, and anything under a day gives 1.
		return 1 + daysBetween(installTime);
	}
	
	private static int daysBetween(final long startTime) {
		return (int) ((System.currentTimeMillis() - startTime) / DateUtils.DAY_IN_MILLIS);
	}

	public static synchronized boolean hasDateChanged(Context context) {
		String lastDate = loadLastEventDate(context);
		String curDate = getToday();
		// Before any saveLastEventDate the stored value is "-1", which never equals a yyyy-MM-dd
		// label, so this returns true.
		return !lastDate.equals(curDate);
	}

	public static int getDaysSinceSessionStart() {
		long sessionStart = SdkManager.getInstance().getSessionStart();

		return 1 + daysBetween(sessionStart);
	}
	
	/**
	 * Gives the offset of time from midnight of its own day in the default time zone; for example,
	 * 15:30 gives 55,800,000.
	 */
	private static long millisSinceMidnight(final long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return time - calendar.getTimeInMillis();
	}
	
	/**
	 * Stores getToday's label with writeUTF for loadLastEventDate to read back; open and write
	 * errors are ignored.
	 */
	public static synchronized void saveLastEventDate(Context context) {
		DataOutputStream stream = null;
		try {
			stream = new DataOutputStream(context.openFileOutput("lastEventDt", Context.MODE_PRIVATE));
			stream.writeUTF(getToday());
			stream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			AdImageUtil.closeQuietly(stream);
		}
	}

	/**
	 * If the current clock time is earlier than the install's, the label comes from 24 hours ago.
	 * With an install at 15:00, a call at 10:00 on the 5th gives the 4th, and from 15:00 on it
	 * gives the 5th.
	 */
	public static String getToday() {
		long currentTime = System.currentTimeMillis();
		long installTime = SdkManager.getInstance().getInstallTime();

		// 计算安装时间在当天的毫秒数
		long millisSinceMidnightForInstall = millisSinceMidnight(installTime);
		// 计算当前时间在当天的毫秒数
		long millisSinceMidnightForNow = millisSinceMidnight(currentTime);

		long time;

		if (millisSinceMidnightForNow < millisSinceMidnightForInstall) {
	          time = currentTime - DateUtils.DAY_IN_MILLIS;
        } else {
	          time = currentTime;
        }

		// Formats in the default time zone, the same zone millisSinceMidnight uses.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(time));
	}
	
	/**
	 * Returns "-1" when the file does not exist yet or cannot be read.
	 */
	private static String loadLastEventDate(Context context) {
        String lastDate = "-1";
        DataInputStream stream = null;
        try {
        	stream = new DataInputStream(context.openFileInput("lastEventDt"));
        	lastDate = stream.readUTF();
        	stream.close();
        } catch (FileNotFoundException e) {
        	// 第一次没有该文件
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	AdImageUtil.closeQuietly(stream);
        }
        
        return lastDate;
	}
}
