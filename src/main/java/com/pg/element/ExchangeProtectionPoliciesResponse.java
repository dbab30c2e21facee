/*
 * Wraps the value array of a Graph list response. Other JSON fields are skipped, and value stays
 * null when the array is absent.
 */
package com.pg.element;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * The list of Exchange protection policies that Microsoft Graph returns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExchangeProtectionPoliciesResponse {

	private List<ExchangeProtectionPolicy> value;

	public List<ExchangeProtectionPolicy> getValue() {
		return value;
	}

	public void setValue(List<ExchangeProtectionPolicy> value) {
		this.value = value;
	}
}
