package com.alvano.util;

/**
 * Values handed from one screen to the next.
 */
public class Share {

	// Set by the category screen, so the next product load lists that category
	public static boolean flagMenu = false;
}
