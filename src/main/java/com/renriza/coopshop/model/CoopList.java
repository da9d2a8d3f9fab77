/*
 * Serializable named product list, with owner ids, product count and dates kept as strings.
 */
package com.renriza.coopshop.model;

import java.io.Serializable;
import java.util.List;

public class CoopList implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;
	public String idCliente;
	public String nome;
	public String numProducts;
	public String dataCreazione;
	public String dataModifica;
	public String vsId;
	public String username;
	public List<CoopProduct> products;
}
