package com.seldarex.winrar.rar.zip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows small images of image files, decoded off the UI thread; other files get their icon.
 */
public class ThumbnailLoader {

	private static final int THUMBNAIL_SIZE = 96;

	private static ThumbnailLoader instance;

	/**
	 * A single thread decodes in request order, one image at a time.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The context is unused, and one loader with one decoding thread serves the whole process.
	 */
	public static synchronized ThumbnailLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ThumbnailLoader();
		}
		return instance;
	}

	public void loadImage(final FileInfoEx fex, final ImageView imageView) {
		// The tag names the file the view shows now; a recycled row changes it, and a late
		// thumbnail of the old file is then dropped.
		imageView.setTag(fex.file);
		// The icon shows at once and stays when the file is no image or fails to decode.
		imageView.setImageResource(fex.getIconForFile());
		if (!fex.isImage()) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = decode(fex.file.getAbsolutePath());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bmp != null && fex.file.equals(imageView.getTag())) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the bounds first and decodes with the largest power of two that keeps both sides at
	 * least THUMBNAIL_SIZE, e.g. 1024 x 768 gives a sample size of 4.
	 */
	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Both sides must still reach THUMBNAIL_SIZE after the next halving, and a file that
		// cannot be read keeps a sample size of 1.
		while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
