/*
 * Holds a note's text, its target id and kind, and an uploaded flag that starts false.
 */
package com.lormefen.swiftnav.models.data.premium;

public class Note {

	/** Server id of the session or attendee the note belongs to. */
	public int serverId;
	public String body;
	/** "session" or "attendee". */
	public String type;
	public boolean uploaded = false;

	public Note() {}
}
