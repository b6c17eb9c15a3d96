// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): an error reply of the Graph API.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	/**
	 * Holds only the message; the SDK's error also carries a type and a code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
