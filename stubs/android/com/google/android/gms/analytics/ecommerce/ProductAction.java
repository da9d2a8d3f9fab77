// Stand-in for Google Analytics' ecommerce product action (play-services-analytics is not
// served): its setters keep nothing, since no hit is ever sent.
package com.google.android.gms.analytics.ecommerce;

public class ProductAction {
	public static final String ACTION_ADD = "add";
	public static final String ACTION_CHECKOUT = "checkout";
	public static final String ACTION_PURCHASE = "purchase";

	public ProductAction(String action) {
	}

	public ProductAction setCheckoutStep(int step) {
		return this;
	}

	public ProductAction setTransactionAffiliation(String affiliation) {
		return this;
	}

	public ProductAction setTransactionId(String transactionId) {
		return this;
	}

	public ProductAction setTransactionRevenue(double revenue) {
		return this;
	}

	public ProductAction setTransactionShipping(double shipping) {
		return this;
	}
}
