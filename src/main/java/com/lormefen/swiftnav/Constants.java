package com.lormefen.swiftnav;

/**
 * Shared marker of the app's classes. It declares no members: the activities implementing it
 * keep Activity's own RESULT_OK and DEFAULT_KEYS_SEARCH_LOCAL.
 */
public interface Constants {
}
