/*
 * Keeps only the id and display name of a policy from Graph JSON; any other fields in the object
 * are ignored on reading.
 */
package com.pg.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One Exchange protection policy as Microsoft Graph returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeProtectionPolicy {

	private String id;
	private String displayName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
