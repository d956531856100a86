/*
 * Static helpers shared across the app: human-readable sizes and durations, date formatting, MIME
 * lookup by extension, the app's temp directory on external storage, a byte-by-byte stream
 * comparison, and a one-time hint dialog that points to settings.
 */
package com.seldarex.winrar.rar.zip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class Utils {

    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The number of whole 1024 steps picks the unit. For 1536, log10(1536)/log10(1024) ≈ 1.06,
        // which truncates to 1, giving "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String millisToString(long milliseconds) {
        String ret = "";
        // Example: 3725000 ms gives 1 hour, 2 minutes and 5 seconds, so "1h 2m 5s". Hours are
        // taken modulo 24, so whole days do not appear.
        int seconds = (int) (milliseconds / 1000) % 60;
        int minutes = (int) ((milliseconds / (1000 * 60)) % 60);
        int hours = (int) ((milliseconds / (1000 * 60 * 60)) % 24);

        if (hours > 0){
            ret += hours + "h ";
        }
        if (minutes > 0){
            ret += minutes + "m ";
        }
        if (seconds > 0) {
            ret += seconds + "s ";
        }

        // Zero parts are omitted, and a duration under one second falls back to "0s".
        return ret.trim().length() == 0 ? "0s" : ret.trim();
    }

    public static String longToDateString(long millis) {
        Date date = new Date(millis);
        // "hh" is the 12-hour clock, so the "a" AM/PM marker is what tells morning from evening.
        return "" + DateFormat.format("dd/MM/yyyy hh:mm a", date);
    }

    public static String getMimeTypeForFile(FileInfoEx newFile) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        return map.getMimeTypeFromExtension(newFile.getExtension().toLowerCase());
    }

    /**
     * A name with no dot yields an empty extension, and that empty string is what gets passed to
     * the lookup.
     */
    public static String getMimeTypeForFile(String newFile) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        int ind = newFile.lastIndexOf('.');
        String ext = "";
        if (ind != -1) {
            ext = newFile.substring(ind + 1).toLowerCase();
        }
        return map.getMimeTypeFromExtension(ext);
    }

    public static String getTempPath(Context context) {
        return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/temp/";
    }

    /**
     * Reads one byte at a time from each stream and returns true only when both hold the same
     * bytes and end together. Neither stream is closed, and both are left at the point where
     * comparison stopped.
     */
    public static boolean contentEquals(InputStream input1, InputStream input2) throws IOException {
        boolean equal = false;
        if (!(input1 instanceof BufferedInputStream)) {
            input1 = new BufferedInputStream(input1);
        }
        if (!(input2 instanceof BufferedInputStream)) {
            input2 = new BufferedInputStream(input2);
        }

        int ch = input1.read();
        while (-1 != ch) {
            int ch2 = input2.read();
            if (ch != ch2) {
                return equal;
            }
            ch = input1.read();
        }
        // Once input1 is exhausted, input2 must also be at its end; otherwise it is longer and the
        // result stays false.
        int ch2 = input2.read();
        if (ch2 == -1) {
            equal = true;
        }
        return equal;
    }

    public static void showDialogToUser(final Context context){
        new AlertDialog.Builder(context).
                setTitle("Info").
                setMessage("Dialogs can be set to close automatically after operation finished. Would you like to configure this in Settings?").
                setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        // Both buttons clear "auto_close_show_hint"; the positive button also
                        // opens SettingsActivity.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_close_show_hint",false).commit();
                    }
                }).
                setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_close_show_hint",false).commit();
                        context.startActivity(new Intent(context,SettingsActivity.class));
                    }
                }).show();
    }
}
