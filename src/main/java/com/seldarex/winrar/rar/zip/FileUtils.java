package com.seldarex.winrar.rar.zip;

/**
 * The app's name for commons-io's file helpers (sizeOf, deleteQuietly, isSymlink).
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
