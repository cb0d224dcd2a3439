/*
 * Runs the data store sync end to end. A connectivity broadcast starts the store request, images
 * are fetched into AppUtils.imsDir, the store is copied to AppUtils.dbtDir and announced by an
 * ACTION_DBT_SYNC broadcast carrying its MD5, and not_ads_stat hits report how it went. The other
 * tests cover a failed image, an image cut off midway, the day's state in preferences stopping a
 * second request, a file lock held elsewhere, and restoring the store from another app's
 * announcement. Each test starts from AdTesting.freshProcess.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import host.AdServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.file.Files;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.DataStoreLock;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.analytics.AdImageUtil;
import mobi.evnevik.android.fw.download.FileDownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad data store and its images are synced, kept, announced and restored. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * The store answer is served under enpush20/home, where the store request is expected. The
	 * four image files are always written, even for ads a test does not include.
	 */
	private File serveStore(String... items) throws Exception {
		File served = AdTesting.freshProcess();
		AdTesting.write(served, "enpush20/home", AdTesting.store(items));
		for (String name : new String[] {"g1", "g1-icon", "g2", "g2-icon"}) {
			AdTesting.write(served, "ims/" + name + ".png", AdTesting.png());
		}
		return served;
	}

	private static AdServer.Request awaitStat(String code) {
		return AdTesting.awaitHit("not_ads_stat " + code, r -> r.path.equals("/ennotify20/inform") && code.equals(r.param("code")));
	}

	@Test
	public void storeAndImagesAreSyncedKeptAndAnnounced() throws Exception {
		serveStore(AdTesting.item("g1", "com.example.g1", "2"), AdTesting.item("g2", "com.example.g2", "1"));
		Intent[] announced = new Intent[1];
		// The receiver keeps the announcement for the asserts; the one-element array lets the
		// anonymous class set it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				announced[0] = intent;
			}
		}, new IntentFilter("mobi.evnevik.android.ACTION_DBT_SYNC"));
		// A connectivity change is what starts the sync.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AdServer.Request request = AdTesting.awaitHit("store request", r -> r.path.equals("/enpush20/home"));
		assertEquals("not_ads", request.param("hitType"));
		AdTesting.waitUntil("the announcement", () -> announced[0] != null);

		for (String name : new String[] {"g1", "g1-icon", "g2", "g2-icon"}) {
			assertTrue(name, new File(AppUtils.imsDir, AdImageUtil.getImageName(AdTesting.image(name))).length() > 0);
		}
		File store = app.getFileStreamPath("datastore_e.dbt");
		// The .dbtt file, which the failure test expects to stay behind, is gone after a full
		// sync.
		assertFalse(app.getFileStreamPath("datastore_e.dbtt").exists());
		assertEquals("v7", AppUtils.loadDataStore(app, true, Language.ENGLISH).getUDetail().getVersion());
		// The backup in dbtDir must be byte for byte the same as the store in the files dir.
		assertArrayEquals(Files.readAllBytes(store.toPath()), Files.readAllBytes(new File(AppUtils.dbtDir, "datastore_e.dbt").toPath()));
		// The announced signcode is the MD5 of the stored file, the value another app's receiver
		// compares before restoring.
		assertEquals(AdImageUtil.md5OfFile(store.getPath()), announced[0].getStringExtra("signcode"));
		assertEquals(app.getPackageName(), announced[0].getStringExtra("source"));
		assertEquals("en", announced[0].getStringExtra("_l"));
		// The success stat, code "1", carries the r_id of the store answer, which AdTesting.store
		// sets to rn1.
		assertEquals("rn1", awaitStat("1").param("rid_n"));
		// not_st is expected to be 8 after a full sync; the failure test expects 9.
		assertEquals(8, prefs.getInt("not_st", -1));
	}

	@Test
	public void imagesThatFailAreCountedAndTheStoreIsNotSwapped() throws Exception {
		// Only g1's icon URL is moved to a host that nothing serves; every other image still
		// downloads.
		String unreachable = AdTesting.item("g1", "com.example.g1", "2")
				.replace("files.ad-server.example/ims/g1-icon.png", "unreachable.example/g1-icon.png");
		serveStore(unreachable, AdTesting.item("g2", "com.example.g2", "1"));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The failed image is reported as code "-2" with its URL and a message, and the store as a
		// whole then as code "-3".
		AdServer.Request failed = awaitStat("-2");
		assertEquals("http://unreachable.example/g1-icon.png", failed.param("im_url"));
		assertNotNull(failed.param("msg"));
		awaitStat("-3");
		// Exactly one -2 hit, one for each image that failed.
		assertEquals(1, AdServer.requests().stream().filter(r -> "-2".equals(r.param("code"))).count());
		// The downloaded store is left in .dbtt instead of replacing datastore_e.dbt.
		assertTrue(app.getFileStreamPath("datastore_e.dbtt").exists());
		assertEquals(9, prefs.getInt("not_st", -1));
	}

	@Test
	public void anImageCutOffMidwayIsFetchedAgainNextTime() throws Exception {
		AdTesting.freshProcess();
		// The folder the task writes to, fixed when its class was loaded.
		Field folder = FileDownloadTask.class.getDeclaredField("imageDir");
		folder.setAccessible(true);
		File image = new File((String) folder.get(null), "cut.png");
		// Deleted first, so the length check in the server thread sees only what this run writes.
		image.delete();
		// A loopback server on a free port with a backlog of one, serving a single connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[4096]);
					// The response announces 1000 bytes but sends only ten, then waits up to 5 s
					// (500 times 10 ms) for the task to write some of them.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
					for (int wait = 0; wait < 500 && image.length() == 0; wait++) {
						Thread.sleep(10);
					}
					// A linger time of 0 makes closing the socket reset the connection, cutting
					// off the transfer.
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			FileDownloadTask cut = new FileDownloadTask(app, "http://127.0.0.1:" + server.getLocalPort() + "/cut.png", "cut.png");
			cut.run();
			assertFalse(cut.getSucceeded());
		}
		// Same file name, but a URL that nothing answers. The task is expected to fail, so the
		// ten-byte partial file from the cut download must not count as already fetched.
		FileDownloadTask again = new FileDownloadTask(app, "http://unreachable.example/cut.png", "cut.png");
		again.run();
		assertFalse(again.getSucceeded());
	}

	@Test
	public void theDaysStateKeepsASecondBroadcastFromAskingAgain() throws Exception {
		serveStore(AdTesting.item("g1", "com.example.g1", "2"));
		SdkManager.getInstance().setContext(app);
		String today = Stats.getToday();
		// Today's date with not2_st 6 and not_st 8 marks both of the day's requests as handled, so
		// the broadcast is expected to ask for neither.
		prefs.edit().putString("not2_dt", today).putInt("not2_st", 6).putString("not_dt", today).putInt("not_st", 8).commit();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		SdkManager.getInstance().flush();
		// Matching any request waits only until the flush has reached the server; the 500 ms after
		// it gives a push request time to show up if one were sent.
		AdTesting.awaitHit("the flush", r -> true);
		SystemClock.sleep(500);
		assertTrue(AdServer.requests().stream().noneMatch(r -> r.host.equals("en.push-service.example")));

		// Lowering both states to 4 on the same day is expected to let the next broadcast ask for
		// the push and then the store again.
		prefs.edit().putInt("not2_st", 4).putInt("not_st", 4).commit();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AdTesting.awaitHit("push request", r -> r.path.equals("/pushcku22/home"));
		AdTesting.awaitHit("store request", r -> r.path.equals("/enpush20/home"));
	}

	@Test
	public void aStoreLockedElsewhereIsNotAskedFor() throws Exception {
		serveStore(AdTesting.item("g1", "com.example.g1", "2"));
		// Two acquires in the same process both succeed.
		assertTrue(DataStoreLock.getInstance().acquireFileLock());
		assertTrue(DataStoreLock.getInstance().acquireFileLock());
		DataStoreLock.setNotificationState(app, 4);
		// Locking the .dbtl file through a separate channel stands for a lock held elsewhere, and
		// acquireFileLock is then expected to refuse.
		try (RandomAccessFile file = new RandomAccessFile(new File(AppUtils.dbtDir, "datastore.dbtl"), "rw");
				FileLock held = file.getChannel().lock()) {
			assertFalse(DataStoreLock.getInstance().acquireFileLock());
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			AdTesting.awaitHit("push request", r -> r.path.equals("/pushcku22/home"));
			// While the lock is held, the push request still goes out and not_st is expected to
			// become 2.
			AdTesting.waitUntil("the state", () -> prefs.getInt("not_st", -1) == 2);
		}
		SystemClock.sleep(500);
		// Even after the lock is released and another 500 ms pass, no store request may appear.
		assertTrue(AdServer.requests().stream().noneMatch(r -> r.path.equals("/enpush20/home")));
	}

	@Test
	public void anotherAppsAnnouncementRestoresTheStoreWhenItsMd5Matches() throws Exception {
		AdTesting.freshProcess();
		File backup = new File(AppUtils.dbtDir, "datastore_e.dbt");
		// The backup and the app's own store hold different text, so the file's content shows
		// whether a restore happened.
		AdTesting.write(backup.getParentFile(), backup.getName(), "backed up store");
		AdTesting.write(app.getFilesDir(), "datastore_e.dbt", "own store");
		NOTSyncReceiver.getInstance().register(app);
		Intent announcement = new Intent("mobi.evnevik.android.ACTION_DBT_SYNC").putExtra("source", "com.example.other")
				.putExtra("_l", "en").putExtra("signcode", "0123");
		app.sendBroadcast(announcement);
		// The receiver runs on the main looper; idling it delivers the broadcast before the
		// assert.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("own store", new String(Files.readAllBytes(app.getFileStreamPath("datastore_e.dbt").toPath())));

		// putExtra replaces the signcode on the same intent. With the backup's real MD5 the store
		// is expected to be restored, and the wait ends once the lengths match.
		app.sendBroadcast(announcement.putExtra("signcode", AdImageUtil.md5OfFile(backup.getPath())));
		AdTesting.waitUntil("the restore", () -> app.getFileStreamPath("datastore_e.dbt").length() == backup.length());
		assertEquals("backed up store", new String(Files.readAllBytes(app.getFileStreamPath("datastore_e.dbt").toPath())));
	}
}
