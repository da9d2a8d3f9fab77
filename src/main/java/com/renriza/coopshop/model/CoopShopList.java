/*
 * Wraps a list of shops; the constructor stores the given reference.
 */
package com.renriza.coopshop.model;

import java.util.List;

public class CoopShopList {
	public List<CoopShop> list;

	public CoopShopList(List<CoopShop> l) {
		list = l;
	}
}
