/*
 * Comparator for FileInfoEx listings, such as the picker's Collections.sort call, that groups
 * entries by their dir flag and then sorts by name.
 */
package com.seldarex.winrar.rar.zip;

import android.content.Context;

import com.seldarex.winrar.rar.zip.entity.FileInfoEx;

import java.util.Comparator;

/**
 * Orders folders before files, then by name ignoring case.
 */
public class FileComparator implements Comparator<FileInfoEx> {

	public FileComparator(Context context) {
	}

	@Override
	public int compare(FileInfoEx lhs, FileInfoEx rhs) {
		if (lhs.dir != rhs.dir) {
			// Only one side is a folder at this point, and that side sorts first; e.g. a folder
			// "b" comes before a file "a".
			return lhs.dir ? -1 : 1;
		}
		return lhs.fileName.compareToIgnoreCase(rhs.fileName);
	}
}
