/*
 * Robolectric tests that drive CoverActivity's startup against a local HTTP server. The server
 * offers a version.json for channel baidu plus any apk or zip bodies put in the files map. Each
 * test sets up the version list and files, then launches the activity. It then checks the dialogs
 * shown, the outcome of button presses, the started intents, and what ends up in the resource
 * directory and version file. Work on background threads is awaited by idling the main looper in a
 * polling loop.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.cpp.download.GameVersionFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoverActivityTest {

	private final Map<String, byte[]> files = new HashMap<>();
	private HttpServer server;
	private String base;
	private File resDir;

	@Before
	public void setUp() throws Exception {
		// Static fields of CoverActivity and the GameVersionFile singleton persist across tests in
		// one JVM, so they are reset before each launch.
		CoverActivity._instance = null;
		CoverActivity._channel = "";
		CoverActivity._version_code = -1;
		CoverActivity.test = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The singleton field is private, so reflection clears it; otherwise one test's recorded
		// version and entry list would carry into the next.
		java.lang.reflect.Field single = GameVersionFile.class.getDeclaredField("_instance");
		single.setAccessible(true);
		single.set(null, null);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// Paths missing from the files map get a 404 with length -1, meaning no body; tests
			// use this to make a download fail.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if(body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		GameVersionFile.ServerURL = base;
		// Matches the resource path expected for channel baidu: the app's files dir plus baidu.
		resDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "baidu");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * item(11, true, "11.zip") yields
	 * {"order":11,"jump":true,"uri":base+"11.zip","version_name":"v11"}.
	 */
	private String item(int order, boolean jump, String file) {
		return "{\"order\":" + order + ",\"jump\":" + jump + ",\"uri\":\"" + base + file + "\",\"version_name\":\"v" + order + "\"}";
	}

	/**
	 * The first argument becomes the apk entry and the rest form the versions array, served at
	 * /baidu/version.json.
	 */
	private void versions(String apk, String... list) {
		files.put("/baidu/version.json", ("{\"apk\":" + apk + ",\"versions\":[" + String.join(",", list) + "]}").getBytes());
	}

	private byte[] zip(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, so the bytes are complete only
		// after the try block.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
		}
		return bytes.toByteArray();
	}

	private CoverActivity launch() {
		// Only onCreate runs; the startup checks are expected to happen there.
		return Robolectric.buildActivity(CoverActivity.class).create().get();
	}

	/**
	 * Titles of every dialog shown so far, in order, so index 1 is the second dialog.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for(Dialog dialog : ShadowDialog.getShownDialogs()) {
			titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
		}
		return titles;
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs the work the click posted to the main looper, including any dialog it shows
		// next.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 200 times with 50 ms sleeps, about 10 seconds. Each pass idles the main looper
	 * so runOnUiThread callbacks from worker threads run. Returns null if nothing was started.
	 */
	private Intent awaitStarted(CoverActivity activity) throws Exception {
		for(int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			if(intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private void setNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null leaves no active network, so AppHelper.isNetworkConnected reports false.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void startsAndEntersGameWhenUpToDate() throws Exception {
		versions(item(10, false, "game.apk"));
		// A library and a version file of 11 are placed under external storage for baidu; the
		// asserts expect neither to be taken up.
		File shared = new File(Environment.getExternalStorageDirectory(), "baidu/" + CoverActivity.SO_FILE_NAME);
		shared.getParentFile().mkdirs();
		Files.write(shared.toPath(), "another app's library".getBytes());
		Files.write(new File(shared.getParentFile(), GameVersionFile.LOCAL_FILE_NAME).toPath(), "11".getBytes());
		CoverActivity activity = launch();
		assertEquals("baidu", CoverActivity._channel);
		assertEquals(10, CoverActivity._version_code);
		assertTrue(resDir.isDirectory());
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof FrameLayout);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("当前游戏为最新版本"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
		// Expects no resource path extra and no library copy in the files dir when no resource
		// update ran.
		assertFalse(intent.hasExtra(CoverActivity.KEY_RESOURCE));
		assertFalse(new File(activity.getFilesDir(), CoverActivity.SO_FILE_NAME).exists());
	}

	@Test
	public void forcedResourceUpdateUnzipsEachNewerVersion() throws Exception {
		// The library bytes are read from java.library.path, so this test needs that file present
		// there.
		byte[] so = Files.readAllBytes(new File(System.getProperty("java.library.path"), CoverActivity.SO_FILE_NAME).toPath());
		files.put("/11.zip", zip("data/a.txt", "eleven".getBytes()));
		files.put("/12.zip", zip(CoverActivity.SO_FILE_NAME, so));
		// Apk order 10 is not newer, while resources 11 and 12 are forced (jump false), so the
		// update dialog has to be accepted.
		versions(item(10, false, "game.apk"), item(11, false, "11.zip"), item(12, false, "12.zip"));
		CoverActivity activity = launch();
		assertEquals("资源更新", titles().get(0));
		click(AlertDialog.BUTTON_POSITIVE);
		Intent intent = awaitStarted(activity);
		// The game is expected to start with the resource path, trailing slash included, as an
		// extra.
		assertEquals(resDir.getPath() + "/", intent.getStringExtra(CoverActivity.KEY_RESOURCE));
		assertEquals("eleven", read(new File(resDir, "data/a.txt")));
		assertFalse(new File(resDir, "11.zip").exists());
		assertTrue(new File(activity.getFilesDir(), CoverActivity.SO_FILE_NAME).exists());
		assertEquals(12, GameVersionFile.getInstance().getCurrVersion());
		// The version is expected both in memory and in version.txt under the resource dir.
		assertEquals("12", read(new File(resDir, GameVersionFile.LOCAL_FILE_NAME)));
	}

	@Test
	public void failedResourceDownloadRetries() throws Exception {
		// 11.zip is not served, so its download gets a 404 and fails.
		versions(item(10, false, "game.apk"), item(11, false, "11.zip"));
		CoverActivity activity = launch();
		click(AlertDialog.BUTTON_POSITIVE);
		// Waits up to about 10 seconds for the worker's error dialog to show as the second dialog.
		for(int i = 0; i < 200 && titles().size() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("资源更新出错", titles().get(1));
		files.put("/11.zip", zip("a.txt", "a".getBytes()));
		// The negative button retries; the zip is now served, so the rerun succeeds and records
		// 11.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(awaitStarted(activity));
		assertEquals(11, GameVersionFile.getInstance().getCurrVersion());
	}

	@Test
	public void optionalResourceUpdateDeclinedEntersGame() throws Exception {
		// Both newer versions are optional (jump true), so a confirmation dialog follows the first
		// one.
		versions(item(10, false, "game.apk"), item(11, true, "11.zip"), item(12, true, "12.zip"));
		CoverActivity activity = launch();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("资源更新确认", titles().get(1));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		// Declining still records 12, so isLastVersion is true for 11 and 12 afterwards.
		assertEquals(12, GameVersionFile.getInstance().getCurrVersion());
	}

	@Test
	public void forcedApkUpdateInstallsDownloadedFile() throws Exception {
		// A forced apk at order 11 with a 50000-byte body to download.
		files.put("/game.apk", new byte[50000]);
		versions(item(11, false, "game.apk"));
		CoverActivity activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("有新版本需要更新", titles().get(0));
		click(AlertDialog.BUTTON_NEGATIVE);
		Intent intent = awaitStarted(activity);
		// Clears any interrupt status left on the test thread.
		Thread.interrupted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// The install intent must point at the downloaded file, checked by its full length.
		assertEquals(50000, new File(intent.getData().getPath()).length());
	}

	@Test
	public void declinedOptionalApkUpdateGoesOn() throws Exception {
		// For an optional apk update the positive button goes on and starts AppActivity.
		versions(item(11, true, "game.apk"));
		CoverActivity activity = launch();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("有新版本可以更新", titles().get(0));
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerApkEmptiesResourceFolder() throws Exception {
		// A stored version of 8 is below apk order 10, which is expected to empty the resource dir
		// and record 10.
		resDir.mkdirs();
		Files.write(new File(resDir, GameVersionFile.LOCAL_FILE_NAME).toPath(), "8".getBytes());
		Files.write(new File(resDir, "old.txt").toPath(), "old".getBytes());
		versions(item(10, false, "game.apk"));
		launch();
		assertFalse(new File(resDir, "old.txt").exists());
		assertEquals("10", read(new File(resDir, GameVersionFile.LOCAL_FILE_NAME)));
	}

	@Test
	public void noExternalStorageShowsSdDialog() throws Exception {
		// With storage unmounted, getGameResourcePath returns an empty string, and the SD dialog
		// is expected.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		versions(item(10, false, "game.apk"));
		launch();
		assertEquals("SD目录问题", titles().get(0));
	}

	@Test
	public void networkRetryGoesOnOnce() throws Exception {
		versions(item(10, false, "game.apk"));
		setNetwork(null);
		CoverActivity activity = launch();
		assertEquals("网络问题", titles().get(0));
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		click(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		// The second null shows the retry started the game exactly once.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void versionRetryAfterUnreachableServerGoesOnOnce() throws Exception {
		versions(item(10, false, "game.apk"));
		// Nothing listens on port 1, so the version fetch fails.
		GameVersionFile.ServerURL = "http://127.0.0.1:1/";
		CoverActivity activity = launch();
		assertEquals("检测版本出错", titles().get(0));
		GameVersionFile.ServerURL = base;
		click(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		// Again, exactly one start follows the retry.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void testModeSkipsResourceUpdate() throws Exception {
		// Test mode is expected to skip the update: no dialogs, and the version stays 10 although
		// 11 is listed.
		CoverActivity.test = true;
		versions(item(10, false, "game.apk"), item(11, false, "11.zip"));
		CoverActivity activity = launch();
		assertTrue(titles().isEmpty());
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(10, GameVersionFile.getInstance().getCurrVersion());
	}
}
