/*
 * Holds one attendee of an event in public fields, filled either one by one after the empty
 * constructor or all at once by the full constructor.
 */
package com.lormefen.swiftnav.models.data.premium;

public class SimpleAttendee {

	public int userId;
	public String first_name;
	public String last_name;
	public int eventId;
	public String company;
	public String title;
	public String photo_url;
	/**
	 * Neither constructor sets this, so it stays 0 unless assigned directly.
	 */
	public long lastUpdateDate;
	/**
	 * Stays false after the empty constructor.
	 */
	public boolean favorite = false;
	
	public SimpleAttendee() {}

	public SimpleAttendee (int userId, String first_name, 
			String last_name, int eventId, String company, 
			String title, String photo_url, boolean favorite) {
		
		this.userId = userId;
		this.first_name = first_name;
		this.last_name = last_name;
		this.eventId = eventId;
		this.company = company;
		this.title = title;
		this.photo_url = photo_url;
		this.favorite = favorite;
	}

	/**
	 * Returns eventId, first and last name joined by underscores.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append(this.eventId);
		sb.append("_");
		sb.append(this.first_name);
		sb.append("_");
		sb.append(this.last_name);
		return sb.toString();

	}
		
	
}
