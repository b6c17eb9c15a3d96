/*
 * Holds one event's data: start and end as longs, the floor map's update time as a Date, and five
 * flags that all start false.
 */
package com.lormefen.swiftnav.models.data;

import java.util.Date;

public class Event {

	public int serverId;
	public String title;
	public String details;
	public String twitterTag;
	public long startDate;
	public long endDate;
	public boolean premium = false;
	public boolean hasAttendees = false;
	public boolean hasSessions = false;
	public boolean hasSponsors = false;
	public boolean favorite = false;
	public String websiteURL;
	public String floormapFile;
	public Date floormapUpdateDate;

	public Event() {}
}
