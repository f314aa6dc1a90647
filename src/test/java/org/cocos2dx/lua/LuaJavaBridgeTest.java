/*
 * Robolectric tests that call LuaJavaBridge's static entry points as the Lua side would, and check
 * what then happens: lines printed to System.out, log entries under the "HG6kwanSDK" tag, toasts,
 * dialogs, started activities, alarms and saved files. One LoginServer on LoginServer.PORT serves
 * the whole class, so login calls make a real HTTP round trip. Before each test, stdout is
 * redirected into a buffer, a fresh AppActivity is built and written into LuaJavaBridge's private
 * static mContext, and setPlatfromListener(7) registers id 7, which the expected "lua[7] <- ..."
 * lines carry. settle idles the main looper until asynchronous work has had time to report.
 */
package org.cocos2dx.lua;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.qiqu.dzsc.q7gw.R;
import com.sun.net.httpserver.HttpServer;

import loginserver.LoginServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LuaJavaBridgeTest {

	/**
	 * The three %s are subType, roleName and a trailing fragment for optional keys. For example,
	 * format(ROLE, "2", "Hero", ",\"roleVip\":\"0\"") yields subType 2, roleName Hero and a
	 * roleVip key, while "" as the last argument leaves roleVip out.
	 */
	private static final String ROLE = "{\"func\":\"submitExtendData\",\"subType\":\"%s\",\"roleId\":\"s3_1024\",\"roleName\":\"%s\",\"roleLevel\":\"12\","
			+ "\"zoneId\":\"3\",\"zoneName\":\"S3\",\"roleGender\":\"1\",\"roleJob\":\"2\"%s}";
	/**
	 * goodsprice is a JSON number, and the pay tests match it as price=6 in the wdPay log entry.
	 */
	private static final String PAY = "{\"func\":\"pay\",\"goodsname\":\"60\",\"goodsprice\":6,\"goodsnumber\":1}";

	private static HttpServer server;
	/**
	 * JUnit makes a new test instance for each test, so every test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;
	private AppActivity activity;

	@BeforeClass
	public static void startLoginServer() throws Exception {
		server = LoginServer.start(LoginServer.PORT);
	}

	@AfterClass
	public static void stopLoginServer() {
		// A delay of 0 stops the server without waiting for exchanges still open.
		server.stop(0);
	}

	@Before
	public void start() throws Exception {
		out = System.out;
		// Autoflush makes each println land in the buffer at once. The server thread's "POST
		// /playerauth" lines come here too, because System.setOut applies to the whole JVM.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// A new process loads LuaJavaBridge after AppActivity has started; this JVM keeps it loaded.
		Field context = LuaJavaBridge.class.getDeclaredField("mContext");
		context.setAccessible(true);
		// The field is static, so the target object is null. Setting it each time points the
		// bridge at this test's activity rather than one from an earlier test.
		context.set(null, activity);
		// Runs after stdout is redirected, so the onInit line it is expected to print is in
		// printed() when the first test reads it.
		LuaJavaBridge.setPlatfromListener(7);
	}

	@After
	public void restoreOut() {
		System.setOut(out);
	}

	private String printed() {
		return printed.toString(StandardCharsets.UTF_8);
	}

	private static String sdkLog() {
		// Messages are joined with newlines, so the endsWith check in toolBarShownThenHidden sees
		// the last two entries in order.
		return ShadowLog.getLogsForTag("HG6kwanSDK").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	private static void settle(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 s. On timeout it returns quietly and the assertions
		// that follow fail. Each round idles the main looper so that callbacks posted from other
		// threads run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
	}

	private void login(String func) throws Exception {
		LuaJavaBridge.callPlatformFunc(func);
		// Stops on either a pushed onLogin line or any toast, and the toast case covers a login
		// the server refuses.
		settle(() -> printed().contains("onLogin|") || ShadowToast.shownToastCount() > 0);
	}

	@Test
	public void initPushesNineFieldsThenSetsUpSdk() throws Exception {
		// Only setUp has printed at this point; trim drops the trailing newline before splitting
		// at each bar.
		String[] fields = printed().trim().split("\\|");
		assertEquals(9, fields.length);
		assertEquals("lua[7] <- onInit", fields[0]);
		assertEquals("hg6kwan", fields[1]);
		assertEquals("101", fields[2]);
		// getUUID returns the stored id, so this matches whatever id was already saved when init
		// ran.
		assertEquals(YileUtil.getUUID(activity), fields[6]);
		assertEquals("http://127.0.0.1:18080", fields[8]);
		assertTrue(sdkLog().contains("wdInit"));
	}

	@Test
	public void configStringAnswersEachKey() {
		assertEquals(YileUtil.getUUID(activity), LuaJavaBridge.getConfigString("system_code"));
		assertEquals("android", LuaJavaBridge.getConfigString("system_name"));
		assertEquals("hg6kwan", LuaJavaBridge.getConfigString("platform_name"));
		assertEquals("hg6kwan", LuaJavaBridge.getConfigString("platform_tag"));
		assertEquals("101", LuaJavaBridge.getConfigString("platform_id"));
		assertEquals("com.qiqu.dzsc.q7gw", LuaJavaBridge.getConfigString("app_sku"));
		assertEquals("1.0.0", LuaJavaBridge.getConfigString("version"));
		assertEquals("1", LuaJavaBridge.getConfigString("version_code"));
		// Two integers joined by a bar.
		assertTrue(LuaJavaBridge.getConfigString("device_size").matches("\\d+\\|\\d+"));
		assertEquals("", LuaJavaBridge.getConfigString("user_id"));
	}

	@Test
	public void loginSavesServerDataAndPushesKey() throws Exception {
		login("{\"func\":\"login\"}");
		// The SDK signs in its single local account, whose uid is 10001.
		assertEquals("10001", AppActivity.uid);
		// (?s) lets .* cross earlier lines. The output must end with onLogin and 36 hex or dash
		// characters, the length of the server's UUID loginKey.
		assertTrue(printed().matches("(?s).*lua\\[7\\] <- onLogin\\|[0-9a-f-]{36}\\s*"));
		// The server builds the announcement as "Welcome, " plus the accountId it received, so
		// this expects accountId player10001 and that text saved as annc.json in the app's files
		// directory.
		assertEquals("Welcome, player10001", new String(Files.readAllBytes(activity.getFileStreamPath("annc.json").toPath()), StandardCharsets.UTF_8));
		assertTrue(new String(Files.readAllBytes(activity.getFileStreamPath("serverList.json").toPath()), StandardCharsets.UTF_8).startsWith("[{"));
		// "2" is LoginServer.ANNC_VERSION. Once it is saved, a request that sends this version
		// gets anncInfo as null.
		assertEquals("2", YileUtil.getStringForKey(activity, "anncVersion", "0"));
		// The loading dialog shown during login must be closed once login ends.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void testloginSendsAccountWithoutSdk() throws Exception {
		login("{\"func\":\"testlogin\",\"account\":\"tester\"}");
		// This text comes from the server's own echo of the request body, not from the bridge.
		assertTrue(printed().contains("\"accountId\":\"tester\""));
		assertTrue(printed().contains("onLogin|"));
		// testlogin goes straight to the login server, so the SDK never logs a wdLogin.
		assertFalse(sdkLog().contains("wdLogin"));
	}

	/** A build whose platform_id resource is the placeholder 9999, so the id comes from meta-data. */
	public static class PlaceholderIdActivity extends AppActivity {
		/**
		 * Built once and then reused, so every getResources call returns the same wrapper over the
		 * real assets, metrics and configuration.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources given = super.getResources();
				resources = new Resources(given.getAssets(), given.getDisplayMetrics(), given.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only platform_id is replaced; every other string id passes through to
						// the real resources.
						return id == R.string.platform_id ? "9999" : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	@Test
	public void placeholderBuildLogsInWithMetaDataId() throws Exception {
		Bundle metaData = new Bundle();
		metaData.putString("platform_id", "205");
		// The meta-data is put on the installed package info before the second activity is
		// created, so it is in place when that activity starts.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
		// Its onCreate makes AppActivity.instance and Cocos2dxActivity.getContext() return this
		// activity.
		Robolectric.buildActivity(PlaceholderIdActivity.class).setup();
		// Runs init again after the placeholder activity exists; "205" must then show up in both
		// onInit and the request's dist field.
		LuaJavaBridge.setPlatfromListener(7);
		login("{\"func\":\"testlogin\",\"account\":\"tester\"}");
		assertTrue(printed().contains("onInit|hg6kwan|205|"));
		assertTrue(printed().contains("\"dist\":\"205\""));
	}

	@Test
	public void loginRefusedShowsMessageWithoutPush() throws Exception {
		login("{\"func\":\"testlogin\",\"account\":\"\"}");
		// The server's message for an empty accountId (code 1) is expected to appear as a toast.
		assertEquals("accountId is empty", ShadowToast.getTextOfLatestToast());
		assertFalse(printed().contains("onLogin|"));
	}

	@Test
	public void reloginSignsOut() {
		LuaJavaBridge.callPlatformFunc("{\"func\":\"relogin\"}");
		assertTrue(sdkLog().contains("wdLogout"));
	}

	@Test
	public void showExitAsksAndPositiveButtonStays() {
		LuaJavaBridge.callPlatformFunc("{\"func\":\"showExit\"}");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("退出确认", shadowOf(dialog).getTitle());
		assertEquals("一会再玩", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// A click on the positive button closes the dialog and leaves the activity running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void payOrdersThenPaysWithOrderId() throws Exception {
		LuaJavaBridge.callPlatformFunc(String.format(ROLE, "2", "Hero", ",\"roleVip\":\"0\""));
		login("{\"func\":\"login\"}");
		LuaJavaBridge.callPlatformFunc(PAY);
		// wdOrder builds orderID as uid, a dash and gameOrder, so it reads "10001-" followed by
		// digits. The ": unpaid" suffix comes from wdPay's log entry.
		assertTrue(sdkLog().matches("(?s).*wdPay \\{.*price=6,.*orderID=10001-\\d+\\}: unpaid.*"));
	}

	@Test
	public void payStopsWithoutSignInOrOrder() throws Exception {
		LuaJavaBridge.callPlatformFunc(String.format(ROLE, "2", "Hero", ",\"roleVip\":\"0\""));
		// With no uid, pay must stop before wdOrder.
		AppActivity.uid = null;
		LuaJavaBridge.callPlatformFunc(PAY);
		assertFalse(sdkLog().contains("wdOrder"));
		AppActivity.uid = "10001";
		// relogin calls wdLogout, which clears the SDK's signedIn flag. wdOrder then answers code
		// 0, "not signed in", so the order is logged but wdPay never runs.
		LuaJavaBridge.callPlatformFunc("{\"func\":\"relogin\"}");
		LuaJavaBridge.callPlatformFunc(PAY);
		assertTrue(sdkLog().contains("wdOrder"));
		assertFalse(sdkLog().contains("wdPay"));
	}

	@Test
	public void submitExtendDataSendsRole() {
		LuaJavaBridge.callPlatformFunc(String.format(ROLE, "2", "Hero", ",\"roleVip\":\"0\""));
		// userID is empty because this test never logs in, and dataType 2 comes from subType.
		assertTrue(sdkLog().contains("wdSubmitExtraData {dataType=2, userID=, roleID=s3_1024, roleName=Hero"));
	}

	@Test
	public void roleDataOfType5IsKeptAndMissingKeyIgnored() throws Exception {
		login("{\"func\":\"login\"}");
		LuaJavaBridge.callPlatformFunc(String.format(ROLE, "5", "Five", ",\"roleVip\":\"0\""));
		LuaJavaBridge.callPlatformFunc(String.format(ROLE, "2", "Other", ""));
		LuaJavaBridge.callPlatformFunc(PAY);
		// A role of subType 5 is not sent to the SDK, and the role without roleVip is ignored. Pay
		// still uses Five's name, so roleName=Five appears in the order and pay entries.
		assertFalse(sdkLog().contains("wdSubmitExtraData"));
		assertTrue(sdkLog().contains("roleName=Five"));
	}

	@Test
	public void alertShowsToastUnlessKeyMissing() {
		LuaJavaBridge.callPlatformFunc("{\"func\":\"alert\",\"msg\":\"nope\"}");
		// A missing time key means no toast at all.
		assertEquals(0, ShadowToast.shownToastCount());
		LuaJavaBridge.callPlatformFunc("{\"func\":\"alert\",\"msg\":\"hi\",\"time\":2}");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toolBarShownThenHidden() {
		LuaJavaBridge.callPlatformFunc("{\"func\":\"showToolBar\"}");
		LuaJavaBridge.callPlatformFunc("{\"func\":\"hideToolBar\"}");
		assertTrue(sdkLog().endsWith("toolbar shown\ntoolbar hidden"));
	}

	@Test
	public void activityIndicatorShowsReplacesAndHides() {
		LuaJavaBridge.showActivityIndicator("one");
		Dialog first = ShadowDialog.getLatestDialog();
		LuaJavaBridge.showActivityIndicator("正在加载...");
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Showing the second indicator dismisses the first one.
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		assertEquals("正在加载...", shadowOf(second).getMessage());
		LuaJavaBridge.hideActivityIndicator();
		assertFalse(second.isShowing());
	}

	@Test
	public void openURLStartsBrowser() {
		LuaJavaBridge.openURL("http://example.com/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/news", intent.getDataString());
	}

	@Test
	public void showToastLongAbove2000() {
		// 3000 ms is above 2000, so the toast is long; exactly 2000 gives a short one.
		LuaJavaBridge.showToast("Hello there", 3000);
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		LuaJavaBridge.showToast("short", 2000);
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals("short", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sdCardStateAndPath() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(LuaJavaBridge.existSDCard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(LuaJavaBridge.existSDCard());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), LuaJavaBridge.getSDCardPath());
	}

	@Test
	public void installApkStartsInstaller() {
		LuaJavaBridge.installApk("/sdcard/update.apk");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The path becomes a file URI with three slashes.
		assertEquals("file:///sdcard/update.apk", intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void restartAppSchedulesLaunchAndEndsProcess() {
		LuaJavaBridge.restartApp();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// Reads the launch intent out of the alarm's PendingIntent; it must resolve to
		// AppActivity.
		Intent launch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
		// Robolectric records killProcess instead of ending the JVM, so the test keeps running.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void versionFromManifest() {
		assertEquals("1.0.0", LuaJavaBridge.getVersion());
		assertEquals(1, LuaJavaBridge.getVersionCode());
	}

	@Test
	public void netStateByConnection() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected Wi-Fi gives 1, mobile gives 2 and no active network gives 0, matching
		// YileUtil.getNetState.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, LuaJavaBridge.getNetState());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, LuaJavaBridge.getNetState());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, LuaJavaBridge.getNetState());
	}
}
