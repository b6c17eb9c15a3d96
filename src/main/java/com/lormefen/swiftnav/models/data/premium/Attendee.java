package com.lormefen.swiftnav.models.data.premium;

public class Attendee {

	public int userId;
	public String first_name;
	public String last_name;
	public int eventId;
	public String company;
	public String title;
	public String details;
	public String photo_url;
	public String contact_info;
	public String co_url;
	public String web_url;
	public String blog_url;
	public boolean favorite = false;
	public String facebook_photo;
	public String facebook_page;
	public String twitter_name;
	public String linkedin_page;
	public boolean hidden = false;
	public boolean messages = false;
	public long lastUpdateDate;

	public Attendee() {}
}
