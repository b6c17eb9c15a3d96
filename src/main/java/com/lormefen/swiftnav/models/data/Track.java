/*
 * Holds one track; parent slugs link tracks into a hierarchy.
 */
package com.lormefen.swiftnav.models.data;

public class Track {

	public int serverId;
	public String slug;
	public String title;
	/** Slug of the parent track; null for a top-level track. */
	public String parent;

	public Track() {}
}
