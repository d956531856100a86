package com.seldarex.winrar.rar.zip.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.seldarex.winrar.rar.zip.FileManagerActivity;
import com.seldarex.winrar.rar.zip.FileManagerFragment;
import com.seldarex.winrar.rar.zip.FileUtils;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.SettingsActivity;
import com.seldarex.winrar.rar.zip.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Shows progress while deleting a list of files and folders; the confirm prompt is shown first,
 * and this dialog appears only after the user answers Yes.
 */
public class DeleteDialog extends Dialog implements View.OnClickListener {

    private FileManagerFragment fragment;
    private TextView deleteProgressText;
    private TextView totalProgressTV;
    private List<File> fileList;
    private int success;
    private int total;
    private Button doneButton;
    private Button stopButton;
    private ProgressBar totalProgress;
    private FileManagerActivity activity;
    private volatile boolean cancelTask;

    /**
     * The context must be a FileManagerActivity, since it is cast directly and used for settings
     * lookups and toasts.
     */
    public DeleteDialog(Context context, FileManagerFragment fragment, List<File> fileList) {
        super(context);
        this.activity = (FileManagerActivity) context;
        this.fragment = fragment;
        this.fileList = fileList;
        setTitle("Delete");
        // Not cancelable, so the only ways out are the Stop and Done buttons; Stop ends the
        // deletion at the next file and never closes the dialog.
        setCancelable(false);
        setContentView(R.layout.dialog_file_delete);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        deleteProgressText = (TextView) findViewById(R.id.delete_progress_file);
        totalProgressTV = (TextView) findViewById(R.id.total_progress_text);
        doneButton = (Button) findViewById(R.id.dialogButtonOK);
        doneButton.setOnClickListener(this);
        stopButton = (Button) findViewById(R.id.dialogButtonCancel);
        stopButton.setOnClickListener(this);
        cancelTask = false;

        totalProgress = (ProgressBar) findViewById(R.id.total_progress);
        // The question names the single file when there is one, otherwise it gives the count, e.g.
        // "delete 3 files.?". Choosing No starts nothing, and this dialog is never shown.
        new AlertDialog.Builder(context).setTitle("Confirm action")
                .setMessage("Do you really want to delete " + ((fileList.size() == 1) ? fileList.get(0).getName() : fileList.size() + " files.") + "?")
                .setPositiveButton("Yes", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteTask().execute();
                    }
                }).setNegativeButton("No", new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialogButtonOK) {
            dismiss();
            // The hint about auto-close is offered only when auto-close is off and the
            // "auto_close_show_hint" preference is still true, which is its default.
            if (!SettingsActivity.isAutoCloseDialogs(activity) &&
                    PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("auto_close_show_hint", true)) {
                Utils.showDialogToUser(activity);
            }
        } else if (v.getId() == R.id.dialogButtonCancel) {
            // The deletion reads the flag before each file and stops there.
            cancelTask = true;
        }
    }

    /**
     * values[0] carries the status text and values[1] carries the percent as a string; either one
     * may be null so the other is left unchanged.
     */
    private class DeleteTask extends AsyncTask<String, String, Boolean> {
        private int delLength;
        private int currentLength;

        public DeleteTask() {
            // Resets the outer counter so a fresh task counts from zero.
            success = 0;
        }

        @Override
        protected void onPreExecute() {
            doneButton.setVisibility(View.INVISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            currentLength = 0;
            delLength = 0;
            // The dialog first becomes visible here, once the user has confirmed.
            DeleteDialog.this.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (deleteProgressText != null && values[0] != null)
                deleteProgressText.setText(values[0]);

            if (totalProgress != null && totalProgressTV != null && values[1] != null) {
                // values[1] is always produced from an int in this task, so parsing it cannot
                // fail.
                int progress = Integer.parseInt(values[1]);
                totalProgress.setProgress(progress);
                totalProgressTV.setText(progress + "%");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // First pass counts plain files so the second pass can turn each deletion into a
            // percentage; a top-level entry that cannot be counted adds nothing to the total.
            if (fileList != null) {
                publishProgress(new String[]{"Preparing...", null});
                for (File f : fileList) {
                    try {
                        delLength += countOf(f);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // total is the file count that gets shown, not the number of entries selected,
                // e.g. one folder holding 4 files gives "x of 4".
                total = delLength;
                boolean ret = true;
                for (File f : fileList) {
                    if (cancelTask) {
                        break;
                    }
                    // Uses &= instead of && so every entry is attempted even after one fails.
                    ret &= deleteQuietly(f);
                }
                return ret;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            stopButton.setVisibility(View.INVISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            // Forced to 100% because skipped or failed files can leave the ratio below that.
            totalProgress.setProgress(100);
            totalProgressTV.setText("100%");
            if (deleteProgressText != null)
                deleteProgressText.setText(String.format("Successfully deleted %d of %d file(s).", success, total));

            if (SettingsActivity.isAutoCloseDialogs(activity)) {
                DeleteDialog.this.dismiss();
                Toast.makeText(activity, String.format("Successfully deleted %d of %d file(s).", success, total),
                        Toast.LENGTH_LONG).show();
            }
            // The list is refreshed even after a partial failure, so it reflects what is really
            // left on disk.
            fragment.refreshFilesList();
        }

        /**
         * Deletes a file, never throwing an exception. If file is a directory, delete it and all sub-directories.
         * <p/>
         * The difference between File.delete() and this method are: <ul> <li>A directory to be deleted does not have to
         * be empty.</li> <li>No exceptions are thrown when a file or directory cannot be deleted.</li> </ul>
         *
         * @param file file or directory to delete, can be <code>null</code>
         * @return <code>true</code> if the file or directory was deleted, otherwise <code>false</code>
         */
        public boolean deleteQuietly(File file) {
            // Directories are emptied first, since File.delete fails on a non-empty directory; any
            // error during cleaning is swallowed so the directory delete below is still attempted.
            if (file == null) {
                return false;
            }
            try {
                if (file.isDirectory()) {
                    // As in deleteDirectory, a linked folder's target is not emptied; only the
                    // link itself is removed below.
                    if (!FileUtils.isSymlink(file)) {
                        cleanDirectory(file);
                    }
                    publishProgress(new String[]{"Deleting Folder - " + file.getAbsolutePath(), null});
                } else {
                    publishProgress(new String[]{"Deleting File - " + file.getName() + "\nFrom" + file.getParent(), null});
                }
            } catch (Exception ignored) {
            }

            try {
                if (file.isDirectory()) {
                    // Files inside the directory were already counted in forceDelete; the
                    // directory itself never adds to success or to the progress.
                    return file.delete();
                } else {
                    boolean ret = file.delete();
                    if (ret) {
                        success++;
                    }

                    currentLength++;
                    // If delLength is 0, the division gives NaN or Infinity, and the int cast
                    // turns that into 0 or Integer.MAX_VALUE, so the bar is clamped. For example,
                    // 3 of 8 files gives 37.
                    int ratio = (int) (((double) currentLength / (double) delLength) * 100D);
                    publishProgress(new String[]{null, "" + ratio});

                    return ret;
                }
            } catch (Exception ioe) {
                return false;
            }
        }

        /**
         * Cleans a directory without deleting it.
         *
         * @param directory directory to clean
         * @throws IOException          in case cleaning is unsuccessful
         * @throws IllegalArgumentException if directory does not exist or is not a directory
         */
        public void cleanDirectory(File directory) throws IOException {
            if (!directory.exists()) {
                String message = directory + " does not exist";
                throw new IllegalArgumentException(message);
            }

            if (!directory.isDirectory()) {
                String message = directory + " is not a directory";
                throw new IllegalArgumentException(message);
            }

            File[] files = directory.listFiles();
            if (files == null) {  // null if security restricted
                throw new IOException("Failed to list contents of " + directory);
            }

            // Only the last failure is kept and rethrown after all entries have been tried, so one
            // bad file does not stop the rest from being deleted.
            IOException exception = null;
            for (File file : files) {
                if (cancelTask) {
                    throw new IOException("Stopped");
                }
                try {
                    forceDelete(file);
                } catch (IOException ioe) {
                    exception = ioe;
                }
            }

            if (null != exception) {
                throw exception;
            }
        }

        /**
         * Deletes a file. If file is a directory, delete it and all sub-directories.
         * <p/>
         * The difference between File.delete() and this method are: <ul> <li>A directory to be deleted does not have to
         * be empty.</li> <li>You get exceptions when a file or directory cannot be deleted. (java.io.File methods
         * returns a boolean)</li> </ul>
         *
         * @param file file or directory to delete, must not be <code>null</code>
         * @throws NullPointerException  if the directory is <code>null</code>
         * @throws FileNotFoundException if the file was not found
         * @throws IOException           in case deletion is unsuccessful
         */
        public void forceDelete(File file) throws IOException {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                boolean filePresent = file.exists();
                // Counted before the delete, so failed files still move the ratio forward.
                currentLength++;
                publishProgress(new String[]{"Deleting File - " + file.getName() + "\nFrom" + file.getParent(), null});
                if (!file.delete()) {
                    // The file's existence is checked before the delete, so a file that was
                    // already gone gets FileNotFoundException and a file that would not delete
                    // gets IOException.
                    if (!filePresent) {
                        throw new FileNotFoundException("File does not exist: " + file);
                    }
                    String message = "Unable to delete file: " + file;
                    throw new IOException(message);
                } else {
                    success++;
                    int ratio = (int) (((double) currentLength / (double) delLength) * 100D);
                    publishProgress(new String[]{null, "" + ratio});
                }
            }
        }

        /**
         * Deletes a directory recursively.
         *
         * @param directory directory to delete
         * @throws IOException in case deletion is unsuccessful
         */
        public void deleteDirectory(File directory) throws IOException {
            if (!directory.exists()) {
                return;
            }

            // The contents of a symlinked directory are not cleared; only the link itself is
            // removed.
            if (!FileUtils.isSymlink(directory)) {
                cleanDirectory(directory);
            }

            publishProgress(new String[]{"Deleting Folder - " + directory.getAbsolutePath(), null});
            if (!directory.delete()) {
                String message =
                        "Unable to delete directory " + directory + ".";
                throw new IOException(message);
            }
        }

        /**
         * Counts the number of file(s) in a file or a directory.
         *
         * @param file file to count
         * @return count of file(s)
         */
        public long countOf(File file) {
            // A missing top-level entry throws here, and the caller catches it and treats the
            // count as zero.
            if (!file.exists()) {
                String message = file + " does not exist";
                throw new IllegalArgumentException(message);
            }

            if (file.isDirectory()) {
                return countOfDirectory(file);
            } else {
                return 1; // file exists
            }
        }

        /**
         * Counts the number of files in a directory recursively.
         *
         * @param directory directory to count
         * @return count of file(s)
         */
        public long countOfDirectory(File directory) {

            File[] files = directory.listFiles();
            // listFiles gives null when the directory cannot be read, so it counts as empty.
            if (files == null) {
                return 0L;
            }
            long size = 0;

            for (File file : files) {
                try {
                    size += countOf(file);
                    // Stops adding once the long overflows and goes negative.
                    if (size < 0) {
                        break;
                    }
                } catch (Exception ioe) {
                    // Skip entries that can't be counted, e.g. ones that no longer exist.
                }
            }

            return size;
        }
    }
}
