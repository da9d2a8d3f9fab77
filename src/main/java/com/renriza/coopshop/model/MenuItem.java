/*
 * Holds a single uri string for a menu entry.
 */
package com.renriza.coopshop.model;

public class MenuItem {
	public String uri;
}
