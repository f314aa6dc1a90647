/*
 * Static Android helpers, most of them taking a Context: one loading dialog held in a static
 * field, intents for browsing, installing and restarting, storage and version queries, network
 * state, and string values kept in one private preferences file. getUUID builds on getStringForKey
 * and setStringForKey, so the id it generates lasts for as long as that preferences file does.
 * showActivityIndicator always calls hideActivityIndicator first, so at most one dialog is
 * referenced at any time.
 */
package org.cocos2dx.lua;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.UUID;

/**
 * 平台常规接口的实现
 */
public class YileUtil {

	/**
	 * getStringForKey and setStringForKey both open this file in private mode, so a value written
	 * by one is read back by the other, including the stored uuid.
	 */
	private static final String PREFS_NAME = "Cocos2dxPrefsFile";

	/**
	 * Holds only the latest dialog. hideActivityIndicator sets it back to null, so a second hide
	 * finds nothing and does nothing.
	 */
	private static ProgressDialog mProgressDialog = null;

	//显示加载标记，再次显示时替换上一个
	public static void showActivityIndicator(Context ctx, String message) {
		hideActivityIndicator(ctx);
		// The title is null and the dialog is indeterminate and not cancelable, so the back key
		// cannot close it; only hideActivityIndicator does.
		mProgressDialog = ProgressDialog.show(ctx, null, message, true, false);
	}

	//隐藏加载标记
	public static void hideActivityIndicator(Context ctx) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared even when the dialog was already dismissed, so the field never keeps a closed
		// dialog.
		mProgressDialog = null;
	}

	public static void openURL(Context ctx, String url) {
		// If no installed app handles the URI, startActivity throws ActivityNotFoundException, and
		// nothing here catches it.
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	//time 为毫秒
	public static void showToast(Context ctx, String msg, int time) {
		// The millisecond value only chooses between the two fixed toast lengths, and the
		// comparison is strict: 3000 gives LENGTH_LONG, while 2000 gives LENGTH_SHORT.
		Toast.makeText(ctx, msg, time > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static boolean existSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDCardPath() {
		// Does not look at the mount state; existSDCard reports that separately.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static void installApk(Context ctx, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed for startActivity to work when ctx is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	//稍后重新启动，然后结束本进程
	public static void restartApp(Context ctx) {
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent of the same
		// kind, so the alarm carries this launch intent.
		PendingIntent restartIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The alarm is set 500 ms ahead on the wall clock, before the process is killed. The alarm
		// is then the only thing left to relaunch the app, so these two steps must stay in this
		// order.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static String getVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// An unknown own package gives an empty name here and a version code of 0 below,
			// instead of throwing.
			return "";
		}
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}

	//设备唯一标识，第一次使用时生成并保存
	public static String getUUID(Context ctx) {
		// The empty default stands for "never stored". The first call generates a random UUID and
		// commits it, and every later call returns that same string.
		String uuid = getStringForKey(ctx, "uuid", "");
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			setStringForKey(ctx, "uuid", uuid);
		}
		return uuid;
	}

	public static String getSystemName() {
		return "android";
	}

	//0 无网络，1 WIFI，2 其他网络
	public static int getNetState(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, and that case counts
		// as offline.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than Wi-Fi, such as mobile data, gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static String getStringForKey(Context ctx, String key, String defaultValue) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setStringForKey(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes before returning, so the value is already stored when this call ends.
		editor.commit();
	}
}
