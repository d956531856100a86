/*
 * Wraps the native p7zip-jni library around one archive path, so the app can list it and start
 * compress, update, delete or extract jobs on it. A constructor records the path and derives a
 * destination folder. The listing methods call native code once and cache the flat entry list in
 * mEntries, which entries(String) then folds into one directory level. Each job method starts a
 * thread that calls nativeExecute with a fresh ProgressDialog2 and an UPDATE_OPTION code.
 * getPassword blocks its worker thread until the UI-thread dialog from showGetPasswordDialog
 * writes archivePassword.
 */
package com.seldarex.unarchiver;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.seldarex.winrar.rar.zip.FileManagerFragment;
import com.seldarex.winrar.rar.zip.R;
import com.seldarex.winrar.rar.zip.SettingsActivity;
import com.seldarex.winrar.rar.zip.entity.ArchiveDetails;
import com.seldarex.winrar.rar.zip.entity.FileInfo;
import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class P7Zip
{

    /**
     * Operation codes passed both to ProgressDialog2 and as the method argument of nativeExecute.
     */
    public static final int UPDATE_OPTION_ADD = 0;
    public static final int UPDATE_OPTION_UPDATE = 1;
    public static final int UPDATE_OPTION_DELETE = 2;
    public static final int UPDATE_OPTION_EXTRACT = 3;
    public static final int UPDATE_OPTION_EXTRACT2 = 4;

    /**
     * Full archive path; null means closed, as isOpened tests.
     */
    private String mName;

    /**
     * Folder that results go to, by default the archive's parent folder as derived in open.
     */
    private String mDestName;

    /**
     * Flat list of every archive entry, fetched from native code on first need and cached until
     * clearEntries or close.
     */
    private ArrayList<FileInfo> mEntries;

    /**
     * Stays false if the library fails to load, and each method that calls native code checks it
     * first.
     */
    protected static boolean sLoaded = false;

    private Context context;

    private FileManagerFragment fragment;

    /**
     * Reset to false before each delete, update or extract job.
     */
    private boolean cancelExtract = false;

    /**
     * Dialog of the job started most recently.
     */
    private ProgressDialog2 pd2;

    // to store the details about archive such as unpackSize, packSize, etc
    private ArchiveDetails arcDetails;

    // Sleep time between checks for provided password from a activity
    public static final long THREAD_SLEEP_TIME = 200;
    // Holds the password provided by the user
    private volatile String archivePassword;

    /**
     * Created only by the constructors that take a file name, so it is null for objects built with
     * the two-argument constructor.
     */
    private ProgressDialog listProgressDialog;

    static
    {
        try
        {
            // A failure here is caught and only printed, so the class still loads and its methods
            // fall back to their no-library paths.
            System.loadLibrary("p7zip-jni");
            sLoaded = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets no archive path, so isOpened returns false for objects built this way.
     */
    public P7Zip(Context context, FileManagerFragment fragment)
    {
        this.context = context;
        this.fragment = fragment;
    }

    public P7Zip(Context context, FileManagerFragment fragment, String filename) throws IOException
    {
        this.context = context;
        this.fragment = fragment;

        this.listProgressDialog = new ProgressDialog(context);
        listProgressDialog.setMessage(context.getString(R.string.file_list_msg));
        listProgressDialog.setCancelable(false);

        open(filename);
    }

    public P7Zip(Context context, FileManagerFragment fragment, File fn) throws IOException
    {
        this.context = context;
        this.fragment = fragment;

        this.listProgressDialog = new ProgressDialog(context);
        listProgressDialog.setMessage(context.getString(R.string.file_list_msg));
        listProgressDialog.setCancelable(false);

        // A null file is rejected here because open would otherwise receive no path.
        if (fn == null || !open(fn.getAbsolutePath()))
        {
            throw new IOException();
        }
    }

    /**
     * Records the path and takes everything before the last '/' as the destination, so
     * "/sdcard/a/b.zip" gives "/sdcard/a". A path with no '/' makes substring(0, -1) throw
     * StringIndexOutOfBoundsException. The method always returns true when it does not throw.
     */
    private boolean open(String filename) throws IOException
    {
        if (filename == null)
        {
            throw new IOException();
        }
        mName = filename;
        mDestName = filename.substring(0, filename.lastIndexOf('/'));
        return true;
    }

    public void setDestFolder(String destFolder)
    {
        mDestName = destFolder;
    }

    public String getDestFolder()
    {
        return mDestName;
    }

    public boolean isOpened()
    {
        return mName != null;
    }

    /**
     * Drops the path, the cached entries and the destination, after which isOpened returns false.
     */
    public void close()
    {
        mName = null;
        if (mEntries != null)
        {
            mEntries.clear();
        }
        mEntries = null;
        mDestName = null;
    }

    /**
     * Returns "No value" when the native library did not load.
     */
    public String sayHello()
    {
        String hello = "No value";
        if (sLoaded)
        {
            hello = nativeSayHello();
        }
        return hello;
    }

    /**
     * Loads the entry list from native code on the first call and caches it. If native returns
     * null, an empty list is returned but mEntries stays null, so the next call tries again.
     * Without the library this returns mEntries as is, which may be null.
     */
    public ArrayList<FileInfo> entries()
    {
        if (sLoaded && mEntries == null)
        {
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    listProgressDialog.show();
                }
            });
            mEntries = nativeGetEntries(mName);
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    listProgressDialog.dismiss();
                }
            });
            if (mEntries == null)
            {
                return new ArrayList<FileInfo>();
            }
        }
        return mEntries;
    }

    public void clearEntries()
    {
        if (mEntries != null)
        {
            mEntries.clear();
            mEntries = null;
        }
    }

    /**
     * Lists the direct children of one folder inside the archive. A trailing separator is added,
     * so "docs" becomes "docs/", and an empty path lists the top level. Entry "docs/a.txt" yields
     * "a.txt" with its own dir flag, while "docs/sub/b.txt" yields "sub" marked as a folder.
     */
    public ArrayList<FileInfoEx> entries(String path)
    {
        ArrayList<FileInfoEx> ret = new ArrayList<FileInfoEx>();
        if (sLoaded)
        {
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    listProgressDialog.show();
                }
            });
            if (mEntries == null)
            {
                mEntries = nativeGetEntries(mName);
            }
            if (mEntries != null)
            {
                if (path.length() != 0 && !path.endsWith(File.separator))
                {
                    path = path + File.separator;
                }
                int pathLen = path.length();
                for (FileInfo singleFile : mEntries)
                {
                    if (singleFile.fileName.startsWith(path))
                    {
                        FileInfoEx newFile = new FileInfoEx();
                        // Searching from pathLen finds the first '/' past the prefix, which marks
                        // a deeper level.
                        int nInd = singleFile.fileName.indexOf('/', pathLen);
                        if (nInd == -1)
                        {
                            newFile.fileName = singleFile.fileName.substring(pathLen);
                            newFile.dir = singleFile.dir;
                        }
                        else
                        {
                            newFile.fileName = singleFile.fileName.substring(pathLen, nInd);
                            newFile.dir = true;
                        }

                        // For a folder implied by a deeper entry, size and date come from that
                        // deeper entry.
                        newFile.size = singleFile.size;
                        newFile.lastModified = singleFile.lastModified;
                        newFile.checked = false;

                        // Only folders are de-duplicated, so many files under "sub" give one "sub"
                        // row. Two file entries with the same name both stay.
                        boolean found = false;
                        for (FileInfoEx f : ret)
                        {
                            if (newFile.dir && newFile.fileName.equals(f.fileName))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            ret.add(newFile);
                        }

                    }
                }
            }
            ((Activity) context).runOnUiThread(new Runnable()
            {
                public void run()
                {
                    listProgressDialog.dismiss();
                }
            });
        }
        return ret;
    }

    public String getName()
    {
        return mName;
    }

    /** Get the ArchiveInfo in String format. */
    public String getArchiveInfo()
    {
        return arcDetails.toString();
    }

    /**
     * Takes the text after the last '/', so "/sdcard/a/b.zip" gives "b.zip".
     */
    public String getOnlyName()
    {
        return mName.substring(mName.lastIndexOf('/') + 1);
    }

    /**
     * Needs the entries to be loaded first, since mEntries is null before any listing and after
     * close.
     */
    public int size()
    {
        return mEntries.size();
    }

    public void compressArchive(final String[] incList, final String[] switches)
    {
        if (sLoaded)
        {
            // Every operation runs on its own thread with its own dialog. pd2 is replaced, so
            // once a second one starts, getProgressDialog returns only the newest.
            final ProgressDialog2 progress = pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_ADD, false);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Uses the captured progress rather than pd2, so this thread keeps reporting
                    // to its own dialog.
                    nativeExecute(progress, mName, UPDATE_OPTION_ADD, switches, incList);
                }
            }, "Compressing...").start();
        }
    }

    /**
     * Adds the given files using the add code with no switches.
     */
    public void updateArchive(final String[] incList)
    {
        if (sLoaded)
        {
            final ProgressDialog2 progress = pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_ADD, false);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeExecute(progress, mName, UPDATE_OPTION_ADD, null, incList);
                }
            }, "Updating...").start();
        }
    }

    public void deleteSelected(final String[] incList, final String[] switches)
    {
        if (sLoaded)
        {
            // Unlike the other jobs, this passes true as the dialog's last argument.
            final ProgressDialog2 progress = pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_DELETE, true);
            cancelExtract = false;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeExecute(progress, mName, UPDATE_OPTION_DELETE, switches, incList);
                }
            }, "Deleting...").start();
        }
    }

    public void updateSelected(final String[] incList)
    {
        if (sLoaded)
        {
            final ProgressDialog2 progress = pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_UPDATE, false);
            cancelExtract = false;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // 7-Zip's -w switch sets the working folder, taken here from the app settings.
                    String[] switches =
                    { "-w" + SettingsActivity.getWorkDir(context) };
                    nativeExecute(progress, mName, UPDATE_OPTION_UPDATE, switches, incList);
                }
            }, "Deleting...").start();
        }
    }

    public void extractAll(final String[] incList, final String[] switches)
    {
        if (sLoaded)
        {
            final ProgressDialog2 progress = pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_EXTRACT, false);
            cancelExtract = false;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeExecute(progress, mName, UPDATE_OPTION_EXTRACT, switches, incList);
                }
            }, "Extracting...").start();
        }
    }

    /**
     * Reads incList[0], so an empty list throws ArrayIndexOutOfBoundsException before any thread
     * starts. Auto-close and the file name are set on the dialog before the thread starts, so both
     * are in place for the whole job.
     */
    public void extractSingle(final String[] incList, final String[] switches)
    {
        if (sLoaded)
        {
            final ProgressDialog2 progress = pd2 = new ProgressDialog2(context, fragment, UPDATE_OPTION_EXTRACT, false);
            cancelExtract = false;
            pd2.setAutoClose(true);
            pd2.setOpenFileName(incList[0]);
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeExecute(progress, mName, UPDATE_OPTION_EXTRACT, switches, incList);
                }
            }, "Extracting...").start();
        }
    }

    /**
     * Replaces any earlier details, so getArchiveInfo reports the latest call.
     */
    public void arcInfoCallback(long unpackSize, long packSize, int fileCount, int folderCount, String compressionMethod)
    {
        arcDetails = new ArchiveDetails(unpackSize, packSize, fileCount, folderCount, compressionMethod);
    }

    /**
     * Posts the Toast to the UI thread, so this may be called from a worker thread.
     */
    public void listErrorCallback(final String message)
    {
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public ProgressDialog2 getProgressDialog()
    {
        return pd2;
    }

    /*
     * Shows the password dialog and blocks until the user answers; an empty
     * answer (cancel) yields null.
     */
    public synchronized String getPassword()
    {
        ((Activity) context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showGetPasswordDialog();
            }
        });
        // Polls every THREAD_SLEEP_TIME milliseconds, 200, until a button writes the field; an
        // interrupt is printed and the wait goes on.
        do
        {
            try
            {
                Thread.sleep(THREAD_SLEEP_TIME);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        while (archivePassword == null);

        String pass;
        if (archivePassword.length() > 0)
        {
            pass = new String(archivePassword);
        }
        else
        {
            pass = null;
        }
        archivePassword = null;
        return pass;
    }

    /* Displays a dialog asking user for the password */
    public void showGetPasswordDialog()
    {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.enter_password_txt);
        dialog.setContentView(R.layout.password_dialog_layout);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Not cancelable, so only the two buttons close it, and each of them sets archivePassword,
        // which ends the wait in getPassword.
        dialog.setCancelable(false);

        final EditText passText = (EditText) dialog.findViewById(R.id.password_text);
        CheckBox showPass = (CheckBox) dialog.findViewById(R.id.show_password);
        showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked shows the typed text in plain form; unchecked masks it again.
                if (isChecked)
                {
                    passText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                else
                {
                    passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                archivePassword = passText.getText().toString();
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The empty string is the cancel signal that getPassword turns into null.
                archivePassword = "";
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private native static String nativeSayHello();

    private native static String nativeGetVersion();

    private native static void nativeExtractFile(String name, String fullName);

    /**
     * method takes one of the UPDATE_OPTION codes.
     */
    private native void nativeExecute(ProgressDialog2 pd, String name, int method, String[] switches, String files[]);

    private native ArrayList<FileInfo> nativeGetEntries(String name);

    private native void nativeExtractAll(ProgressDialog2 pd, String name, String dstPathName, String fullNames[]);

    private native static byte[] nativeGetData(String zipName, String entryName);

}
