/*
 * Holds a person's last and first name and a body of text.
 */
package com.lormefen.swiftnav.models.data.premium;

public class AscrsFinance {

	public String last_name;
	public String first_name;
	public String body;

	public AscrsFinance() {}
}
