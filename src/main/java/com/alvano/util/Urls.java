/*
 * Every address is built from base once, when the class loads, so changing base later leaves them
 * unchanged; tests assign the fields directly.
 */
package com.alvano.util;

/**
 * The shop server's addresses, all on one base address that the system property alvano.server
 * can point elsewhere.
 */
public class Urls {

	public static String base = System.getProperty("alvano.server",
			"http://localhost:8080/");

	public static String list = base + "list";
	public static String search = base + "search";
	public static String savesearch = base + "savesearch";
	public static String image_path = base + "images/";
}
