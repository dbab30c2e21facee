/*
 * Maps one deltaPaths record that ties an ObjectId to a path, user name, list id and stored delta
 * link, all plain text with no checks or parsing.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A stored sync position (delta link, token or sync state) of a user's path.
 */
@Document("deltaPaths")
public class DeltaPath {

	private ObjectId id;
	private String path;
	private String userName;
	private String listId;
	/**
	 * Kept as one opaque string that is null until set; nothing here validates or expires it.
	 */
	private String deltaLink;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getDeltaLink() {
		return deltaLink;
	}

	public void setDeltaLink(String deltaLink) {
		this.deltaLink = deltaLink;
	}
}
