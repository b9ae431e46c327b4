/*
 * Tests the background update and notice checks that MainActivity starts, plus CompileService's
 * wake lock and the private miletia.cfg file. A stub HTTP server serves the temporary folder, and
 * the http.proxyHost and http.proxyPort properties route plain HTTP requests to it, so the site
 * URLs in config.xml resolve locally. Because fetching runs off the main thread, await()
 * alternates idling the main looper with short sleeps until its condition holds. Each test writes
 * config.xml first, then starts one or more activities and waits for the toast, dialog,
 * notification, install intent or cfg change it expects.
 */
package com.miletia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	static final String SITE = "http://www.update-server.example/download/";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	File download;

	@Before
	public void serve() throws Exception {
		download = tmp.newFolder("download");
		// The proxy port is read back from the address the server actually bound.
		server = UpdateServer.start(0, tmp.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void shutDown() {
		// The proxy properties are JVM-wide, so they are cleared so later tests are not routed to
		// a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	void config(String body) throws Exception {
		// config.xml sits under download/ and is wrapped in a single config element.
		Files.write(new File(download, "config.xml").toPath(), ("<config>" + body + "</config>").getBytes("utf-8"));
	}

	static String notice(int id, String text, int mode, int freq) {
		// Comma-separated fields: id, title, link, text, mode, frequency and a trailing 0. In
		// these tests mode 1 shows a toast, 3 a notification and 4 a dialog; frequency 0 shows
		// once and 2 on every run.
		return "<aditem>" + id + ",消息" + id + ",http://www.appsite.example/" + id + "," + text + "," + mode + "," + freq + ",0</aditem>";
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// This gives up to 500 rounds of 10 ms, about five seconds, before the final assertion
		// fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	static void awaitToast(int shown, String text) throws InterruptedException {
		// Waits for the toast count to grow past the count taken before the action, then checks
		// the newest toast.
		await(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	static void startShowing(String toast) throws InterruptedException {
		int shown = ShadowToast.shownToastCount();
		start();
		awaitToast(shown, toast);
	}

	static AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
		// Compares by identity, so passing null waits for any dialog at all.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static int[] savedConfig() throws Exception {
		File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "miletia.cfg");
		try (DataInputStream in = new DataInputStream(new FileInputStream(cfg))) {
			// The cfg layout read here is two ints, a skipped int, two skipped UTF strings and
			// then the int that the notice tests watch go from 1 to 0.
			int code = in.readInt(), cfgVer = in.readInt();
			in.readInt();
			in.readUTF();
			in.readUTF();
			return new int[] { code, cfgVer, in.readInt() };
		}
	}

	@Test
	public void newerVersionDownloadsApkAndAsksToInstall() throws Exception {
		// External storage must be mounted for the APK to be saved under download/.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] apk = new byte[5000];
		// Bytes cycle through 0 to 255, so a truncated or reordered download fails the array
		// comparison.
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		Files.write(new File(download, "new.apk").toPath(), apk);
		config("<version>111</version><name>111/new.apk</name><url>" + SITE + "new.apk</url>");
		MainActivity a = start();
		AlertDialog ask = awaitDialog(null);
		assertEquals("已经发现软件新的版本,是否更新?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent install = shadowOf(a).getNextStartedActivity();
		File saved = new File(Environment.getExternalStorageDirectory(), "download/new.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// The install intent points at the saved file with the package-archive MIME type.
		assertEquals(Uri.parse("file://" + saved), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void noticesShowOnceEachAsToastNotificationAndDialog() throws Exception {
		// Each start shows the next unseen notice: the first run shows the toast, the second posts
		// notification 100 linking to notice 2, and the third shows the dialog whose positive
		// button opens notice 3's link.
		config("<version>110</version>" + notice(1, "吐司", 1, 0) + notice(2, "通知", 3, 0) + notice(3, "对话", 4, 0));
		startShowing("吐司");

		MainActivity a = start();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).getNotification(100) != null);
		Notification n = shadowOf(nm).getNotification(100);
		assertEquals(Uri.parse("http://www.appsite.example/2"), shadowOf(n.contentIntent).getSavedIntent().getData());

		MainActivity b = start();
		AlertDialog d = awaitDialog(null);
		assertEquals("对话", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Uri.parse("http://www.appsite.example/3"), shadowOf(b).getNextStartedActivity().getData());
	}

	@Test
	public void frequencyTwoShowsOnEveryRun() throws Exception {
		// Frequency 2 makes the same toast appear on both starts.
		config("<version>110</version>" + notice(7, "每次", 1, 2));
		startShowing("每次");
		startShowing("每次");
	}

	@Test
	public void connectivityBroadcastFetchesConfigAgain() throws Exception {
		config("<version>110</version>" + notice(1, "第一", 1, 0));
		startShowing("第一");
		config("<version>110</version>" + notice(1, "第一", 1, 0) + notice(2, "第二", 1, 0));
		int shown = ShadowToast.shownToastCount();
		// A connectivity broadcast fetches the config again, and only the notice not yet shown
		// appears.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitToast(shown, "第二");
	}

	@Test
	public void compileServiceHoldsWakeLockWhileItLives() {
		// create() acquires the wake lock, onBind returns a binder that leads back to the service,
		// and destroy() releases the lock.
		ServiceController<CompileService> c = Robolectric.buildService(CompileService.class).create();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		IBinder binder = c.get().onBind(new Intent());
		assertEquals(c.get(), ((CompileService.MyBinder) binder).getService());
		c.destroy();
		assertTrue(!lock.isHeld());
	}

	@Test
	public void damagedConfigIsRewritten() throws Exception {
		File cfg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "miletia.cfg");
		// A file that is not in the config format is replaced at start with the fixed values
		// checked below.
		Files.write(cfg.toPath(), "not a config file".getBytes("utf-8"));
		start();
		ShadowLooper.idleMainLooper();
		assertArrayEquals(new int[] { 1816, 100, 0 }, savedConfig());
	}

	@Test
	public void noticesTheServerDropsLeaveTheConfig() throws Exception {
		// A frequency-2 notice is remembered, so the watched count is 1; once the server drops it,
		// a later start brings the count back to 0.
		config("<version>110</version>" + notice(5, "旧的", 1, 2));
		startShowing("旧的");
		assertEquals(1, savedConfig()[2]);
		config("<version>110</version>");
		start();
		await(() -> {
			try {
				// Reading may throw while the file is being rewritten, which counts as not done
				// yet.
				return savedConfig()[2] == 0;
			} catch (Exception e) {
				return false;
			}
		});
	}
}
