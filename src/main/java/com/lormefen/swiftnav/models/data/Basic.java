/*
 * Plain holder of a server id, title, details and category, filled field by field after
 * construction.
 */
package com.lormefen.swiftnav.models.data;

public class Basic {

	public int serverId;
	public String title;
	public String details;
	public String category;

	public Basic() {}
}
