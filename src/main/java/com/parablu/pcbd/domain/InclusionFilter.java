/*
 * Embedded in a policy's inclusionFilter list; the string is stored exactly as given and is never
 * split or checked here.
 */
package com.parablu.pcbd.domain;

/**
 * Comma-separated file extensions of a policy filter ("all" for any).
 */
public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
