/*
 * Runs a copy or move in two stages. The constructor shows the dialog and posts one size request
 * per entry to a WorkerThread, whose replies reach handleMessage on the UI thread through
 * Handler(this). When the number of replies equals the number of entries, it stops that thread's
 * looper and starts CopyTask. CopyTask walks the entries in the background and counts bytes
 * against totalSize for the percent. On finish it swaps Stop for Done, reports how many entries
 * succeeded and refreshes the fragment's listing. cancelTask is written on the UI thread and read
 * by the task, hence volatile.
 */
package com.seldarex.winrar.rar.zip.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.winrar.rar.zip.FileManagerFragment;
import com.seldarex.winrar.rar.zip.FileUtils;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.SettingsActivity;
import com.seldarex.winrar.rar.zip.Utils;
import com.seldarex.winrar.rar.zip.WorkerThread;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies or moves the pasted entries into the destination folder, showing the file and percent
 * in the same layout as DeleteDialog. The total size comes from a WorkerThread first.
 */
public class CopyMoveDialog extends Dialog implements View.OnClickListener, Handler.Callback {

    private Activity activity;
    private FileManagerFragment fragment;
    private List<FileInfoEx> fileList;
    private File destination;
    private boolean move;
    private TextView progressText;
    private TextView totalProgressTV;
    private ProgressBar totalProgress;
    private Button doneButton;
    private Button stopButton;
    private WorkerThread sizeThread;
    /**
     * Replies received so far; compared with fileList.size() to tell when sizing is done.
     */
    private int sizedCount;
    /**
     * Sum of the reported sizes in bytes, the divisor of the percent.
     */
    private long totalSize;
    private volatile boolean cancelTask;

