/*
 * Holds a file's name, its length in bytes and whether it is core.
 */
package com.lorrelia.synchronizer;

public class FileEntry {

	String name;
	
	long length;
	
	boolean isCore;

	public FileEntry(String fileName, long fileLength, boolean coreFile) {
		this.name = fileName;
		this.length = fileLength;
		this.isCore = coreFile;
	}
}
