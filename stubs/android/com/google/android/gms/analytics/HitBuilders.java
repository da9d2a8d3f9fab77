// Stand-in for Google Analytics' hit builders (play-services-analytics is not served): a hit is
// an empty map that Tracker.send drops.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		public EventBuilder setCategory(String category) {
			return this;
		}

		public EventBuilder setAction(String action) {
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}

	public static class ScreenViewBuilder {
		public ScreenViewBuilder setProductAction(ProductAction action) {
			return this;
		}

		public ScreenViewBuilder addProduct(Product product) {
			return this;
		}

		public ScreenViewBuilder addImpression(Product product, String impressionList) {
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
