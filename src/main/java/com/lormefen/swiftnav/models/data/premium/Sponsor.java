/*
 * Holds one sponsor; representative ids grow the way Session's speaker ids do.
 */
package com.lormefen.swiftnav.models.data.premium;

import java.util.Arrays;

public class Sponsor {

	public int serverId;
	public String slug;
	public String name;
	public int eventId;
	public String booth;
	public String details;
	public String web_url;
	public String blog_url;
	public String industry;
	public boolean premium = false;
	public boolean favorite = false;
	public String logoFileName;
	public long lastUpdateDate;
	public boolean private_msg = false;
	/** Attendee ids of the representatives; null when there are none. */
	public int[] repIds;

	public Sponsor() {}

	/**
	 * Null starts a one-element array, otherwise the array is copied one longer, so 102 added
	 * first gives {102}.
	 */
	public void addRep(int userId) {
		repIds = (repIds == null) ? new int[1] : Arrays.copyOf(repIds, repIds.length + 1);
		repIds[repIds.length - 1] = userId;
	}

	/**
	 * Stores the given array itself, not a copy.
	 */
	public void replaceReps(int[] userIds) {
		repIds = userIds;
	}
}
