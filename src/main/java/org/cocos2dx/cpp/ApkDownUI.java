/*
 * Drives the APK update prompt and download progress on the main thread through two static
 * Handlers. checkApkVersion saves the download URL and posts an optional or forced prompt to
 * mHandler. If the user confirms, an ApkDownLoadManager is started on a new thread and reports to
 * gameUpdateHandler: -1 opens a progress dialog, other codes update its text, and 100 installs the
 * file and ends the process. Both handlers depend on CoverActivity._instance already being set.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.gc.goddess.baidu.R;

public class ApkDownUI {

	/**
	 * This is read only when the user presses confirm, so a second checkApkVersion call before
	 * then replaces the URL that will be downloaded.
	 */
	public static String DowloadURL = "";

	private static ProgressDialog gameProgressDialog = null;

	/**
	 * 下载进度显示主线程
	 */
	static Handler gameUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// -1 must arrive before any progress or completion message, because gameProgressDialog
			// stays null until this case creates it.
			case -1:
				gameProgressDialog = ProgressDialog.show(
						CoverActivity._instance,
						CoverActivity._instance.getResources().getString(
								R.string.download_title), "", true, false);// 显示进度对话框
				break;
			// 100 means "finished" and carries the downloaded File in msg.obj, so a progress value
			// of exactly 100 is never shown as text. The process is killed right after the
			// installer is launched.
			case 100:// 下载完成
				gameProgressDialog.dismiss();
				Thread.currentThread().interrupt();
				ApkDownUI.installAPK((File) msg.obj);
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			// Any other code is treated as a progress number and formatted into download_message.
			// For example, what = 42 shows the message built from 42.
			default:// 下载进度显示
				if (!Thread.currentThread().isInterrupted()) {
					gameProgressDialog
							.setMessage(CoverActivity._instance.getResources()
									.getString(R.string.download_message,
											msg.what));
				}
				break;
			}
		}
	};

	/**
	 * 对话框接口数据传输
	 */
	public static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 55: { // 需要提示更新（非强制）
				String VersionInfo = (String) msg.obj;
				// The confirm button starts the download thread. The cancel button, labelled as
				// the positive button, resumes the startup flow instead.
				new AlertDialog.Builder(CoverActivity._instance)
						.setIcon(R.drawable.icon).setTitle("有新版本可以更新")
						.setMessage(VersionInfo)
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ApkDownLoadManager dl = new ApkDownLoadManager(
												DowloadURL, gameUpdateHandler);
										new Thread(dl).start();
										dialog.dismiss();
									}
								})
						.setPositiveButton("取消", new DialogInterface.OnClickListener() // 这里又是另一个内部类
								{
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Declining the optional update re-checks the resource
										// directory, then reports the APK step as passed so
										// CoverActivity moves on to the resource check.
										CoverActivity._instance.checkExtendPath();
										CoverActivity._instance.stepCallback(CoverActivity.STEP_APK_VERSION);
										dialog.dismiss();
									}
								}).setCancelable(false).show();

			}
				break;
			// The forced prompt offers only the confirm button and cannot be cancelled, so the
			// user cannot continue without downloading.
			case 56: {// 需要提示更新（强制）

				String VersionInfo = (String) msg.obj;
				new AlertDialog.Builder(CoverActivity._instance)
						.setIcon(R.drawable.icon).setTitle("有新版本需要更新")
						.setMessage(VersionInfo)
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ApkDownLoadManager dl = new ApkDownLoadManager(
												DowloadURL, gameUpdateHandler);
										new Thread(dl).start();
										dialog.dismiss();
									}
								}).setCancelable(false).show();

			}
				break;
			// checkApkVersion never posts 57; only another sender can trigger this toast.
			case 57: {// 没有更新
				Toast.makeText(CoverActivity._instance, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
			}
				break;
			}
		}
	};

	/**
	 * 通过 mHandler 弹出更新提示对话框
	 */
	public static boolean checkApkVersion(String URL, String VersionInfo,
			int type) {
		DowloadURL = URL;
		// Type 0 means optional; every other value is treated as forced.
		if (type == 0) { // 本次版本为不强制更新, 需要提示更新
			Message msg = Message.obtain();
			msg.what = 55;
			msg.obj = VersionInfo;
			mHandler.sendMessage(msg);
		} else { // 本次版本为强制更新
			Message msg = Message.obtain();
			msg.what = 56;
			msg.obj = VersionInfo;
			mHandler.sendMessage(msg);
		}

		// This always returns true; the user's choice takes effect through the dialog buttons, not
		// through this value.
		return true;
	}

	/**
	 * 安装APK
	 * 
	 * @param file
	 */
	public static void installAPK(File file) {
		Log.e("OpenFile", file.getName());
		Intent intent = new Intent();
		// The view intent is started from the static activity instance, and the progress handler
		// kills the process right after this call returns.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		CoverActivity._instance.startActivity(intent);
	}
}
