package com.drabevia.android.rclibrary;

import android.content.Context;
import android.content.SharedPreferences;

import com.drabevia.android.rclibrary.util.Constants;

/**
 * The library's own preferences file (Constants.secure_Prefs), where AppProperties keeps the user's
 * password. Every call goes to that file's SharedPreferences.
 */
public class LibrarySharedPreferences {

	private SharedPreferences prefs;

	public LibrarySharedPreferences(Context context) {
		// MODE_PRIVATE makes the file readable only by this app, and the same name always opens
		// the same file.
		prefs = context.getSharedPreferences(Constants.secure_Prefs, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	/**
	 * Changes made through the returned editor take effect only after its apply() or commit().
	 */
	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}
}
