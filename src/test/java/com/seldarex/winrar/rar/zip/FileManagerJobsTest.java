/*
 * Each file-manager job runs through FileManagerActivity started by the launcher intent, using the
 * shared helpers to lay out files in home, click rows and menus, and answer dialogs. The tests
 * check what shows (rows, toasts, dialog text and started intents) and then the disk, so the
 * screen and the file system must agree. Bookmarks, search and settings are built with Robolectric
 * from the intent the file manager started, and the intent they finish with is handed back through
 * receiveResult, as the framework would do. The nested provider serves a single file for the
 * downloads content URI case.
 */
package com.seldarex.winrar.rar.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.seldarex.winrar.rar.zip.adapter.FileManagerAdapter;
import com.seldarex.winrar.rar.zip.bookmark.BookmarksActivity;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The file-manager jobs F1 to F16, each from FileManagerActivity as the launcher starts it.
 */
public class FileManagerJobsTest extends AppTestCase {

	/**
	 * The current list or grid view holds a FileManagerAdapter, and the selection tests read their
	 * counts from it.
	 */
	private FileManagerAdapter adapter() {
		return (FileManagerAdapter) list().getAdapter();
	}

	@Test
	public void f1BrowseBackHomeAndRefresh() throws Exception {
		// A three-level tree leaves room to go down, go up through the parent row, and jump home.
		file("a/b/c.txt", "c");
		start();
		waitRows("|^", "a");
		click("a");
		waitRows("|^", "b");
		click("b");
		waitRows("|^", "c.txt");
		click("|^");
		waitRows("|^", "b");
		click("b");
		waitRows("|^", "c.txt");
		homeButton();
		waitRows("|^", "a");
		// A file made after start stays out of the listing until the refresh item reloads the
		// folder.
		file("new.txt", "n");
		optionsMenu(R.id.menu_refresh);
		waitRows("|^", "a", "new.txt");
		click("a");
		waitRows("|^", "b");
		// Back from a subfolder returns to its parent.
		back();
		waitRows("|^", "a", "new.txt");
		// At home the first Back only warns, and the second one finishes the activity.
		back();
		assertEquals("Press BACK again to exit.", toast());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void f2GridHiddenFilesFastScrollAndThumbnails() throws Exception {
		// With show_hidden_files off, .hidden must not appear.
		file(".hidden", "h");
		file("shown.txt", "s");
		// use_list_view false selects the grid view.
		prefs().edit().putBoolean("use_list_view", false).putBoolean("use_fast_scroll", true).commit();
		start();
		waitRows("|^", "shown.txt");
		assertEquals(View.GONE, activity.findViewById(R.id.list_file_list).getVisibility());
		assertTrue(list() == activity.findViewById(R.id.grid_file_list));
		// The fast-scroll state is read from the framework's own field by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(list(), "mFastScrollEnabled"));

		// The second set of preferences flips every option, and each one is checked on a fresh
		// activity below.
		prefs().edit().putBoolean("use_list_view", true).putBoolean("show_hidden_files", true)
				.putBoolean("load_thumbnail", true).putBoolean("use_fast_scroll", false).commit();
		File image = new File(home, "photo.png");
		// A real PNG is written so that a thumbnail can be decoded from it.
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
				new FileOutputStream(image));
		// A new activity is built so that it reads the changed preferences when it is created.
		activity = Robolectric.buildActivity(FileManagerActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		waitRows("|^", ".hidden", "photo.png", "shown.txt");
		assertTrue(list() == activity.findViewById(R.id.list_file_list));
		assertFalse((Boolean) ReflectionHelpers.getField(list(), "mFastScrollEnabled"));
		// The row view is built by hand from the adapter to reach its icon.
		final ImageView icon = (ImageView) list().getAdapter().getView(row("photo.png"), null, list())
				.findViewById(R.id.file_picker_image);
		// The test polls until the icon holds a bitmap whose Robolectric description names
		// photo.png, the file it was decoded from.
		waitUntil("the thumbnail", new Callable<Boolean>() {
			public Boolean call() {
				return icon.getDrawable() instanceof BitmapDrawable && shadowOf(((BitmapDrawable) icon.getDrawable())
						.getBitmap()).getDescription().contains("photo.png");
			}
		});
	}

	@Test
	public void f3FilterBox() throws Exception {
		file("Alpha.txt", "a");
		file("beta.txt", "b");
		start();
		waitRows("|^", "Alpha.txt", "beta.txt");
		EditText filter = (EditText) activity.findViewById(R.id.search_text);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_box).getVisibility());
		// The filter ignores case, so aLP keeps Alpha.txt.
		filter.setText("aLP");
		waitRows("|^", "Alpha.txt");
		// The clear button shows only while the box holds text.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_clear).getVisibility());
		activity.findViewById(R.id.search_clear).performClick();
		waitRows("|^", "Alpha.txt", "beta.txt");
		assertEquals(View.GONE, activity.findViewById(R.id.search_clear).getVisibility());
		filter.setText("BET");
		waitRows("|^", "beta.txt");
		// Hiding the box also drops the filter, so both rows return.
		activity.findViewById(R.id.hide_search_box).performClick();
		waitRows("|^", "Alpha.txt", "beta.txt");
		assertEquals(View.GONE, activity.findViewById(R.id.search_box).getVisibility());
	}

	@Test
	public void f4SelectionModesAndMenuForAllSelected() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		file("c.txt", "c");
		start();
		waitRows("|^", "a.txt", "b.txt", "c.txt");
		optionsMenu(R.id.menu_selection);
		// Turning on multi selection is announced by a toast.
		assertEquals("Multi selection on", toast());
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, adapter().getChoiceMode());
		optionsMenu(R.id.menu_select_all);
		assertEquals(3, adapter().getSelectedItemsCount());
		optionsMenu(R.id.menu_deselect_all);
		assertEquals(0, adapter().getSelectedItemsCount());
		// With a.txt checked, inverse selection leaves b.txt and c.txt, so the count is 2.
		click("a.txt");
		optionsMenu(R.id.menu_inverse_selection);
		assertEquals(2, adapter().getSelectedItemsCount());
		assertFalse(adapter().isPositionChecked(row("a.txt")));
		// The long click checks a.txt as well, making 3, and opens the menu for the selection.
		longClick("a.txt");
		assertEquals(3, adapter().getSelectedItemsCount());
		choose("Delete");
		// The delete confirmation counts the whole selection.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("3 files"));
		// Going back to single selection clears every mark.
		optionsMenu(R.id.menu_single_selection);
		assertEquals(ListView.CHOICE_MODE_SINGLE, adapter().getChoiceMode());
		assertEquals(0, adapter().getSelectedItemsCount());
	}

	/** Options menu, Create new, then Folder (0) or File (1); returns the name dialog. */
	private Dialog createNew(int which, String name) throws Exception {
		optionsMenu(R.id.menu_new_folder);
		// The chooser is the latest alert dialog, and idle lets the name dialog open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
		Dialog dialog = dialogWith(R.id.new_name_text);
		type(dialog, R.id.new_name_text, name);
		press(dialog, R.id.dialogButtonOK);
		// The dialog is returned so callers can see whether it stayed open, as it does for a taken
		// name.
		return dialog;
	}

	@Test
	public void f5CreateFolderAndFile() throws Exception {
		start();
		// On success the name dialog closes.
		assertFalse(createNew(0, "made").isShowing());
		assertEquals("Folder created successfully", toast());
		assertTrue(new File(home, "made").isDirectory());
		createNew(1, "made.txt");
		assertEquals("File created successfully", toast());
		assertTrue(new File(home, "made.txt").isFile());
		waitRows("|^", "made", "made.txt");

		// A taken name keeps the dialog open and raises an alert.
		assertTrue(createNew(0, "made").isShowing());
		assertEquals("made already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A name under a missing parent folder fails and creates nothing, not even the parent.
		createNew(0, "missing/inner");
		assertEquals("Error", toast());
		assertFalse(new File(home, "missing").exists());
	}

	@Test
	public void f6Rename() throws Exception {
		file("a.txt", "a");
		file("taken.txt", "t");
		start();
		waitRows("|^", "a.txt", "taken.txt");
		rowMenu("a.txt", "Rename");
		Dialog dialog = dialogWith(R.id.rename_text);
		// An empty name is refused and the dialog stays open.
		type(dialog, R.id.rename_text, "");
		press(dialog, R.id.ok_button);
		assertTrue(dialog.isShowing());
		// A taken name is refused with an alert, and the dialog stays open for another try.
		type(dialog, R.id.rename_text, "taken.txt");
		press(dialog, R.id.ok_button);
		assertTrue(dialog.isShowing());
		assertEquals("taken.txt already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(dialog, R.id.rename_text, "b.txt");
		press(dialog, R.id.ok_button);
		assertFalse(dialog.isShowing());
		assertEquals("Rename successful", toast());
		waitRows("|^", "b.txt", "taken.txt");
	}

	@Test
	public void f7DeleteAndStop() throws Exception {
		file("dir/one.txt", "1");
		file("dir/sub/two.txt", "2");
		// kept lies outside home and is reached only through the link.
		File kept = file("../kept/k.txt", "k").getParentFile();
		Files.createSymbolicLink(new File(home, "link").toPath(), kept.toPath());
		// 6000 files give the delete job enough work to be stopped part way through.
		for (int i = 0; i < 6000; i++) {
			file("many/f" + i, "x");
		}
		start();
		waitRows("|^", "dir", "link", "many");
		rowMenu("dir", "Delete");
		assertEquals("Do you really want to delete dir?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		Dialog dialog = lineStartsWith(R.id.delete_progress_file, "Successfully");
		// dir holds one.txt and sub/two.txt. Files are counted, not folders, which gives 2 of 2.
		assertEquals("Successfully deleted 2 of 2 file(s).", text(dialog, R.id.delete_progress_file));
		assertFalse(new File(home, "dir").exists());
		press(dialog, R.id.dialogButtonOK);
		waitRows("|^", "link", "many");

		// a linked folder goes, the folder it points to stays whole
		rowMenu("link", "Delete");
		confirm();
		press(lineStartsWith(R.id.delete_progress_file, "Successfully"), R.id.dialogButtonOK);
		// NOFOLLOW_LINKS checks the link itself rather than the folder it points to.
		assertFalse(Files.exists(new File(home, "link").toPath(), LinkOption.NOFOLLOW_LINKS));
		assertTrue(new File(kept, "k.txt").exists());
		waitRows("|^", "many");

		rowMenu("many", "Delete");
		confirm();
		// Cancel on the running dialog stops the job, and the dialog then reports how far it got.
		press(dialogWith(R.id.delete_progress_file), R.id.dialogButtonCancel);
		Dialog stopped = lineStartsWith(R.id.delete_progress_file, "Successfully");
		int left = new File(home, "many").list().length;
		assertTrue(left > 0);
		// The message must agree with the disk: with left files still present, 6000 - left were
		// deleted.
		assertEquals("Successfully deleted " + (6000 - left) + " of 6000 file(s).", text(stopped, R.id.delete_progress_file));
	}

	/**
	 * Waits for the job dialog's Successfully line, checks it against result, then closes the
	 * dialog with OK.
	 */
	private Dialog pasted(String result) throws Exception {
		Dialog dialog = lineStartsWith(R.id.delete_progress_file, "Successfully");
		assertEquals(result, text(dialog, R.id.delete_progress_file));
		press(dialog, R.id.dialogButtonOK);
		return dialog;
	}

	@Test
	public void f8CopyCutAndPaste() throws Exception {
		file("a.txt", "a");
		file("dir/inner.txt", "inner");
		new File(home, "dest").mkdir();
		start();
		waitRows("|^", "dest", "dir", "a.txt");
		rowMenu("a.txt", "Copy");
		// Copy only fills the clipboard; nothing is written until Paste.
		assertEquals("1 item(s) copied to clipboard", toast());
		click("dest");
		waitRows("|^");
		// dest is empty, so there is no row to open a menu on, and Paste comes from the options
		// menu.
		optionsMenu(R.id.menu_paste);
		pasted("Successfully copied 1 of 1 file(s).");
		assertEquals("a", read(new File(home, "dest/a.txt")));
		// Copying leaves the source in place.
		assertTrue(new File(home, "a.txt").exists());

		click("|^");
		waitRows("|^", "dest", "dir", "a.txt");
		rowMenu("dir", "Cut");
		click("dest");
		waitRows("|^", "a.txt");
		// Paste from a row's menu pastes into the folder on screen, dest, not into a.txt.
		rowMenu("a.txt", "Paste");
		pasted("Successfully moved 1 of 1 file(s).");
		assertEquals("inner", read(new File(home, "dest/dir/inner.txt")));
		// Cut moves the folder, so dir is gone from home.
		assertFalse(new File(home, "dir").exists());

		// a taken name, and a folder pasted into itself, are not done
		rowMenu("a.txt", "Copy");
		// a.txt already exists in dest, so 0 of 1 is copied.
		optionsMenu(R.id.menu_paste);
		pasted("Successfully copied 0 of 1 file(s).");
		rowMenu("dir", "Copy");
		// dir is copied and then pasted into dest/dir, that is, into itself, which is refused.
		click("dir");
		waitRows("|^", "inner.txt");
		optionsMenu(R.id.menu_paste);
		pasted("Successfully copied 0 of 1 file(s).");
	}

	@Test
	public void f9Details() throws Exception {
		// 5 + 7 bytes, so the folder's size adds up to 12 B.
		file("dir/a.txt", "12345");
		file("dir/b.txt", "1234567");
		start();
		waitRows("|^", "dir");
		rowMenu("dir", "Details");
		final Dialog dialog = dialogWith(R.id.file_detail_path);
		assertEquals(new File(home, "dir").getAbsolutePath(), text(dialog, R.id.file_detail_path));
		assertEquals("Directory", text(dialog, R.id.file_detail_type));
		assertEquals("No", text(dialog, R.id.file_detail_hidden));
		// The expected date is formatted with the app's own helper.
		assertEquals(Utils.longToDateString(new File(home, "dir").lastModified()), text(dialog, R.id.file_detail_modified));
		// The folder size is filled in after the dialog shows, so the test waits for the 12 B.
		waitUntil("the size", new Callable<Boolean>() {
			public Boolean call() {
				return text(dialog, R.id.file_detail_size).equals("12 B");
			}
		});
	}

	@Test
	public void f10SendOneOrSeveral() throws Exception {
		file("a.txt", "a");
		file("b.txt", "b");
		start();
		waitRows("|^", "a.txt", "b.txt");
		rowMenu("a.txt", "Send");
		// A single file goes out wrapped in a chooser, with ACTION_SEND and the file's URI as the
		// stream.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(home, "a.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		optionsMenu(R.id.menu_selection);
		optionsMenu(R.id.menu_select_all);
		// With both files selected, the long click opens the menu for the selection, and Send uses
		// SEND_MULTIPLE with one stream for each file.
		longClick("b.txt");
		choose("Send");
		send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void f11ShortcutAndOpenFolderIntents() throws Exception {
		file("dir/inner.txt", "i");
		// arc.zip is only text; its .zip name is enough to bring up the archive menu.
		file("arc.zip", "z");
		file("note.txt", "n");
		start();
		waitRows("|^", "dir", "arc.zip", "note.txt");
		rowMenu("dir", "Create shortcut");
		assertEquals("Shortcut created", toast());
		// The shortcut is sent as a broadcast to the launcher, and the last broadcast sent is the
		// one just made.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("dir", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Uri.fromFile(new File(home, "dir")), open.getData());

		// the shortcut reaches the running screen
		activity.onNewIntent(open);
		waitRows("|^", "inner.txt");
		// The same intent aimed at an archive brings up the archive menu, and aimed at a plain
		// file it starts a viewer.
		activity.onNewIntent(new Intent(open).setData(Uri.fromFile(new File(home, "arc.zip"))));
		choose("Open archive");
		activity.onNewIntent(new Intent(open).setData(Uri.fromFile(new File(home, "note.txt"))));
		Intent viewer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(new File(home, "note.txt")), viewer.getData());
	}

	@Test
	public void f12Bookmarks() throws Exception {
		file("dir/inner.txt", "i");
		file("gone.txt", "g");
		new File(home, "old").mkdir();
		start();
		waitRows("|^", "dir", "old", "gone.txt");
		// A second Bookmark on dir is refused as a duplicate.
		rowMenu("dir", "Bookmark");
		waitToast("Bookmark added");
		rowMenu("dir", "Bookmark");
		waitToast("This folder is already bookmarked");
		rowMenu("gone.txt", "Bookmark");
		// gone.txt and old are bookmarked too, then gone.txt is deleted so that its bookmark
		// points at nothing.
		rowMenu("old", "Bookmark");
		new File(home, "gone.txt").delete();

		optionsMenu(R.id.menu_bookmarks);
		Intent started = nextStarted();
		final BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, started).setup().get();
		final ListView list = (ListView) bookmarks.findViewById(R.id.list_bookmark_list);
		// The test waits until all three bookmarks are listed.
		waitUntil("the bookmarks", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// the file that is gone prompts to remove its bookmark
		list.performItemClick(null, 2, 2);
		confirm();
		waitUntil("the removal", new Callable<Boolean>() {
			public Boolean call() {
				return "Bookmark deleted".equals(toast()) && list.getAdapter().getCount() == 2;
			}
		});
		// a long press offers Open and Delete
		list.getChildAt(1).performLongClick();
		// Delete from the long-press menu removes the second row, leaving one.
		choose("Delete");
		waitUntil("the deletion", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// Clicking the last bookmark, dir, finishes the screen. Its result is passed back by hand
		// so that the file manager shows dir.
		list.performItemClick(null, 0, 0);
		assertTrue(bookmarks.isFinishing());
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
		waitRows("|^", "inner.txt");
	}

	@Test
	public void f13Search() throws Exception {
		// The names differ in case, and x.bin sits in a folder called reports, so the case,
		// subfolder and folder-name options each change the hits.
		file("Report.TXT", "12345");
		file("sub/report-2.txt", "1234567890");
		file("sub/reports/x.bin", "x");
		file("arc.zip", "z");
		start();
		waitRows("|^", "sub", "arc.zip", "Report.TXT");
		optionsMenu(R.id.menu_search);
		Intent started = nextStarted();
		// The search starts from the folder on screen.
		assertEquals(home.getAbsolutePath(), started.getStringExtra("current_dir"));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
		idle();
		ListView results = (ListView) search.findViewById(R.id.list_file_list);
		EditText name = (EditText) search.findViewById(R.id.search_txt);

		name.setText("report");
		// By default the search ignores case and looks in subfolders, so both report files are
		// found.
		searchFor(search, results, "report-2.txt", "Report.TXT");
		// This click turns case-insensitive matching off, so Report.TXT drops out.
		search.findViewById(R.id.case_insensitive).performClick();
		searchFor(search, results, "report-2.txt");
		// include_subdir adds folders whose names match, here reports.
		search.findViewById(R.id.include_subdir).performClick();
		searchFor(search, results, "reports", "report-2.txt");
		// With subfolders off, only home is searched, and its Report.TXT fails the case check, so
		// nothing is found.
		search.findViewById(R.id.search_subdir).performClick();
		searchFor(search, results);
		// The three toggles are clicked back to their starting state.
		search.findViewById(R.id.search_subdir).performClick();
		search.findViewById(R.id.include_subdir).performClick();
		search.findViewById(R.id.case_insensitive).performClick();
		((EditText) search.findViewById(R.id.size_greater)).setText("6");
		// Only report-2.txt, at 10 bytes, is larger than 6; Report.TXT has 5.
		searchFor(search, results, "report-2.txt");
		((EditText) search.findViewById(R.id.size_greater)).setText("");
		((EditText) search.findViewById(R.id.size_smaller)).setText("6");
		// A limit of under 6 keeps only the 5-byte Report.TXT.
		searchFor(search, results, "Report.TXT");
		((EditText) search.findViewById(R.id.size_smaller)).setText("");
		name.setText("");
		// An empty name finds nothing.
		searchFor(search, results);
		name.setText("nothing matches");
		searchFor(search, results);

		// a file goes to a viewer, an archive back to the file manager
		name.setText("report");
		searchFor(search, results, "report-2.txt", "Report.TXT");
		// Row 0 is a plain file, which opens in a viewer.
		results.performItemClick(null, 0, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(search).getNextStartedActivity().getAction());
		name.setText("arc");
		searchFor(search, results, "arc.zip");
		// An archive hit finishes the search with a result, and once that result is handed back,
		// the file manager shows the archive menu.
		results.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		choose("Open archive");
	}

	/** Back to the options when results show, then a new search; checks the names found. */
	private void searchFor(SearchActivity search, final ListView results, String... expected) throws Exception {
		// A visible result list means a search has already run, so Back must bring the options
		// back first.
		if (results.getVisibility() == View.VISIBLE) {
			back(search);
			assertEquals(View.VISIBLE, search.findViewById(R.id.search_scroll).getVisibility());
		}
		search.findViewById(R.id.search_button).performClick();
		// Starting a search hides the options.
		assertEquals(View.GONE, search.findViewById(R.id.search_scroll).getVisibility());
		final int count = expected.length;
		waitUntil("the search", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The short sleep gives the search time to work, and idle runs its posted updates
				// before the count is read.
				Thread.sleep(20);
				idle();
				return results.getAdapter().getCount() == count;
			}
		});
		for (int i = 0; i < count; i++) {
			// Names are compared by position, so the order of the results matters.
			assertEquals(expected[i], ((FileInfoEx) results.getAdapter().getItem(i)).fileName);
		}
	}

	@Test
	public void f14OpenFileInAnotherApp() throws Exception {
		file("note.txt", "n");
		start();
		waitRows("|^", "note.txt");
		click("note.txt");
		Intent viewer = nextStarted();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The MIME type follows from the .txt extension.
		assertEquals("text/plain", viewer.getType());
		assertEquals(Uri.fromFile(new File(home, "note.txt")), viewer.getData());

		// checkActivities(true) makes Robolectric check that some activity can handle the intent.
		// None is registered, so the app shows its No activity found toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click("note.txt");
		assertEquals("No activity found", toast());
	}

	@Test
	public void f15SettingsScreen() throws Exception {
		file("a.txt", "a");
		start();
		waitRows("|^", "a.txt");
		optionsMenu(R.id.menu_settings);
		Intent started = nextStarted();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		@SuppressWarnings("deprecation")
		CheckBoxPreference listView = (CheckBoxPreference) settings.findPreference("use_list_view");
		// use_list_view starts out checked.
		assertTrue(listView.isChecked());
		// Unchecking the box stores the preference at once, so the static getters already read the
		// new value.
		listView.setChecked(false);
		assertFalse(SettingsActivity.isUsingListAdapter(activity));
		// With nothing set, the defaults are -mx5 and home as the work dir.
		assertEquals("-mx5", SettingsActivity.getDefaultCompressLevel(activity));
		assertEquals(home.getAbsolutePath(), SettingsActivity.getWorkDir(activity));
		// back on the file manager, the grid shows
		controller.pause().resume();
		waitRows("|^", "a.txt");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid_file_list).getVisibility());
	}

	@Test
	public void f16ArchiveHandedInByView() throws Exception {
		File arc = new File(home, "arc.zip");
		sevenZip("a", "-tzip", "arc.zip", file("a.txt", "a").getAbsolutePath());
		// A file URI hands the archive straight to the archive menu.
		start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(arc)));
		choose("Open archive");
		waitRows("|^", "a.txt");

		// a content URI is copied into the temp folder first
		Uri content = Uri.parse("content://com.example.files/arc.zip");
		// Robolectric's content resolver serves the archive's bytes for this URI.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(content,
				new FileInputStream(arc));
		start(new Intent(Intent.ACTION_VIEW, content));
		final File temp = new File(Utils.getTempPath(activity));
		// The copy runs in the background, and exactly one file in temp means it has been made.
		waitUntil("the copy", new Callable<Boolean>() {
			public Boolean call() {
				return temp.list() != null && temp.list().length == 1;
			}
		});
		waitUntil("the menu", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		choose("Open archive");
		waitRows("|^", "a.txt");
		// Destroying the activity is expected to remove the temp folder.
		controller.pause().stop().destroy();
		waitUntil("the temp folder to go", new Callable<Boolean>() {
			public Boolean call() {
				return !temp.exists();
			}
		});

		// a download that stands in Downloads already is opened there, with no copy
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		Files.copy(arc.toPath(), new File(downloads, "arc.zip").toPath());
		file("same-size.zip", "not the same data, same size..").setLastModified(0);
		// other.zip in Downloads holds bytes that differ from the served file, so only arc.zip
		// should match it.
		Files.copy(new File(home, "same-size.zip").toPath(), new File(downloads, "other.zip").toPath());
		// The provider is registered under the downloads authority so that the URI below reaches
		// it.
		Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
		DownloadsProvider.served = arc;
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/all_downloads/7")));
		// The screen is expected to move to Downloads and show the menu there.
		waitUntil("the menu", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.current_dir)).getText().toString()
						.equals(downloads.getAbsolutePath()) && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		choose("Open archive");
		waitRows("|^", "a.txt");
		// No temp copy was made for this download.
		assertFalse(temp.exists());
	}

	/** Serves one file, as the download manager serves a finished download. */
	public static class DownloadsProvider extends ContentProvider {
		/**
		 * Set by the test before the URI is opened. It is static because Robolectric creates the
		 * provider instance itself.
		 */
		static File served;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI and mode yields a read-only descriptor for the same served file.
			return ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}
}
