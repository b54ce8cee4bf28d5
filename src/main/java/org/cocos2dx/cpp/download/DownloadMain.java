/*
 * Runs on its own thread and fetches each resource zip whose order is above the recorded version.
 * Each zip is unpacked into the resource path, and the new version is recorded after each one.
 * When all are done it reports STEP_DOWNLOAD_UZIP to the activity on the UI thread. On an
 * IOException it shows a dialog that offers to quit or to run the whole update again.
 */
package org.cocos2dx.cpp.download;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.cpp.CoverActivity;

/**
 * 依次下载比当前版本新的资源包, 解压到资源目录
 */
public class DownloadMain implements Runnable {

	private CoverActivity _activity;
	private String _channel;
	private String _res_path;

	public DownloadMain(CoverActivity activity, String channel, String resPath) {
		_activity = activity;
		_channel = channel;
		_res_path = resPath;
	}

	public void start() {
		// Each call makes a new thread; the retry button calls this, so a retry reruns the loop
		// from the last saved version.
		new Thread(this).start();
	}

	@Override
	public void run() {
		GameVersionFile versionFile = GameVersionFile.getInstance();
		try {
			for(VersionData data : versionFile.getVersionData()) {
				// Entries are taken in list order: with current 10 and orders 11 and 12, it
				// fetches 11 and then 12, and orders at or below 10 are skipped.
				if(data.get_order() > versionFile.getCurrVersion()) {
					// The archive is kept inside the resource path as <order>.zip, e.g. 11.zip,
					// until it is unpacked.
					File zip = new File(_res_path, data.get_order() + ".zip");
					download(data.get_uri(), zip);
					unzip(zip);
					zip.delete();
					// The version is saved only after a successful unpack, so if 12 fails the
					// retry starts at 12 rather than 11.
					versionFile.setCurrVersion(data.get_order());
				}
			}
			// Activity and dialog calls must run on the main thread, hence runOnUiThread from this
			// worker.
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_activity.stepCallback(CoverActivity.STEP_DOWNLOAD_UZIP);
				}
			});
		} catch (IOException e) {
			Log.e("DownloadMain", "update of " + _channel + " failed", e);
			_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showRetry();
				}
			});
		}
	}

	/**
	 * The positive button quits the game; the negative button calls start() again.
	 */
	private void showRetry() {
		Builder dialog = _activity.showCommonDialg("资源更新出错", "下载资源出错， 是否重试?");
		dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				_activity.exitGame();
			}
		});
		dialog.setNegativeButton("重新下载", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				start();
			}
		});
		dialog.show();
	}

	private void unzip(File zip) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for(ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			// Entry names resolve against the resource path, so data/a.txt lands at
			// <resPath>/data/a.txt.
			File file = new File(_res_path, entry.getName());
			if(entry.isDirectory()) {
				file.mkdirs();
			}
			else {
				// Parents are created because a file entry may come without a preceding directory
				// entry.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				in.transferTo(out);
				out.close();
			}
		}
		in.close();
	}

	/**
	 * Copies the whole response body into the file; an HTTP error status surfaces as an
	 * IOException from openStream.
	 */
	private static void download(String uri, File file) throws IOException {
		InputStream in = new URL(uri).openStream();
		OutputStream out = new FileOutputStream(file);
		in.transferTo(out);
		out.close();
		in.close();
	}
}
