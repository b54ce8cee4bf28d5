/*
 * Singleton holding two things: the resource version recorded in version.txt under
 * CoverActivity._game_res_path, and the apk and resource entries from the server's version.json.
 * The constructor loads the recorded number, and requestVersions fills the entry list.
 * isLastVersion and isJumpVersion compare the two. setCurrVersion writes each change straight back
 * to the file, so progress survives a restart.
 */
package org.cocos2dx.cpp.download;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.cocos2dx.cpp.CoverActivity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 版本文件: 本地记录当前资源版本, 服务器上的 ServerURL + 渠道 + "/version.json" 列出apk和资源版本
 */
public class GameVersionFile {

	/**
	 * Public and mutable: the fetch URL is this prefix plus the channel plus /version.json, and
	 * tests point it at their own server.
	 */
	public static String ServerURL = "http://127.0.0.1:8080/";
	public static final String LOCAL_FILE_NAME = "version.txt";

	private static GameVersionFile _instance = null;

	private int _curr_version = 0;
	private VersionData _apk_info = null;
	private ArrayList<VersionData> _version_data = new ArrayList<VersionData>();

	/**
	 * Created lazily on the first call. That call must come after CoverActivity._game_res_path is
	 * set, since the constructor reads the file only once.
	 */
	public static GameVersionFile getInstance() {
		if(_instance == null) {
			_instance = new GameVersionFile();
		}
		return _instance;
	}

	private GameVersionFile() {
		try {
			InputStream in = new FileInputStream(CoverActivity._game_res_path + LOCAL_FILE_NAME);
			_curr_version = Integer.parseInt(new String(in.readAllBytes(), "UTF-8").trim());
			in.close();
		} catch (IOException | NumberFormatException e) {
			// A missing, unreadable or non-numeric file means version 0, so every entry with an
			// order above 0 counts as newer.
			_curr_version = 0;
		}
	}

	public int getCurrVersion() {
		return _curr_version;
	}

	public void setCurrVersion(int version) throws IOException {
		_curr_version = version;
		saveGameVersion();
	}

	public void saveGameVersion() throws IOException {
		// Overwrites the file with just the decimal number, e.g. "12", which is the format the
		// constructor parses back.
		FileOutputStream out = new FileOutputStream(CoverActivity._game_res_path + LOCAL_FILE_NAME);
		out.write(String.valueOf(_curr_version).getBytes("UTF-8"));
		out.close();
	}

	/**
	 * 在工作线程里读取服务器上的版本文件, 主线程等待其结果
	 */
	public boolean requestVersions(final String channel) throws IOException {
		// The fetch runs on a separate thread, while the caller blocks in task.get() until the
		// body is read or fails.
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() throws IOException {
				InputStream in = new URL(ServerURL + channel + "/version.json").openStream();
				try {
					return new String(in.readAllBytes(), "UTF-8");
				} finally {
					in.close();
				}
			}
		});
		new Thread(task).start();
		try {
			JSONObject json = new JSONObject(task.get());
			VersionData apk = new VersionData(json.getJSONObject("apk"));
			ArrayList<VersionData> list = new ArrayList<VersionData>();
			JSONArray versions = json.getJSONArray("versions");
			for(int i = 0; i < versions.length(); i++) {
				list.add(new VersionData(versions.getJSONObject(i)));
			}
			// Fields are replaced only after the whole document has parsed, so a bad reply leaves
			// the previous entries in place.
			_apk_info = apk;
			_version_data = list;
		} catch (Exception e) {
			// Network, JSON and interruption errors all come out as one IOException naming the
			// channel.
			throw new IOException("version file of " + channel, e);
		}
		// Every path that does not throw returns true.
		return true;
	}

	public VersionData getApkInfo() {
		return _apk_info;
	}

	public ArrayList<VersionData> getVersionData() {
		return _version_data;
	}

	public boolean isLastVersion() {
		for(VersionData data : _version_data) {
			// True when no entry is newer than the current version, which includes an empty list.
			if(data.get_order() > _curr_version) {
				return false;
			}
		}
		return true;
	}

	public boolean isJumpVersion() {
		for(VersionData data : _version_data) {
			// True when every newer entry has jump set. With current 10, entries 11 and 12 that
			// both jump give true; a 12 without jump gives false; no newer entries also gives
			// true.
			if(data.get_order() > _curr_version && !data.is_jump()) {
				return false;
			}
		}
		return true;
	}
}
