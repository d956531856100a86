/*
 * Each archive job runs through FileManagerActivity as a user would drive it: fixture files are
 * laid out in home, the screen is started, rows and menu items are clicked, and dialogs are filled
 * in and pressed. 7z itself builds the fixture archives and lists what the app wrote, so every
 * check covers both the screen and the disk. archive, openArchive and optionsDialog set up the
 * usual starting points. completed and progressEndsWith wait for the progress dialog's last line
 * before any assertion reads a file, so no test looks at the disk while a job still runs.
 */
package com.seldarex.winrar.rar.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.seldarex.unarchiver.P7Zip;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The archive jobs A1 to A11, each from the screen a user starts on, through P7Zip and the
 * p7zip-jni stand-in.
 */
public class ArchiveJobsTest extends AppTestCase {

	/** An archive in home holding top.txt and docs/inner.txt, made by 7z itself. */
	private File archive(String name, String... switches) throws Exception {
		// Both fixture files must exist before 7z runs, since the a command packs them from home
		// by name.
		file("top.txt", "top");
		file("docs/inner.txt", "inner");
		// Five fixed slots plus the switches: the command, the end-of-switches marker, the archive
		// name and the two inputs. With switches {"-tzip"} this gives a -tzip -- arc.zip top.txt
		// docs.
		String[] args = new String[switches.length + 5];
		args[0] = "a";
		System.arraycopy(switches, 0, args, 1, switches.length);
		// The marker keeps an archive name that begins with a dash from being read as a switch.
		args[switches.length + 1] = "--";
		args[switches.length + 2] = name;
		args[switches.length + 3] = "top.txt";
		args[switches.length + 4] = "docs";
		sevenZip(args);
		// The loose sources are removed so home holds only the archive, which is what the first
		// row checks in the tests expect.
		FileUtils.deleteQuietly(new File(home, "top.txt"));
		FileUtils.deleteQuietly(new File(home, "docs"));
		return new File(home, name);
	}

	/**
	 * Clicking an archive row brings up its menu, and Open archive is picked from it to browse the
	 * entries.
	 */
	private void openArchive(String name) throws Exception {
		click(name);
		choose("Open archive");
	}

