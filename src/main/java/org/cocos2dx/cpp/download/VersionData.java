/*
 * Holds one entry of the server version list: order number, jump flag, download URI and version
 * name, all read from a JSON object.
 */
package org.cocos2dx.cpp.download;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本文件中的一项: APK的versionCode和资源版本共用order
 */
public class VersionData {

	private int _order;
	private boolean _jump;
	private String _uri;
	private String _version_name;

	/**
	 * Every key is required; a missing or wrongly typed one throws JSONException, which
	 * requestVersions wraps in an IOException.
	 */
	public VersionData(JSONObject json) throws JSONException {
		_order = json.getInt("order");
		_jump = json.getBoolean("jump");
		_uri = json.getString("uri");
		_version_name = json.getString("version_name");
	}

	public int get_order() {
		return _order;
	}

	public boolean is_jump() {
		return _jump;
	}

	public String get_uri() {
		return _uri;
	}

	public String get_version_name() {
		return _version_name;
	}
}
