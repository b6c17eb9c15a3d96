/*
 * Holds a feed's server id, address, category, and an account and password kept beside it.
 */
package com.lormefen.swiftnav.models.data;

public class Feed {

	public int serverId;
	public String feedURL;
	/** The feed's HTML page. */
	public String details;
	public String category;
	public String account;
	public String passwd;

	public Feed() {}
}
