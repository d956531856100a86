/*
 * Holds an archive's summary: unpacked and packed byte sizes, file and folder counts, and
 * free-form extra text.
 */
package com.seldarex.winrar.rar.zip.entity;

public class ArchiveDetails {

	public long unpackSize;
	public long packSize;
	public int fileCount;
	public int folderCount;
	public String otherInfo;

	public ArchiveDetails(long unpackSize, long packSize, int fileCount,
			int folderCount, String otherInfo) {
		this.unpackSize = unpackSize;
		this.packSize = packSize;
		this.fileCount = fileCount;
		this.folderCount = folderCount;
		this.otherInfo = otherInfo;
	}

	@Override
	public String toString() {
		// Each figure goes on its own line, then a blank line and a dashed separator come before
		// otherInfo.
		return "Unpack Size : " + unpackSize + "\n" + "Pack Size  : " + packSize
				+ "\n" + "File Count : " + fileCount + "\n" + "Folder Count : "
				+ folderCount + "\n\n" + "----------\n" + otherInfo;
	}
}//EOF ArchiveDetails
