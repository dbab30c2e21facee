/*
 * Has no @Document annotation; it is stored embedded in a policy's excludedFolders list.
 */
package com.parablu.pcbd.domain;

/**
 * A folder path a policy leaves out.
 */
public class ExcludedFolders {

	private String folderPath;

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
}
