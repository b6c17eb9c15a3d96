/*
 * Holds one tweet; the constructor sets all five fields, and createdAt stays a String for the
 * caller to parse.
 */
package com.lormefen.swiftnav.models.data;

public class Tweet {

	public String id;
	public String fromUser;
	public String profileImageUrl;
	public String createdAt;
	public String text;

	public Tweet(String id, String fromUser, String profileImageUrl, String createdAt, String text) {
		this.id = id;
		this.fromUser = fromUser;
		this.profileImageUrl = profileImageUrl;
		this.createdAt = createdAt;
		this.text = text;
	}
}
