package com.seldarex.winrar.rar.zip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches FileManagerActivity as the launcher does and prints the listing it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsHomeFolder() throws Exception {
		File home = new File(Environment.getExternalStorageDirectory(), "home");
		new File(home, "Photos").mkdirs();
		new File(home, "b.txt").createNewFile();
		new File(home, "a.txt").createNewFile();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("home_path", home.getAbsolutePath()).commit();

		FileManagerActivity activity = Robolectric.buildActivity(FileManagerActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_file_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 500 && list.getAdapter().getCount() < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((FileInfoEx) adapter.getItem(i)).fileName);
		}
		System.out.println("Listing of " + home + ": " + rows);
		assertEquals(Arrays.asList("|^", "Photos", "a.txt", "b.txt"), rows);
	}
}