	/**
	 * The fragment is found by the tag it was added under, so tests can reach its worker thread
	 * and hand it to P7Zip.
	 */
	private FileManagerFragment fragment() {
		return (FileManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("FileManagerFragment");
	}

	/**
	 * Returns the finished progress dialog so callers can press its OK button or read its fields.
	 */
	private Dialog completed() throws Exception {
		return progressEndsWith("Operation completed successfully");
	}

	@Test
	public void a1OpenAndBrowseArchive() throws Exception {
		archive("arc.zip", "-tzip");
		start();
		// The parent row "|^" leads every listing.
		waitRows("|^", "arc.zip");
		openArchive("arc.zip");
		waitRows("|^", "docs", "top.txt");
		click("docs");
		waitRows("|^", "inner.txt");
		// Inside a subfolder of the archive, the parent row goes back to the archive root, not out
		// of the archive.
		click("|^");
		waitRows("|^", "docs", "top.txt");
		// Back at the archive root leaves the archive and shows home again.
		back();
		waitRows("|^", "arc.zip");
	}

	@Test
	public void a1LeavingFromInsideStartsTheNextOpenAtTheRoot() throws Exception {
		archive("arc.zip", "-tzip");
		start();
		openArchive("arc.zip");
		click("docs");
		waitRows("|^", "inner.txt");
		// Leaving while inside docs must reset the path kept for the archive, so the next open
		// shows the root rather than docs.
		homeButton();
		waitRows("|^", "arc.zip");
		openArchive("arc.zip");
		waitRows("|^", "docs", "top.txt");

		click("docs");
		waitRows("|^", "inner.txt");
		// The same check holds when an OPEN_FOLDER intent for home reaches the running activity.
		activity.onNewIntent(new Intent("com.seldarex.winrar.rar.zip.OPEN_FOLDER", Uri.fromFile(home)));
		waitRows("|^", "arc.zip");
		openArchive("arc.zip");
		waitRows("|^", "docs", "top.txt");

		// Home while the listing still waits for the worker thread
		homeButton();
		waitRows("|^", "arc.zip");
		// The work thread is read by reflection so its looper can be paused. The open request then
		// sits queued while Home is pressed, and the listing it produces after unPause must not
		// replace home.
		Looper worker = ((HandlerThread) ReflectionHelpers.getField(fragment(), "workThread")).getLooper();
		shadowOf(worker).pause();
		openArchive("arc.zip");
		homeButton();
		shadowOf(worker).unPause();
		waitRows("|^", "arc.zip");
	}

	@Test
	public void a1BrokenArchiveShowsItsError() throws Exception {
		// Plain text under a .zip name makes 7z fail to open it.
		file("broken.zip", "not an archive");
		start();
		openArchive("broken.zip");
		waitToast("ERROR: ");
		// The toast is passed as the message, so a failure shows the text that actually appeared.
		assertTrue(toast(), toast().endsWith("broken.zip\nOpen ERROR: Cannot open the file as [zip] archive"));
		waitRows("|^");
	}

	@Test
	public void a1EncryptedNamesAskForThePasswordFirst() throws Exception {
		// -mhe=on encrypts the headers too, so the entry names cannot be listed without the
		// password, and the app must ask for it before it can show any rows.
		archive("secret.7z", "-psecret", "-mhe=on");
		start();
		openArchive("secret.7z");
		Dialog password = dialogWith(R.id.password_text);
		type(password, R.id.password_text, "secret");
		press(password, R.id.dialogButtonOK);
		waitRows("|^", "docs", "top.txt");
	}

	@Test
	public void a2CompressToZipAnd7zWithTheDefaultLevel() throws Exception {
		file("notes.txt", "hello");
		// -mx0 stores the data without compression, so 7z reports Store for the zip and Copy for
		// the 7z.
		prefs().edit().putString("default_compress_level", "-mx0").commit();
		start();
		// The quick Compress entry takes no options, so it must use the default level set above.
		rowMenu("notes.txt", "Compress", "Compress to notes.zip");
		completed();
		assertTrue(sevenZip("l", "-slt", "notes.zip").contains("Method = Store"));
		rowMenu("notes.txt", "Compress", "Compress to notes.7z");
		completed();
		String listing = sevenZip("l", "-slt", "notes.7z");
		assertTrue(listing.contains("Path = notes.txt"));
		assertTrue(listing.contains("Method = Copy"));
	}

	/** Opens "Compress to..." on a row and picks the archive type. */
	private Dialog optionsDialog(String row, int type) throws Exception {
		rowMenu(row, "Compress", "Compress to...");
		Dialog dialog = dialogWith(R.id.archive_type);
		((Spinner) dialog.findViewById(R.id.archive_type)).setSelection(type);
		// Lets the selection take effect, so the name field and the options match the chosen type
		// before the caller reads them.
		idle();
		return dialog;
	}

	@Test
	public void a3EachTypeComesOutOfTheOptionsDialog() throws Exception {
		file("data.txt", "some text to pack");
		start();
		// Both arrays follow spinner positions 0 to 5, so index i pairs the expected default name
		// with the Type line that 7z prints for it.
		String[] names = { "data.7z", "data.zip", "data.tar", "data.gz", "data.bz2", "data.xz" };
		String[] types = { "Type = 7z", "Type = zip", "Type = tar", "Type = gzip", "Type = bzip2", "Type = xz" };
		for (int i = 0; i < names.length; i++) {
			Dialog dialog = optionsDialog("data.txt", i);
			// The name field is expected to follow the chosen type, keeping the row's base name
			// and swapping in the new extension.
			assertEquals(names[i], text(dialog, R.id.archive_name));
			press(dialog, R.id.dialogButtonOK);
			completed();
			// names[i] serves as the failure message, so it names the type that failed.
			assertTrue(names[i], sevenZip("l", names[i]).contains(types[i]));
		}
	}

	@Test
	public void a3PasswordLevelSolidAndVolumes() throws Exception {
		file("folder/a.txt", "aaaa");
		file("folder/b.txt", "bbbb");
		// 2500 random bytes are too large for a single 1 KB volume and barely compress, so the
		// number of volumes can be predicted.
		randomFile("big.bin", 2500);
		start();
		// 7z, solid, password with encrypted names
		Dialog dialog = optionsDialog("folder", 0);
		// Pressing these checkboxes turns on solid mode and enables the password fields.
		press(dialog, R.id.create_solid);
		press(dialog, R.id.enable_password);
		type(dialog, R.id.arc_password, "pw");
		((Spinner) dialog.findViewById(R.id.encrypt_method)).setSelection(1);
		press(dialog, R.id.dialogButtonOK);
		completed();
		// Without -p, the 7z listing stops at a password prompt, which shows that encrypted names
		// (method position 1) took effect.
		assertTrue(sevenZip("l", "folder.7z").contains("Enter password"));
		// -ppw supplies the password, so the technical listing can show the Solid flag and the AES
		// method.
		String listing = sevenZip("l", "-slt", "-ppw", "folder.7z");
		assertTrue(listing.contains("Solid = +"));
		assertTrue(listing.contains("7zAES"));

		// Zip with ZipCrypto
		dialog = optionsDialog("folder", 1);
		press(dialog, R.id.enable_password);
		type(dialog, R.id.arc_password, "pw");
		// The encryption spinner is left at its default for zip.
		press(dialog, R.id.dialogButtonOK);
		completed();
		assertTrue(sevenZip("l", "-slt", "folder.zip").contains("Method = ZipCrypto"));

		// split into volumes: a preset size, then a custom one of 1 KB
		dialog = optionsDialog("big.bin", 2);
		((Spinner) dialog.findViewById(R.id.split_size)).setSelection(1);
		press(dialog, R.id.dialogButtonOK);
		completed();
		// Only .001 is checked, because how many volumes the preset size gives depends on that
		// size.
		assertTrue(new File(home, "big.tar.001").exists());
		// Position 0 selects 7z again, and level 0 stores the data unchanged, so the volume sizes
		// follow from the input size.
		dialog = optionsDialog("big.bin", 0);
		((Spinner) dialog.findViewById(R.id.compress_level)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.split_size)).setSelection(5);
		// Choosing split position 5 is expected to open the dialog for a custom size.
		idle();
		Dialog volume = dialogWith(R.id.volume_size);
		type(volume, R.id.volume_size, "1");
		((Spinner) volume.findViewById(R.id.volume_met)).setSelection(1);
		press(volume, R.id.ok_button);
		// After OK the custom size becomes the spinner's selected item: 1 with unit position 1
		// reads 1KB.
		assertEquals("1KB", ((Spinner) dialog.findViewById(R.id.split_size)).getSelectedItem());
		press(dialog, R.id.dialogButtonOK);
		completed();
		// Worked example: 2500 bytes stored with Copy, plus the 7z headers, cut into 1024-byte
		// volumes, fill .001 and .002 and part of .003, so .004 must not exist.
		assertTrue(new File(home, "big.7z.003").exists());
		assertFalse(new File(home, "big.7z.004").exists());
		assertTrue(sevenZip("l", "-slt", "big.7z.001").contains("Method = Copy"));
	}

