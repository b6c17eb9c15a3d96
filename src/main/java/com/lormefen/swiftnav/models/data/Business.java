/*
 * Holds one business row; latitude and longitude are ints in the same unit, and both flags start
 * false.
 */
package com.lormefen.swiftnav.models.data;

public class Business {

	public int serverId;
	public String title;
	public String subtitle;
	public String details;
	public String category;
	public boolean premium = false;
	public boolean favorite = false;
	/** Microdegrees, as GeoPoint takes them. */
	public int latitude;
	public int longitude;
	public int logoHeight;
	public String logoFileName;

	public Business() {}
}
