// Stand-in for Google Analytics' ecommerce product (play-services-analytics is not served): its
// setters keep nothing, since no hit is ever sent.
package com.google.android.gms.analytics.ecommerce;

public class Product {

	public Product setId(String id) {
		return this;
	}

	public Product setName(String name) {
		return this;
	}

	public Product setPrice(double price) {
		return this;
	}

	public Product setCouponCode(String couponCode) {
		return this;
	}

	public Product setQuantity(int quantity) {
		return this;
	}
}
