/*
 * Serializable user profile with name, group and address fields. It includes both a full province
 * name and its abbreviation, and id and description fields for the municipality.
 */
package com.renriza.coopshop.model;

import java.io.Serializable;

public class CoopUser implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String surname;
	public String group;
	public String groupName;
	public String groupVsId;
	public String viaDesc;
	public String comune;
	public String comuneVsId;
	public String conumeVsDesc;
	public String provincia;
	public String provinciaSigla;
	public String indirizzo;
	public String indirizzoServito;
	public String numeroCivico;
	public String cap;

}
