/*
 * Base for Robolectric tests that run the real screens. makeHome points the home_path setting at a
 * fresh folder before each test, and start builds the launcher activity. The helpers then find
 * rows in whichever listing view is visible, walk long-press and list-dialog menus, press dialog
 * buttons and read toasts. Background work is awaited by polling: waitUntil idles the main looper
 * and checks a condition up to 3000 times, sleeping 10 ms between tries, so results posted from
 * worker threads are delivered. Started activities are read back through shadowOf, and pickerOk
 * runs FilePickerActivity on such an intent and returns its result to the launcher.
 */
package com.seldarex.winrar.rar.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Drives the app the way a user does: the launcher activity on a home folder of the test's own,
 * rows, menus, dialogs and their buttons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected File home;
	protected FileManagerActivity activity;
	protected ActivityController<FileManagerActivity> controller;

	@Before
	public void makeHome() {
		home = new File(Environment.getExternalStorageDirectory(), "home");
		home.mkdirs();
		// commit rather than apply, so the path is stored before start builds the activity that
		// reads it.
		prefs().edit().putString("home_path", home.getAbsolutePath()).commit();
	}

	protected SharedPreferences prefs() {
		// The application's default preferences, the same store SettingsActivity reads.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected File file(String path, String content) throws IOException {
		File f = new File(home, path);
		// Parent folders are made, so a path such as "d/a.txt" works; an existing file is
		// overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	protected File randomFile(String path, int size) throws IOException {
		// Unlike file, this makes no parent folders.
		File f = new File(home, path);
		byte[] data = new byte[size];
		// Seed 1 gives the same bytes on every run, so contents and sizes repeat between runs.
		new Random(1).nextBytes(data);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	protected String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs Debian's 7z in the home folder, to make or look into archives. */
	protected String sevenZip(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("7z");
		for (String a : args) {
			cmd.add(a);
		}
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true).start();
		// Stdin is closed at once, so the process never waits on input.
		p.getOutputStream().close();
		// The whole output is read before waitFor, so a full pipe cannot stall the process; stderr
		// is merged into it.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		// Only the text is returned; callers check it rather than an exit code.
		return out;
	}

	protected FileManagerActivity start() throws Exception {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	protected FileManagerActivity start(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(FileManagerActivity.class, intent);
		// setup takes the activity through create, start, resume and visible, so its fragment is
		// in place when this returns.
		activity = controller.setup().get();
		idle();
		return activity;
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// 3000 tries with a 10 ms sleep each allow roughly 30 seconds before the test fails.
		for (int i = 0; i < 3000; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	protected AdapterView<?> list() {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(R.id.list_file_list);
		// The listing shows as either a list or a grid, and the one that is not visible is passed
		// over.
		return list.getVisibility() == View.VISIBLE ? list : (AdapterView<?>) activity.findViewById(R.id.grid_file_list);
	}

	protected List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			rows.add(((FileInfoEx) list().getAdapter().getItem(i)).fileName);
		}
		return rows;
	}

	/** Waits until the listing shows exactly these rows. */
	protected void waitRows(final String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		try {
			waitUntil("rows " + want, new Callable<Boolean>() {
				public Boolean call() {
					return rows().equals(want);
				}
			});
		} catch (AssertionError e) {
			assertEquals(want, rows());
		}
	}

	protected int row(String name) {
		int pos = rows().indexOf(name);
		// Fails with the current rows when the name is missing.
		assertTrue(name + " not in " + rows(), pos >= 0);
		return pos;
	}

	protected void click(String name) {
		int pos = row(name);
		list().performItemClick(null, pos, pos);
		idle();
	}

	protected void longClick(String name) {
		int pos = row(name);
		// The long-click listener is called directly with the list and position, without a row
		// view.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos);
		idle();
	}

	/** Taps the entry of the newest list dialog whose text starts with the given words. */
	protected void choose(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no list dialog", dialog);
		ListAdapter items = dialog.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
			// Matching by prefix lets a test name an item without its varying tail, e.g. "Compress
			// to" for "Compress to a.zip".
			if (titles.get(i).startsWith(title)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		}
		// The failure lists every title that was offered.
		fail(title + " not offered in " + titles);
	}

	/** Long-presses a row and walks its menus, e.g. "Compress", "Compress to a.zip". */
	protected void rowMenu(String name, String... titles) {
		longClick(name);
		for (String t : titles) {
			choose(t);
		}
	}

	protected boolean optionsMenu(int id) {
		Menu menu = new MenuBuilder(activity);
		// Create and then prepare, so items that prepare hides or shows are in that state before
		// the click.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		idle();
		return handled;
	}

	protected void homeButton() {
		Menu menu = new MenuBuilder(activity);
		// android.R.id.home is not in the options menu, so an item with that id is made to play
		// the action bar's up button.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.add(0, android.R.id.home, 0, "Home"));
		idle();
	}

	protected void back() {
		back(activity);
	}

	protected void back(Activity screen) {
		// Both halves of a press are sent; the activities act on the down event.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The newest showing dialog that holds a view with this id. */
	protected Dialog dialogWith(final int viewId) throws Exception {
		final Dialog[] found = new Dialog[1];
		waitUntil("a dialog with view " + viewId, new Callable<Boolean>() {
			public Boolean call() {
				List<Dialog> shown = ShadowDialog.getShownDialogs();
				// Searched from the newest, so a dialog opened over another is found first.
				for (int i = shown.size() - 1; i >= 0; i--) {
					// isShowing passes over dialogs already dismissed that are still in the shown
					// list.
					if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
						found[0] = shown.get(i);
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	protected void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	protected void press(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	protected String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Presses the positive button of the newest alert, such as "Yes" on a confirmation. */
	protected void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The newest dialog that holds the text view, once the view's text starts with the given text. */
	protected Dialog lineStartsWith(final int id, final String start) throws Exception {
		final Dialog dialog = dialogWith(id);
		waitUntil("a line starting " + start, new Callable<Boolean>() {
			public Boolean call() {
				return text(dialog, id).startsWith(start);
			}
		});
		return dialog;
	}

	/** The progress dialog of an archive job, once its line starts with the given text. */
	protected Dialog progressEndsWith(String start) throws Exception {
		return lineStartsWith(R.id.common_progress_file, start);
	}

	protected void waitToast(final String start) throws Exception {
		waitUntil("a toast starting " + start, new Callable<Boolean>() {
			public Boolean call() {
				// A null text means no toast has appeared yet.
				return toast() != null && toast().startsWith(start);
			}
		});
	}

	protected Intent nextStarted() {
		// Each call takes the next started intent off the queue, so a second call moves on to the
		// one after.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Runs FilePickerActivity on the intent the app started, presses OK and hands back its result. */
	protected void pickerOk(Intent started, String enterFolder, String... checkNames) {
		FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().get();
		AdapterView<?> pickerList = (AdapterView<?>) picker.findViewById(R.id.list_file_list);
		idle();
		// Entering a folder is optional; with null the picker stays in its start folder.
		for (int i = 0; enterFolder != null && i < pickerList.getAdapter().getCount(); i++) {
			if (((FileInfoEx) pickerList.getAdapter().getItem(i)).fileName.equals(enterFolder)) {
				pickerList.performItemClick(null, i, i);
				idle();
				break;
			}
		}
		for (String name : checkNames) {
			for (int i = 0; i < pickerList.getAdapter().getCount(); i++) {
				if (((FileInfoEx) pickerList.getAdapter().getItem(i)).fileName.equals(name)) {
					// A fresh row view is built for each name so that its selection control can be
					// clicked.
					View row = pickerList.getAdapter().getView(i, null, pickerList);
					row.findViewById(R.id.browser_file_selected).performClick();
				}
			}
		}
		picker.findViewById(R.id.dialogButtonOK).performClick();
		// Pressing OK must have finished the picker before its result is forwarded.
		assertTrue(picker.isFinishing());
		// Hands the picker's code and data to the launcher as the result for the intent it
		// started.
		shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}
}
