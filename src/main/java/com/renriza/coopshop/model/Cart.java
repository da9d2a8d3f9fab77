/*
 * Serializable cart holding its products, item count, subtotal and total amounts, order limits,
 * and the reply status in commonResponse.
 */
package com.renriza.coopshop.model;

import java.io.Serializable;
import java.util.List;

public class Cart implements Serializable {
	private static final long serialVersionUID = 1L;
	public List<CoopProduct> products;
	public double deliveryCostWithoutBand;
	public int count;
	public double subTotal;
	public double subTotalForIncrease;
	public double total;
	public double minOrderImport;
	public double maxOrderImport;
	public CommonResponse commonResponse;
}
