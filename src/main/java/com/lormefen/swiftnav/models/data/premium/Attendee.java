/*
 * Extends SimpleAttendee with text, contact and link fields, plus the hidden and messages flags,
 * which start false.
 */
package com.lormefen.swiftnav.models.data.premium;

/**
 * An attendee of the premium event: the simple attendee's fields and the profile's.
 */
public class Attendee extends SimpleAttendee {

	public String details;
	public String contact_info;
	public String co_url;
	public String web_url;
	public String blog_url;
	public String facebook_photo;
	public String facebook_page;
	public String twitter_name;
	public String linkedin_page;
	public boolean hidden = false;
	public boolean messages = false;

	public Attendee() {}
}