    public CopyMoveDialog(Activity activity, FileManagerFragment fragment, List<FileInfoEx> fexList, File destination, boolean move) {
        super(activity);
        this.activity = activity;
        this.fragment = fragment;
        // A copy of its own, because the caller clears its clipboard right after this call.
        this.fileList = new ArrayList<FileInfoEx>(fexList);
        this.destination = destination;
        this.move = move;
        setTitle(move ? "Move" : "Copy");
        // Back cannot close it; it stays until Done is pressed or auto-close dismisses it.
        setCancelable(false);
        setContentView(R.layout.dialog_file_delete);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        progressText = (TextView) findViewById(R.id.delete_progress_file);
        totalProgressTV = (TextView) findViewById(R.id.total_progress_text);
        totalProgress = (ProgressBar) findViewById(R.id.total_progress);
        doneButton = (Button) findViewById(R.id.dialogButtonOK);
        doneButton.setOnClickListener(this);
        // Done stays hidden until onPostExecute, so only Stop can be pressed while work runs.
        doneButton.setVisibility(View.INVISIBLE);
        stopButton = (Button) findViewById(R.id.dialogButtonCancel);
        stopButton.setOnClickListener(this);
        progressText.setText("Preparing...");
        show();

        // Each entry's size comes back to handleMessage; the copy starts once all have arrived.
        sizeThread = new WorkerThread(new Handler(this));
        sizeThread.start();
        // Messages can only be posted once getWorkHandler is non-null, so this yields until the
        // worker has set it up.
        while (sizeThread.getWorkHandler() == null) {
            Thread.yield();
        }
        for (FileInfoEx fex : fileList) {
            sizeThread.getWorkHandler().obtainMessage(WorkerThread.OPERATION_SIZE, fex.file).sendToTarget();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == WorkerThread.OPERATION_SIZE) {
            // The reply's obj is unboxed as a Long, so each reply must carry one.
            totalSize += (Long) msg.obj;
            // E.g. 3 entries need 3 replies; only then is the worker's looper stopped and the copy
            // begun, so the percent has its full total from the first byte.
            if (++sizedCount == fileList.size()) {
                sizeThread.getWorkHandler().getLooper().quit();
                new CopyTask().execute();
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialogButtonOK) {
            dismiss();
            // The hint appears only while auto-close is off and the auto_close_show_hint flag,
            // true unless saved otherwise, is still set.
            if (!SettingsActivity.isAutoCloseDialogs(activity) &&
                    PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_close_show_hint", true)) {
                Utils.showDialogToUser(activity);
            }
        } else if (v.getId() == R.id.dialogButtonCancel) {
            // The task sees the flag before its next file.
            cancelTask = true;
        }
    }

    /**
     * values[0] carries the status text and values[1] the percent, either may be null.
     */
    private class CopyTask extends AsyncTask<Void, String, Integer> {
        /**
         * Bytes copied so far, plus the recorded size of each entry moved by rename.
         */
        private long doneSize;
        /**
         * Starts at -1 so the first computed percent, even 0, is published.
         */
        private int shownPercent = -1;

        @Override
        protected Integer doInBackground(Void... params) {
            int success = 0;
            for (FileInfoEx fex : fileList) {
                // The target keeps the source's name directly inside the destination. In the check
                // below, the appended separators make a destination of /sd/a or /sd/a/b count as
                // inside the folder /sd/a, while /sd/ab does not. Once cancelTask is set, every
                // remaining entry is skipped this way.
                File target = new File(destination, fex.file.getName());
                // A taken name, or a folder pasted into itself, is skipped.
                if (cancelTask || target.exists()
                        || (destination.getAbsolutePath() + File.separator).startsWith(fex.file.getAbsolutePath() + File.separator)) {
                    continue;
                }
                try {
                    // A move tries a rename first, which copies no bytes. When the rename fails,
                    // as it can across storage volumes, the entry is copied and the source deleted
                    // afterwards.
                    if (move && fex.file.renameTo(target)) {
                        // A rename adds the entry's whole recorded size at once.
                        doneSize += fex.size;
                        success++;
                    } else if (copy(fex.file, target) && !cancelTask) {
                        if (move) {
                            // deleteQuietly removes a folder together with its contents and does
                            // not throw.
                            FileUtils.deleteQuietly(fex.file);
                        }
                        success++;
                    }
                } catch (IOException e) {
                    // An I/O error costs only this entry; the loop goes on with the next.
                    e.printStackTrace();
                }
            }
            return success;
        }

        /**
         * Copies a file, or a folder with all it holds; false when Stop ended it part way.
         */
        private boolean copy(File source, File target) throws IOException {
            if (cancelTask) {
                return false;
            }
            if (source.isDirectory()) {
                target.mkdirs();
                File[] files = source.listFiles();
                // listFiles gives null for a folder that cannot be read, which then copies as an
                // empty folder.
                if (files != null) {
                    for (File f : files) {
                        // A false from any child ends the walk at once and is passed up, so Stop
                        // ends every level.
                        if (!copy(f, new File(target, f.getName()))) {
                            return false;
                        }
                    }
                }
                return true;
            }
            // The null second value leaves the shown percent as it is.
            publishProgress(source.getName() + "\nTo " + target.getParent(), null);
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    doneSize += read;
                    // Only a new percent is shown, so a large file does not flood the UI thread.
                    int percent = totalSize == 0 ? 100 : (int) (doneSize * 100 / totalSize);
                    if (percent != shownPercent) {
                        shownPercent = percent;
                        // With totalSize 2000 and doneSize 1500 the percent is 75. A totalSize of
                        // 0 shows 100 instead of dividing by zero.
                        publishProgress(null, "" + percent);
                    }
                }
            } finally {
                // The streams are closed on every exit, and an IOException still reaches
                // doInBackground.
                in.close();
                out.close();
            }
            // Only copied files keep their source's modification time; folders made by mkdirs do
            // not.
            target.setLastModified(source.lastModified());
            return true;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (values[0] != null)
                progressText.setText(values[0]);
            if (values[1] != null) {
                // Turns back into the int that the task formatted.
                int progress = Integer.parseInt(values[1]);
                totalProgress.setProgress(progress);
                totalProgressTV.setText(progress + "%");
            }
        }

        @Override
        protected void onPostExecute(Integer success) {
            stopButton.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            totalProgress.setProgress(100);
            totalProgressTV.setText("100%");
            // Counts top-level entries, so a folder counts once however much it holds, e.g.
            // "Successfully copied 2 of 3 file(s)." when one entry was skipped.
            String result = String.format("Successfully %s %d of %d file(s).", move ? "moved" : "copied", success, fileList.size());
            progressText.setText(result);
            // With auto-close the same text appears as a toast, since the dialog holding it is
            // gone.
            if (SettingsActivity.isAutoCloseDialogs(activity)) {
                dismiss();
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
            // The listing is refreshed whether or not the dialog stays, so the pasted entries
            // show.
            fragment.refreshFilesList();
        }
    }
}
