/*
 * Static helpers for the update flow: package info lookup, network checks through the active
 * NetworkInfo, paths for resources and libraries, and file copying. Failures in the package lookup
 * and in the copy are logged rather than thrown.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AppHelper {

	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AppHelper", "no package info", e);
			// Callers get null when the package manager does not know this package name.
			return null;
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// No active network (null) counts as disconnected.
		return info != null && info.isConnected();
	}

	/**
	 * 网络类型: 0 无法获取, 1 WIFI, 2 其他
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// 0 means there is no active network; any non-WiFi type, such as mobile, gives 2.
		if(info == null) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * 应用私有的游戏资源目录(其他应用无法写入), SD卡不可用时为"" (APK更新下载到SD卡)
	 */
	public static String getGameResourcePath(String channel) {
		// The returned path is in internal storage, yet it is empty unless external storage is
		// mounted.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "";
		}
		// Needs CoverActivity._instance to be set; channel "baidu" gives <filesDir>/baidu/ with a
		// trailing slash.
		return CoverActivity._instance.getFilesDir().getAbsolutePath() + "/" + channel + "/";
	}

	public static String getSoLibPath(Context context, String name) {
		return context.getFilesDir().getAbsolutePath() + "/" + name;
	}

	public static void copyFile(String from, String to) {
		try {
			// An existing target is overwritten; an IOException is only logged and not passed to
			// the caller.
			Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			Log.e("AppHelper", "copy failed: " + from, e);
		}
	}
}
