/*
 * Pairs a code with a description; toString shows only the description.
 */
package com.renriza.coopshop.model;

public class CodDescrItem {
	public String code;
	public String description;
	public boolean selected;

	@Override
	public String toString() {
		return description;
	}
}
