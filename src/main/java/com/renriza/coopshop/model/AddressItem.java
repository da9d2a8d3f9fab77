/*
 * Holds one address choice; toString joins prefix and description, e.g. "Via" and "Roma" give "Via
 * Roma".
 */
package com.renriza.coopshop.model;

public class AddressItem {
	public String id;
	public String prefix;
	public String desc;
	public String shop;

	@Override
	public String toString() {
		if (desc == null || desc.length() == 0)
			return "";
		else if (prefix == null || prefix.length() <= 0)
			return desc;
		else
			return prefix + " " + desc;
	}
}
