/*
 * Holds a place on the venue map by floor and pixel position, with a type code and an optional
 * logo file.
 */
package com.lormefen.swiftnav.models.data;

public class VenueLocation {

	public int serverId;
	public String title;
	public String details;
	public int type;
	public int floor;
	/** Pixel position on the floor map. */
	public int xCoord;
	public int yCoord;
	public String logoFileName;

	public VenueLocation() {}
}
