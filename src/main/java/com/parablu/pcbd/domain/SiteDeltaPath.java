/*
 * Maps one list's delta token to the siteDeltaPaths collection, identified by site id and list id,
 * with the site name kept alongside. Nothing here stops two records from sharing the same site and
 * list.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The delta token of one list of a SharePoint site.
 */
@Document("siteDeltaPaths")
public class SiteDeltaPath {

	private ObjectId id;
	private String siteId;
	private String listId;
	private String siteName;
	/**
	 * Stored as a string, and the setter replaces it whole.
	 */
	private String deltaToken;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}
}
