/*
 * Plain record of one listing entry: name, modification time, byte size and a directory flag.
 */
package com.seldarex.winrar.rar.zip.entity;

public class FileInfo {

    public String fileName;
    public long lastModified;
    public long size;
    public boolean dir;

    /**
     * The modified int widens to long, and isdir comes before filesize even though the fields are
     * declared in another order.
     */
    public FileInfo(String name, int modified, boolean isdir, long filesize) {
        fileName = name;
        lastModified = modified;
        size = filesize;
        dir = isdir;
    }

    public FileInfo() {
        fileName = "";
        lastModified = 0;
        size = 0;
        dir = false;
    }

    @Override
    public String toString() {
        return fileName + ", " + size + ", " + lastModified;
    }

}//EOF FileInfo
