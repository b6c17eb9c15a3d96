/*
 * Registrations are kept in a static list for the life of the process and called in the order they
 * were added; a listener added twice is called twice.
 */
package com.lormefen.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners that the Facebook login succeeded.
 */
public class SessionEvents {

	public interface AuthListener {
		public void onAuthSucceed();
		/**
		 * Nothing in this class calls onAuthFail.
		 */
		public void onAuthFail(String error);
	}

	private static LinkedList<AuthListener> authListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : authListeners) {
			listener.onAuthSucceed();
		}
	}

}
