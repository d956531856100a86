/*
 * Shows the preference screen and gives the rest of the app static getters over the default shared
 * preferences, each with its own fallback for a key that was never saved. No value is cached, so
 * each call reads the current setting, and a change made on this screen shows up on the next call.
 */
package com.seldarex.winrar.rar.zip;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Shows res/xml/preferences.xml; the static getters read each setting with the default that the
 * preference screen shows.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	public static String getHomePath(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("home_path",
				Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static String getWorkDir(Context context) {
		// The work folder falls back to the home path, which itself falls back to the external
		// storage root, so an unset work_dir follows any change of home_path.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("work_dir", getHomePath(context));
	}

	public static boolean isAutoCloseDialogs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_close_dialogs", false);
	}

	public static boolean isLoadThumbnail(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("load_thumbnail", false);
	}

	public static boolean isUseFastScroll(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_fast_scroll", false);
	}

	public static boolean isUsingListAdapter(Context context) {
		// Unlike the other switches, this one is on until the user turns it off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_list_view", true);
	}

	public static boolean isShowHiddenFiles(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_hidden_files", false);
	}

	public static String getDefaultCompressLevel(Context context) {
		// The level is stored and returned as a string, "-mx5" when unset.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("default_compress_level", "-mx5");
	}
}
