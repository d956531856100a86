/*
 * Shows a file's details: a title icon, absolute path, type, last-modified time, hidden flag and
 * size. The constructor fills every field except size at once, then starts SizeInDetailsTask,
 * which shows "Calculating..." and later the readable size, so the dialog can appear before the
 * size is known. For a non-directory whose icon is the generic empty icon or the archive icon, the
 * icon is a new bitmap with the file's extension drawn over it. Any other file, and every
 * directory, uses the plain drawable resource.
 */
package com.seldarex.winrar.rar.zip.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import com.seldarex.winrar.rar.zip.FileUtils;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.Utils;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;

public class DetailsDialog extends Dialog {

    private TextPaint textPaint;
    private TextPaint textPaint2;
    private float multiplier;
    private float extLeftPadding;
    private TextView fileSizeInDetails;

    public DetailsDialog(Context context, FileInfoEx fex) {
        super(context);
        File f = fex.file;
        setTitle(f.getName());
        // Window features must be requested before setContentView. Asking after content is added
        // throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_file_details);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Scales the dp sizes below to pixels. At density 2.0 the labels are 18px and 20px and the
        // padding is 12px.
        multiplier = context.getResources().getDisplayMetrics().density;
        textPaint = new TextPaint();
        textPaint.setTextSize(9 * multiplier);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        textPaint2 = new TextPaint();
        textPaint2.setTextSize(10 * multiplier);
        textPaint2.setAntiAlias(true);
        textPaint2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        extLeftPadding = 6 * multiplier;

        if (f.isDirectory())
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.folder);
        else {
            int resId = fex.getIconForFile();
            // The extension is the text after the last dot: "song.flac" gives "flac". "notes." or
            // a name with no dot gives "", which leaves the empty icon without a label.
            int ind = f.getName().lastIndexOf(".");
            String ext = "";
            if (ind != -1)
                ext = f.getName().substring(ind + 1);
            // Only 1 to 5 character extensions are drawn on the empty icon. Longer or empty ones
            // fall through to the plain resource. The archive branch has no length check.
            if (resId == R.drawable.icon_empty && ext.length() <= 5 && ext.length() > 0) {

                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_empty);
                // Draws onto a fresh ARGB_8888 copy because a Canvas needs a mutable bitmap, and a
                // decoded resource is immutable.
                Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(bmp2);
                cnv.drawBitmap(bmp, 0, 0, null);
                // The baseline sits one text size above the bottom edge. For a 96px icon at
                // density 2.0 that is 96 - 18 = 78.
                cnv.drawText(ext, extLeftPadding, bmp.getHeight() - textPaint.getTextSize(), textPaint);
                getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(bmp2));
            } else if (resId == R.drawable.icon_archive) {
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_archive);
                Bitmap bmp2 = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cnv = new Canvas(bmp2);
                cnv.drawBitmap(bmp, 0, 0, null);
                // On the archive icon the baseline is also raised by the padding. At density 2.0
                // on a 96px icon that is 96 - 20 - 12 = 64.
                cnv.drawText(ext, extLeftPadding, bmp.getHeight() - textPaint2.getTextSize() - extLeftPadding, textPaint2);
                getWindow().setFeatureDrawable(Window.FEATURE_LEFT_ICON, new BitmapDrawable(bmp2));

            } else
                getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resId);
        }

        TextView tv = (TextView) findViewById(R.id.file_detail_path);
        tv.setText(f.getAbsolutePath());

        String type = Utils.getMimeTypeForFile(fex);
        // Falls back to "File" when no MIME type is found. A directory is shown as "Directory"
        // whatever the lookup returned.
        if (type == null) type = "File";
        tv = (TextView) findViewById(R.id.file_detail_type);
        if (f.isDirectory()) type = "Directory";
        tv.setText(type);

        fileSizeInDetails = (TextView) findViewById(R.id.file_detail_size);

        tv = (TextView) findViewById(R.id.file_detail_modified);
        tv.setText(Utils.longToDateString(f.lastModified()));

        tv = (TextView) findViewById(R.id.file_detail_hidden);
        tv.setText(f.isHidden() ? "Yes" : "No");

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailsDialog.this.dismiss();
            }
        });
        // Started last, after fileSizeInDetails is assigned, because onPreExecute writes to that
        // view on the UI thread.
        new SizeInDetailsTask().execute(f);
    }

    class SizeInDetailsTask extends AsyncTask<File, String, Long> {
        @Override
        protected void onPreExecute() {
            fileSizeInDetails.setText("Calculating...");
        }

        @Override
        protected Long doInBackground(File... params) {
            // Runs off the UI thread, so sizing a large directory does not block the dialog.
            return FileUtils.sizeOf(params[0]);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            // A null result leaves "Calculating..." on screen.
            if (fileSizeInDetails != null && aLong != null)
                fileSizeInDetails.setText(Utils.readableFileSize(aLong));
        }
    }
}
