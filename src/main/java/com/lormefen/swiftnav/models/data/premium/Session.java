/*
 * Holds one session; its speakers are an array of attendee ids.
 */
package com.lormefen.swiftnav.models.data.premium;

import java.util.Arrays;

public class Session {

	public int serverId;
	public String slug;
	/** May carry its own end time in front of the title: "10:30 AM~Title". */
	public String name;
	public int eventId;
	public String room;
	public String details;
	public String track;
	public String sessionType;
	public long date;
	public long startTime;
	public long endTime;
	public boolean favorite = false;
	public String twitterTag;
	public String filter;
	public long lastUpdateDate;
	/** Attendee ids of the speakers; null when there are none. */
	public int[] speakerIds;

	public Session() {}

	/**
	 * Null becomes a one-element array, otherwise the array is copied one longer; adding 101 then
	 * 102 gives {101} then {101, 102}.
	 */
	public void addSpeaker(int userId) {
		speakerIds = (speakerIds == null) ? new int[1] : Arrays.copyOf(speakerIds, speakerIds.length + 1);
		speakerIds[speakerIds.length - 1] = userId;
	}

	/**
	 * Keeps the caller's array itself, without copying; null clears the speakers.
	 */
	public void replaceSpeakers(int[] userIds) {
		speakerIds = userIds;
	}
}
