/*
 * Drives the update flow under Robolectric. It starts MainActivity with update extras, clicks the
 * resulting dialog, and serves downloads from a local HttpServer. /apk sends half the body, then
 * blocks on the release latch so tests can observe a download in progress. /missing answers 404.
 * Background work is awaited by repeatedly idling the main looper, and the presence of
 * notification 100 marks a download in progress.
 */
package com.jalvador.maike.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.TextView;

import com.jalvador.maike.*;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled with seeded random bytes, so each half is exactly 50000 bytes and the stall lands at
	 * exactly 50%.
	 */
	private final byte[] apk = new byte[100000];
	/**
	 * Counted down in tearDown so any handler still blocked can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts hits on both endpoints. This shows whether a retry or a repeated click reached the
	 * server.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(apk);
		// Port 0 binds a free port, which is read back for base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/apk", exchange -> {
			requests.incrementAndGet();
			// Declares the full length so the client can compute percentages.
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk, 0, apk.length / 2);
			exchange.getResponseBody().flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(apk, apk.length / 2, apk.length / 2);
			exchange.close();
		});
		server.createContext("/missing", exchange -> {
			requests.incrementAndGet();
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private AlertDialog launch(String versionCode, String url) {
		Intent intent = new Intent(app, MainActivity.class)
				.putExtra("versionCode", versionCode).putExtra("versionName", "2.0")
				.putExtra("message", "修复问题").putExtra("downloadUrl", url);
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Null when no dialog was shown since the last reset.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
	}

	private String text(int id) {
		// Inflates the notification's RemoteViews to read a text view.
		return ((TextView) notification().contentView.apply(app, null)
				.findViewById(id)).getText().toString();
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart (about 10 seconds), running posted callbacks each
		// time. It fails if the condition never holds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void updateCheckOffersOnlyANewerVersion() {
		AlertDialog dialog = launch("2", base + "/apk");
		assertEquals("发现新版本2.0,是否更新？", shadowOf(dialog).getTitle());
		assertEquals("修复问题", shadowOf(dialog).getMessage());
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(notification());

		ShadowAlertDialog.reset();
		// With versionCode 1 the test expects a toast instead of a dialog.
		assertNull(launch("1", base + "/apk"));
		assertEquals("已经是最新版", ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void downloadsAndHandsTheApkToTheInstaller() throws Exception {
		// Released up front so the body is served without pausing.
		release.countDown();
		click(launch("2", base + "/apk"), AlertDialog.BUTTON_POSITIVE);
		// The notification going away marks the end of the download.
		await(() -> notification() == null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		String path = install.getData().getPath();
		assertTrue(path.endsWith("/com.jalvador.maike/apk/2.0Sales.apk"));
		assertArrayEquals(apk, Files.readAllBytes(Paths.get(path)));
	}

	@Test
	public void failedDownloadInstallsNothingAndCanBeRetried() throws Exception {
		for (int i = 0; i < 2; i++) {
			click(launch("2", base + "/missing"), AlertDialog.BUTTON_POSITIVE);
			await(() -> notification() == null);
		}
		// Both attempts reached the server, so a failure does not block a retry.
		assertEquals(2, requests.get());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void clearingTheNotificationCancelsTheDownload() throws Exception {
		click(launch("2", base + "/apk"), AlertDialog.BUTTON_POSITIVE);
		await(() -> text(R.id.n_text).equals("当前进度:50% "));
		assertEquals("正在下载", text(R.id.n_title));
		// A second confirm while the first download is stalled. The count of 1 below shows it
		// sends no new request.
		click(launch("2", base + "/apk"), AlertDialog.BUTTON_POSITIVE);
		// Firing the delete intent stands for the user clearing the notification.
		notification().deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Unblocks the server so the copy loop reads again and sees the cancel.
		release.countDown();
		await(() -> notification() == null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, requests.get());
	}
}
