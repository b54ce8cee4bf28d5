/*
 * Downloads the file at a URL into the external storage root and reports to a Handler. It sends -1
 * at the start, then rising percentages below 100 while reading, then message 100 carrying the
 * saved File.
 */
package org.cocos2dx.cpp;

import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载APK, 通过handler通知: -1 开始, 0-99 进度, 100 完成(obj为文件)
 */
public class ApkDownLoadManager implements Runnable {

	private String _url;
	private Handler _handler;

	public ApkDownLoadManager(String url, Handler handler) {
		_url = url;
		_handler = handler;
	}

	@Override
	public void run() {
		_handler.sendEmptyMessage(-1);
		try {
			URLConnection conn = new URL(_url).openConnection();
			long length = conn.getContentLengthLong();
			// The name is the text after the last '/', so a URL ending in /game.apk saves as
			// game.apk.
			File file = new File(Environment.getExternalStorageDirectory(),
					_url.substring(_url.lastIndexOf('/') + 1));
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int percent = -1;
			for(int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				done += n;
				// With a length of 50000 and 8192 bytes done, p = 819200 / 50000 = 16. An unknown
				// length (-1) keeps p at 0, so only one 0 message is sent.
				int p = length > 0 ? (int) (done * 100 / length) : 0;
				// Only rising values below 100 are sent, so 100 arrives only together with the
				// finished file.
				if(p > percent && p < 100) {
					percent = p;
					_handler.sendEmptyMessage(p);
				}
			}
			out.close();
			in.close();
			_handler.sendMessage(_handler.obtainMessage(100, file));
		} catch (IOException e) {
			// On failure the error is only logged, and no message follows the initial -1.
			Log.e("ApkDownLoadManager", "download failed: " + _url, e);
		}
	}
}
