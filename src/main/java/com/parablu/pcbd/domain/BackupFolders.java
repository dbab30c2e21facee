/*
 * Holds one folder path string behind a plain getter and setter, with no checks.
 */
package com.parablu.pcbd.domain;

/**
 * A folder path a policy backs up.
 */
public class BackupFolders {

	private String folderPath;

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
