/*
 * Extends the listing record with the java.io.File it came from, a checked flag and an icon, and
 * sorts entries into kinds by file extension. getExtension takes the lowercase text after the last
 * dot, and each isX test compares it against a fixed set of extensions. isArchive joins two such
 * sets. getIconForFile runs these tests in a set order and returns the drawable resource id of the
 * first match, with a default icon when none matches.
 */
package com.seldarex.winrar.rar.zip.entity;

import android.graphics.drawable.Drawable;

import com.seldarex.winrar.rar.zip.R;

import java.io.File;

public class FileInfoEx extends FileInfo {

    public File file;
    public boolean checked;
    public Drawable icon;

    /**
     * The implicit super() still sets an empty name, zero time and size, and dir false; file and
     * icon stay null and checked stays false.
     */
    public FileInfoEx() {
    }

    public FileInfoEx(File file) {
        super();
        this.file = file;
        checked = false;
        // Values are copied once from the File, so later changes on disk are not seen; for a
        // missing path isDirectory is false and lastModified and length return 0.
        this.dir = file.isDirectory();
        this.fileName = file.getName();
        this.lastModified = file.lastModified();
        this.size = file.length();
    }

    public String getExtension() {
        // Only the last dot counts: 'backup.tar.gz' gives 'gz', '.hidden' gives 'hidden', 'notes.'
        // gives an empty string and 'README' gives an empty string; lowercasing lets 'PHOTO.JPG'
        // match 'jpg'.
        int dotPos = fileName.lastIndexOf('.');
        String ext;
        if (dotPos != -1) {
            ext = fileName.substring(dotPos + 1).toLowerCase();
        } else {
            ext = "";
        }
        return ext;
    }

    /**
     * Same rule as the instance method, for a bare name with no FileInfoEx; a null name throws
     * NullPointerException.
     */
    public static String getExtension(String name) {
        int dotPos = name.lastIndexOf('.');
        String ext;
        if (dotPos != -1) {
            ext = name.substring(dotPos + 1).toLowerCase();
        } else {
            ext = "";
        }
        return ext;
    }

    /**
     * Directories keep their whole name, so folder 'v1.2' stays 'v1.2', while file 'report.pdf'
     * becomes 'report'; the cut is at the last dot, so 'a.tar.gz' gives 'a.tar'.
     */
    public String getNameWithoutExt() {
        String fname;
        if (!dir) {
            int dotPos = fileName.lastIndexOf('.');
            if (dotPos != -1) {
                fname = fileName.substring(0, dotPos);
            } else {
                fname = fileName;
            }
        } else {
            fname = fileName;
        }
        return fname;
    }

    /**
     * True for the five formats that have their own icons, or for any extension accepted by
     * isArchive2.
     */
    public boolean isArchive() {
        String ext = getExtension();
        return (ext.equals("7z") || ext.equals("zip") || ext.equals("rar") || ext.equals("tar") || ext.equals("gz")
                || isArchive2());
    }

    public boolean isImage() {
        String ext = getExtension();
        return (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("bmp") || ext.equals("gif"));
    }

    public boolean isXml() {
        String ext = getExtension();
        return ext.equals("xml");
    }

    public boolean isAudio() {
        String ext = getExtension();
        return (ext.equals("mp3") || ext.equals("wav") || ext.equals("ogg") || ext.equals("midi"));
    }

    public boolean isVideo() {
        String ext = getExtension();
        return (ext.equals("avi") || ext.equals("mpg") || ext.equals("3gp") || ext.equals("wmv") || ext.equals("mp4") || ext.equals("mkv") || ext.equals("m4v"));
    }

    public boolean isWordDoc() {
        String ext = getExtension();
        return (ext.equals("doc") || ext.equals("docx") || ext.equals("rtf") || ext.equals("odt"));
    }

    public boolean isExcelDoc() {
        String ext = getExtension();
        return (ext.equals("xls") || ext.equals("xlsx") || ext.equals("csv") || ext.equals("xmls") || ext.equals("ods"));
    }

    public boolean isHtml() {
        String ext = getExtension();
        return (ext.equals("htm") || ext.equals("html") || ext.equals("php") || ext.equals("xhtml"));
    }

    public boolean isPresentation() {
        String ext = getExtension();
        return (ext.equals("pps") || ext.equals("ppsx") || ext.equals("ppt") || ext.equals("odp"));
    }

    public boolean isText() {
        String ext = getExtension();
        return (ext.equals("txt") || ext.equals("cfg") || ext.equals("ini"));
    }

    /**
     * Extensions here share the generic archive icon in getIconForFile rather than having one
     * each.
     */
    public boolean isArchive2() {
        String ext = getExtension();
        return (ext.equals("001") || ext.equals("bz2") || ext.equals("xz") || ext.equals("jar") || ext.equals("cab")
                || ext.equals("tgz") || ext.equals("tbz") || ext.equals("bz") || ext.equals("arj")
                || ext.equals("lzma") || ext.equals("xar") || ext.equals("iso") || ext.equals("bzip2")
                || ext.equals("zipx") || ext.equals("mtb") || ext.equals("deb") || ext.equals("rpm"));
    }

    /**
     * Returns an R.drawable id, not a Drawable; the first true test wins, so the five archive
     * formats and pdf are matched before the generic groups, and image extensions have no branch,
     * so 'jpg' ends at icon_empty.
     */
    public int getIconForFile() {
        int iconId;
        // "|^" is the name of the entry that leads one folder up
        if (fileName.equals("|^")) {
            iconId = R.drawable.up;
        } else {
            // The extension is computed once for the direct comparisons, but each isX call below
            // computes it again.
            String ext = getExtension();
            if (ext.equals("7z")) {
                iconId = R.drawable.icon_7zip;
            } else if (ext.equals("zip")) {
                iconId = R.drawable.icon_zip;
            } else if (ext.equals("rar")) {
                iconId = R.drawable.icon_rar;
            } else if (ext.equals("tar")) {
                iconId = R.drawable.icon_tar;
            } else if (ext.equals("gz")) {
                iconId = R.drawable.icon_gzip;
            } else if (ext.equals("pdf")) {
                iconId = R.drawable.icon_pdf;
            } else if (isArchive2()) {
                iconId = R.drawable.icon_archive;
            } else if (isAudio()) {
                iconId = R.drawable.icon_audio;
            } else if (isVideo()) {
                iconId = R.drawable.icon_video;
            } else if (isHtml()) {
                iconId = R.drawable.icon_html;
            } else if (isXml()) {
                iconId = R.drawable.icon_xml;
            } else if (isText()) {
                iconId = R.drawable.icon_text;
            } else if (isWordDoc()) {
                iconId = R.drawable.icon_word;
            } else if (isExcelDoc()) {
                iconId = R.drawable.icon_excel;
            } else if (isPresentation()) {
                iconId = R.drawable.icon_presentation;
            } else {
                iconId = R.drawable.icon_empty;
            }
        }
        return iconId;
    }


}//EOF FileInfoEx
