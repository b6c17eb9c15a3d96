/*
 * Holds one alert's title, body, link and publication time, stored as an int.
 */
package com.lormefen.swiftnav.models.data;

public class TransitAlert {

	public String title;
	public String body;
	public String url;
	public int pubDate;

	public TransitAlert() {}
}
