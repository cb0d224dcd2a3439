/*
 * Holds SDK state for the process: the application context, an install time, a session start and a
 * client id, all filled in once by the first setContext call. The other public methods either
 * forward to CkuManager or TCUManager or return the stored values. The install time and client id
 * persist in the app's private files appInstallDt and tcClientId and are created when missing.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;

import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.analytics.TCUManager;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Logger;

/**
 * Process-wide singleton. setContext must be called first, or every other method only logs an
 * error.
 */
public final class SdkManager {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static SdkManager instance;
	private Context context;
	/**
	 * Stays -1 until setContext runs, and stays -1 if the install time could not be saved.
	 */
	private long installTime = -1;
	private long sessionStart = -1;
	/**
	 * A hex string read from or written to tcClientId, or "-1" when loading or creating it threw.
	 */
	private String clientId;

	private SdkManager() {}
	
	public static SdkManager getInstance() {
		if (instance == null) {
			instance = new SdkManager();
		}
		
		return instance;
	}

	/**
	 * Writes t as an 8-byte long that loadInstallTime reads back with readLong; returns false
	 * after logging any open or write failure.
	 */
	private boolean saveInstallTime(final long t) {
		boolean success = false;
		DataOutputStream stream = null;
		try {
			stream = new DataOutputStream(context.openFileOutput("appInstallDt", Context.MODE_PRIVATE));
			stream.writeLong(t);
			stream.close();
			
			success = true;
		} catch (FileNotFoundException e) {
			Logger.logError("Error creating clientId file.");
		} catch (IOException e) {
			Logger.logError("Error writing to clientId file.");
		} finally {
			AdImageUtil.closeQuietly(stream);
		}
		
		return success;
	}

    /**
     * Writes the id's bytes in the platform default charset, replacing any earlier file content.
     */
    private boolean saveClientId(final String s) {
    	boolean o = false;
    	FileOutputStream stream = null;
        
    	try {
             stream = context.openFileOutput("tcClientId", Context.MODE_PRIVATE);
             stream.write(s.getBytes());
             stream.close();
             
             o = true;    
        } catch (FileNotFoundException e) {
        	Logger.logError("Error creating clientId file.");
        } catch (IOException e) {
        	Logger.logError("Error writing to clientId file.");
        } finally {
        	AdImageUtil.closeQuietly(stream);
        }
        
        return o;
    }

	/**
	 * Reads at most 128 bytes; if more remain, it logs the file as corrupted but still uses those
	 * first bytes. A missing file, an empty file or a read error leaves the id null, which
	 * triggers a new one.
	 */
	private String loadOrCreateClientId() {
        String clientId = null;
        FileInputStream stream = null;
        
        // 从文件上读取
        try {
        	stream = context.openFileInput("tcClientId");
        	byte[] buf = new byte[32857];
        	int n = stream.read(buf, 0, 128);
        	if (stream.available() > 0) {
        		Logger.logError("clientId file seems corrupted");
        		stream.close();
        	}
        	if (n <= 0) {
        		Logger.logError("clientId file seems empty");
        		stream.close();
        	} else {
        		clientId = new String(buf, 0, n);
        		stream.close();
        	}
        } catch (FileNotFoundException e) {
        	// 第一次没有该文件
        } catch (IOException e) {
        	Logger.logError("Error reading clientId file");
        } catch (NumberFormatException e) {
        	Logger.logError("cliendId file doesn't have long value");
        } finally {
        	AdImageUtil.closeQuietly(stream);
        }
        
        if (clientId == null) {
        	// New ids are random hex strings. saveClientId's result is ignored, so an unsaved id
        	// lasts only for this process and is replaced by a fresh one on the next start.
        	clientId = Long.toHexString((new SecureRandom().nextLong() & ~0L) % Long.MAX_VALUE + 1L);
        	saveClientId(clientId);
        }

        return clientId;
	}

	/**
	 * Returns the stored install time, or on first run stores and returns the current time. If
	 * storing fails it returns -1, and a later process start tries again with a later time.
	 */
	private long loadInstallTime() {
		long t = -1;
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(context.openFileInput("appInstallDt"));
			t = stream.readLong();
			stream.close();
		} catch (FileNotFoundException e) {
        	// 第一次没有该文件
        } catch (IOException e) {
        	Logger.logError("Error reading clientId file");
        } finally {
        	AdImageUtil.closeQuietly(stream);
        }

		if (t == -1) {
			t = System.currentTimeMillis();
			if (!saveInstallTime(t)) {
				t = -1;
			}
		}
		
		return t;
	}

	/**
	 * Both ad methods only ask CkuManager to load ads for the given activity; the stored
	 * application context is checked here but not passed on.
	 */
	public synchronized void showAd(Activity context) {
		if (this.context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
		} else {
			CkuManager.getInstance().loadCku(context);
		}
	}

	public synchronized void showAdWithPlacement(Activity host, String placementId) {
		if (this.context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
		} else {
			CkuManager.getInstance().loadCkuWithId(host, placementId);
		}
	}

	/**
	 * Only the first non-null context takes effect, and only its application context is kept.
	 * TCUManager and CkuManager receive that context before the install time and client id are
	 * loaded; later calls do nothing.
	 */
	public synchronized void setContext(Context context) {
		if (context == null) {
			Logger.logError("Context cannot be null");
		} else {
			if (this.context == null) {
				this.context = context.getApplicationContext();

				TCUManager.getInstance().setContext(this.context);
				CkuManager.getInstance().init(this.context);

				this.installTime = loadInstallTime();
				// Session start comes from AppUtils, not from the appInstallDt file behind
				// installTime.
				this.sessionStart = AppUtils.getFirstInstallTime();
				try {
					this.clientId = loadOrCreateClientId();
				} catch (Throwable e) {
					this.clientId = "-1";
				}
			}
		}
	}

	public synchronized void reportRequest(Map extra) {
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
		} else {
			// Sends the stat and then calls dispatch right after it.
			TCUManager.getInstance().sendNot2AdsStat(extra);
			TCUManager.getInstance().dispatch();
		}
	}

	public void setAdListener(final AdListener listener) {
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
		} else { 
			CkuManager.getInstance().setListener(listener);
		}
	}

	public long getInstallTime() {
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
			return -1;
		}
		
		return installTime;
	}

	public long getSessionStart() {
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
			return -1;
		}
		
		return sessionStart;
	}

	/**
	 * 获取clientId
	 *
	 * @return  如果返回-1，表示没有成功生成该id
	 */
	public String getClientId() {
		// Returns "" before setContext, unlike the -1 that the long getters return.
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
			return "";
		}
		
		return clientId;
	}
	
	public synchronized void flush() {
		if (context == null) {
			Logger.logError("You should call setContext(Context) after getInstance()");
		} else {
			// Calls sendEvent and then dispatch on TCUManager, in that order.
			TCUManager.getInstance().sendEvent();
			TCUManager.getInstance().dispatch();
		}
	}
}
