/*
 * Describes one shop, its payment options and display flags; isDrive and isDomicilio classify it
 * by its type string.
 */
package com.renriza.coopshop.model;

public class CoopShop {
	public boolean isCoopDrive;
	public String type;
	public boolean paymentOnlineEnabled;
	public boolean paymentAtDeliveryEnabled;
	public String shopName;
	public String shopVsId;
	public boolean visible;
	public boolean disabled;
	public String storeImage;

	public boolean isDrive() {
		// Case-sensitive comparison on type; a null type throws NullPointerException here and in
		// isDomicilio.
		return type.equals("drive");
	}
	
	public boolean isDomicilio() {
		return type.equals("consegna_domicilio");
	}
}
