/*
 * Drives three components through the calls their users make: the archive detail dialog's text and
 * OK button, the storage bar's painted rectangles, and a folder copy-and-paste carried out by the
 * worker thread.
 */
package com.seldarex.winrar.rar.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.seldarex.winrar.rar.zip.dialog.ArchiveDetailDialog;
import com.seldarex.winrar.rar.zip.entity.ArchiveDetails;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;

/**
 * L1 to L3: the parts made for other code, used as their callers would.
 */
public class PartsTest extends AppTestCase {

	@Test
	public void l1ArchiveDetailDialogShowsTheDetails() throws Exception {
		start();
		ArchiveDetails details = new ArchiveDetails(2048, 512, 3, 1, "Type = 7z");
		ArchiveDetailDialog dialog = new ArchiveDetailDialog(activity, details);
		dialog.show();
		// Expected text is four labelled counts, a blank line, a dash separator, then the details
		// string unchanged.
		assertEquals("Unpack Size : 2048\nPack Size  : 512\nFile Count : 3\nFolder Count : 1\n\n----------\nType = 7z",
				text(dialog, R.id.archive_datail_tv));
		press(dialog, R.id.dialogButtonOK);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void l2StorageStatusBarPaintsUsedRedAndFreeGreen() throws Exception {
		start();
		StorageStatusBar bar = new StorageStatusBar(activity, null);
		// The 400-pixel width set here is what the expected rectangle edges scale against.
		bar.layout(0, 0, 400, 10);
		bar.setRatios(1000, 750);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 10, Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		assertEquals(2, shadow.getRectPaintHistoryCount());
		assertEquals(0f, shadow.getDrawnRect(0).left, 0f);
		// 750 of 1000 leaves 250, and 250/1000 of 400 pixels gives the first rectangle's right
		// edge of 100.
		assertEquals(100f, shadow.getDrawnRect(0).right, 0f);
		assertEquals(100f, shadow.getDrawnRect(1).left, 0f);
		assertEquals(400f, shadow.getDrawnRect(1).right, 0f);
		assertEquals(0xFF80FF80, shadow.getDrawnRect(1).paint.getColor());
	}

	@Test
	public void l3WorkerThreadSizesThePaste() throws Exception {
		file("dir/a.bin", "12345");
		file("dir/b.bin", "1234567");
		new File(home, "dest").mkdir();
		start();
		waitRows("|^", "dest", "dir");
		rowMenu("dir", "Copy");
		click("dest");
		// Only the parent row shows because dest is still empty.
		waitRows("|^");
		optionsMenu(R.id.menu_paste);
		Dialog dialog = lineStartsWith(R.id.delete_progress_file, "Successfully copied 1 of 1");
		assertEquals("100%", text(dialog, R.id.total_progress_text));
		// 12 bytes is the 5-byte a.bin plus the 7-byte b.bin.
		assertEquals(12, FileUtils.sizeOf(new File(home, "dest/dir")));
		// Copying leaves the source folder in place.
		assertTrue(new File(home, "dir").exists());
	}
}