	@Test
	public void a4ExtractHereToNamedFolderAndToPickedFolder() throws Exception {
		archive("arc.zip", "-tzip");
		new File(home, "picked").mkdir();
		start();
		click("arc.zip");
		// Extract opens a second menu with three targets.
		choose("Extract");
		choose("Extract here");
		completed();
		// Extract here writes the entries straight into home, so docs/inner.txt lands beside
		// arc.zip.
		assertEquals("inner", read(new File(home, "docs/inner.txt")));

		click("arc.zip");
		choose("Extract");
		// The named target is a folder called after the archive's base name.
		choose("Extract to arc/");
		completed();
		assertEquals("top", read(new File(home, "arc/top.txt")));

		click("arc.zip");
		choose("Extract");
		choose("Extract to...");
		// The folder-picker intent is answered by hand with the picked folder.
		pickerOk(nextStarted(), "picked");
		completed();
		assertEquals("top", read(new File(home, "picked/top.txt")));
	}

	@Test
	public void a5OpenFileFromArchiveAndArchiveInArchive() throws Exception {
		// inner.zip goes into outer.zip so that opening an archive held inside another archive can
		// be tested.
		archive("inner.zip", "-tzip");
		file("top.txt", "outer top");
		sevenZip("a", "-tzip", "outer.zip", "top.txt", "inner.zip");
		// The loose copies are removed, leaving only outer.zip in home.
		new File(home, "top.txt").delete();
		new File(home, "inner.zip").delete();
		start();
		openArchive("outer.zip");
		waitRows("|^", "inner.zip", "top.txt");

		click("top.txt");
		choose("Open");
		// A one-slot array lets the anonymous Callable pass the intent it found back to the test.
		final Intent[] viewer = new Intent[1];
		// The viewer starts only after the entry has been extracted, so the test polls for the
		// started intent.
		waitUntil("the viewer", new Callable<Boolean>() {
			public Boolean call() {
				viewer[0] = nextStarted();
				return viewer[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
		File extracted = new File(viewer[0].getData().getPath());
		// The extracted entry is expected in the app's temp folder under its own name.
		assertEquals(new File(Utils.getTempPath(activity), "top.txt"), extracted);
		assertEquals("outer top", read(extracted));

		// Opening the nested archive lists its entries, the same two rows as the fixture archive.
		click("inner.zip");
		choose("Open");
		waitRows("|^", "docs", "top.txt");
	}

	@Test
	public void a6ExtractSelectedEntriesToPickedFolder() throws Exception {
		archive("arc.zip", "-tzip");
		new File(home, "out").mkdir();
		start();
		openArchive("arc.zip");
		waitRows("|^", "docs", "top.txt");
		// Multi selection lets the click mark docs; the long click then marks top.txt and brings
		// up the menu for the whole selection.
		optionsMenu(R.id.menu_selection);
		click("docs");
		longClick("top.txt");
		choose("Extract to...");
		Intent started = nextStarted();
		// For entries selected inside an archive, the picker is started without a preselected file
		// path.
		assertFalse(started.hasExtra("selected_file_path"));
		pickerOk(started, "out");
		completed();
		assertEquals("top", read(new File(home, "out/top.txt")));
		// docs is extracted together with its contents, keeping the path it has inside the
		// archive.
		assertEquals("inner", read(new File(home, "out/docs/inner.txt")));
	}

	@Test
	public void a7DeleteEntriesInsideArchive() throws Exception {
		// With no switches, 7z picks the 7z format from the .7z name.
		archive("arc.7z");
		start();
		openArchive("arc.7z");
		waitRows("|^", "docs", "top.txt");
		click("top.txt");
		choose("Delete");
		confirm();
		// The finished progress dialog is closed with OK before the rows are checked.
		press(completed(), R.id.dialogButtonOK);
		waitRows("|^", "docs");
		// 7z checks the archive on disk as well as the listing on screen.
		assertFalse(sevenZip("l", "arc.7z").contains("top.txt"));
	}

	@Test
	public void a8AddPickedFilesToArchive() throws Exception {
		archive("arc.7z");
		file("extra.txt", "extra");
		start();
		openArchive("arc.7z");
		waitRows("|^", "docs", "top.txt");
		// Inside an archive, the new-folder item is expected to start the picker that chooses
		// files to add.
		optionsMenu(R.id.menu_new_folder);
		pickerOk(nextStarted(), null, "extra.txt");
		press(completed(), R.id.dialogButtonOK);
		// The added entry shows among the rows once the job is done.
		waitRows("|^", "docs", "extra.txt", "top.txt");
	}

	@Test
	public void a9DoneMessageHintAndAutoClose() throws Exception {
		file("notes.txt", "hello");
		start();
		rowMenu("notes.txt", "Compress", "Compress to notes.zip");
		Dialog progress = completed();
		// On success the total progress reads 100%.
		assertEquals("100%", text(progress, R.id.total_progress_text));
		press(progress, R.id.dialogButtonOK);
		assertFalse(progress.isShowing());
		// Closing the done dialog brings up a hint about auto-close, and its negative button is
		// expected to turn off auto_close_show_hint.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		hint.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(prefs().getBoolean("auto_close_show_hint", true));

		// With auto_close_dialogs on, the progress dialog closes by itself and a toast carries the
		// result.
		prefs().edit().putBoolean("auto_close_dialogs", true).commit();
		rowMenu("notes.txt", "Compress", "Compress to notes.7z");
		// Taken right after the job starts, so this is the progress dialog of this job.
		final Dialog second = ShadowDialog.getLatestDialog();
		waitUntil("the dialog to close", new Callable<Boolean>() {
			public Boolean call() {
				return !second.isShowing();
			}
		});
		assertTrue(toast().startsWith("Operation completed successfully"));
	}

	/** Whether a 7z process started by this JVM stands stopped, as /proc shows it. */
	private boolean sevenZipStopped() throws Exception {
		// Each numeric folder under /proc is a process, and its stat file holds the name in
		// brackets followed by the state and the parent pid.
		for (File proc : new File("/proc").listFiles()) {
			File stat = new File(proc, "stat");
			if (proc.getName().matches("\\d+") && stat.canRead()) {
				String s;
				try {
					s = new String(Files.readAllBytes(stat.toPath()));
				} catch (Exception e) {
					// A process can end between the listing and the read; such a process is
					// skipped.
					continue;
				}
				// The name may contain spaces, so the fields are taken from two characters past
				// the last ')'. In "123 (7z) T 456 ...", fields[0] is T and fields[1] is 456.
				String[] fields = s.substring(s.lastIndexOf(')') + 2).split(" ");
				// T marks a stopped process, and matching the parent pid against this JVM ignores
				// 7z processes started by anyone else.
				if (s.contains("(7z)") && fields[0].equals("T") && Long.parseLong(fields[1]) == ProcessHandle.current().pid()) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void a9PauseContinueAndCancel() throws Exception {
		// 40 MB of random data at -mx9 keeps 7z busy long enough to pause it, continue it and
		// cancel it while it runs.
		randomFile("big.bin", 40 * 1024 * 1024);
		prefs().edit().putString("default_compress_level", "-mx9").commit();
		start();
		rowMenu("big.bin", "Compress", "Compress to big.7z");
		final Dialog progress = dialogWith(R.id.common_progress_file);
		// Pause is expected to stop the 7z process, which /proc shows as state T, and to relabel
		// the button Continue.
		press(progress, R.id.dialogButtonPause);
		assertEquals("Continue", text(progress, R.id.dialogButtonPause));
		assertEquals("Compressing... (Paused)", shadowOf(progress).getTitle().toString());
		waitUntil("7z to stop", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return sevenZipStopped();
			}
		});
		// The same button now continues the job, and 7z must leave the stopped state.
		press(progress, R.id.dialogButtonPause);
		waitUntil("7z to go on", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !sevenZipStopped();
			}
		});
		// Cancel first relabels the button Stopping..., and the dialog later ends with the
		// cancelled line.
		press(progress, R.id.dialogButtonCancel);
		assertEquals("Stopping...", text(progress, R.id.dialogButtonCancel));
		progressEndsWith("Operation cancelled");
	}

	@Test
	public void a10PasswordRightWrongAndCancelled() throws Exception {
		// Only the file data is encrypted here, so the archive can be listed but extracting it
		// asks for the password.
		archive("enc.7z", "-psecret");
		start();
		// null means the password dialog is cancelled instead of answered.
		String[] answers = { "secret", "wrong", null };
		for (String answer : answers) {
			click("enc.7z");
			choose("Extract");
			choose("Extract here");
			Dialog password = dialogWith(R.id.password_text);
			if (answer != null) {
				type(password, R.id.password_text, answer);
				press(password, R.id.dialogButtonOK);
			} else {
				press(password, R.id.dialogButtonCancel);
			}
			// After the right answer, the extracted files are removed so the next round starts
			// from a clean home.
			if ("secret".equals(answer)) {
				completed();
				assertEquals("top", read(new File(home, "top.txt")));
				FileUtils.deleteQuietly(new File(home, "top.txt"));
				FileUtils.deleteQuietly(new File(home, "docs"));
			} else {
				// A wrong password and a cancelled dialog are both expected to end with the
				// wrong-password error, followed by the error list dialog.
				progressEndsWith("ERROR: Data Error in encrypted file. Wrong password?");
				Dialog errors = dialogWith(R.id.current_error);
				assertTrue(text(errors, R.id.total_error).startsWith("Total Error : "));
				assertTrue(((ListView) errors.findViewById(R.id.current_error)).getAdapter().getItem(0)
						.toString().contains("Wrong password"));
				press(errors, R.id.dialogButtonCancel);
			}
		}
	}

	@Test
	public void a10OverwriteAnswers() throws Exception {
		archive("arc.zip", "-tzip");
		// A different top.txt already in home makes the extraction ask about overwriting.
		file("top.txt", "old");
		start();
		// spinner position: Yes, No, Always, Skip all, Auto rename all; -1 for Cancel (Quit)
		int[] choices = { 1, 4, 0, -1 };
		for (int choice : choices) {
			// docs is removed each round, so top.txt is the only clash.
			FileUtils.deleteQuietly(new File(home, "docs"));
			click("arc.zip");
			choose("Extract");
			choose("Extract here");
			Dialog exists = dialogWith(R.id.exists_choise);
			assertTrue(text(exists, R.id.file_exists_text).endsWith("/top.txt already exists. Overwrite it?"));
			if (choice >= 0) {
				((Spinner) exists.findViewById(R.id.exists_choise)).setSelection(choice);
				press(exists, R.id.dialogButtonOK);
			} else {
				press(exists, R.id.dialogButtonCancel);
			}
			if (choice == 1) {
				// No keeps the old file.
				completed();
				assertEquals("old", read(new File(home, "top.txt")));
			} else if (choice == 4) {
				completed();
				// Auto rename writes the archive's copy as top_1.txt and leaves top.txt as it was.
				assertEquals("top", read(new File(home, "top_1.txt")));
				assertEquals("old", read(new File(home, "top.txt")));
			} else if (choice == 0) {
				completed();
				// Yes overwrites the file. A new old copy is then written so the Cancel round has
				// a file to protect.
				assertEquals("top", read(new File(home, "top.txt")));
				file("top.txt", "old again");
			} else {
				// Cancel stops the job with Break signaled and leaves the file untouched.
				progressEndsWith("Break signaled");
				assertEquals("old again", read(new File(home, "top.txt")));
			}
		}
	}

	@Test
	public void a11OtherPublicCalls() throws Exception {
		File arc = archive("arc.7z");
		start();
		FileManagerFragment fragment = fragment();
		// P7Zip is built directly from the fragment and the archive path, without going through
		// the menus.
		P7Zip p7zip = new P7Zip(activity, fragment, arc.getAbsolutePath());
		assertTrue(p7zip.sayHello(), p7zip.sayHello().startsWith("7-Zip"));
		assertEquals("arc.7z", p7zip.getOnlyName());
		// Three entries: top.txt, docs and docs/inner.txt.
		assertEquals(3, p7zip.entries().size());
		assertEquals(3, p7zip.size());
		String info = p7zip.getArchiveInfo();
		// The unpack size of 8 is the 3 bytes of top plus the 5 of inner, held in 2 files and 1
		// folder.
		assertTrue(info, info.startsWith("Unpack Size : 8\n"));
		assertTrue(info, info.contains("File Count : 2\nFolder Count : 1"));
		assertTrue(info, info.contains("Type = 7z"));

		// updateArchive adds the given paths as new entries.
		p7zip.updateArchive(new String[] { file("added.txt", "added").getAbsolutePath() });
		completed();
		assertTrue(sevenZip("l", "arc.7z").contains("added.txt"));

		File work = new File(home, "work");
		work.mkdir();
		// work_dir points at a folder that exists before updateSelected runs.
		prefs().edit().putString("work_dir", work.getAbsolutePath()).commit();
		p7zip.updateSelected(new String[] { file("top.txt", "changed top").getAbsolutePath() });
		completed();
		// "changed top" is 11 bytes, so Size = 11 shows that the entry was replaced.
		assertTrue(sevenZip("l", "-slt", "arc.7z").contains("Path = top.txt\nSize = 11"));
		assertNotNull(p7zip.getProgressDialog());
	}
}
