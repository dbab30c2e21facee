/*
 * Holds a single name string for one entry of Cloud's feature list, with no checks.
 */
package com.parablu.pcbd.domain;

/**
 * A licensed feature of a cloud, by name.
 */
public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
