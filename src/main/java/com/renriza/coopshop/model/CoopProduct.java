/*
 * Serializable product record. Prices appear both as numbers and as preformatted strings,
 * alongside promotion and member-points data. Cart-related state such as quantity and position is
 * kept here too.
 */
package com.renriza.coopshop.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CoopProduct implements Serializable {
	private static final long serialVersionUID = 1L;
	public String pesoSgocciolato;
	public String code;
	public String priceDiscount;
	public String member;
	/**
	 * Numeric price used for arithmetic; priceFormatted holds the display text separately, and
	 * nothing in this class keeps the two in step.
	 */
	public double price;
	public String confezione;
	public String priceFormatted;
	public String prezzoAlFormatted;
	public String priceKg;
	public String pricePerQuantityFormatted;
	public double pricePerQuantity;
	public String weightUnit;
	public String pezzature;
	public String variableWeight;
	public String name;
	public String prezzoNonScontato;
	public String nonVendibileGiorniSettimana;
	public String prezzoNonScontatoFormatted;
	public String promotion;
	public String image;
	public String promotionImage;
	public String memberPoints;
	public String puntiSociImage;
	public String mondoCoop;
	/**
	 * Defaults to 0 until set; as an int it cannot hold fractional quantities.
	 */
	public int quantity;
	public int position;
	public String esclusioneConsegna;
	public String nonConsegnaFasceSpeciali;
	public String replaceable;
	public String nameFormatted;
	public String puntiSoci;
	public boolean hasPromo;
	public boolean hasPuntiUtilizzati;
	public int puntiNecessari;
	public int puntiUtilizzati;
	public boolean hasPezzature;
	public boolean disponible;
	public boolean prodottoCoop;
	public String prodottoPromo;
	public String htmlPromo;
	public String value;
	public String value2;
	public String[] info;
	public String maxItems;
	public String stringPromoColor;
	public String[] stringPromo;
	public String anabel;
	/**
	 * Each entry maps string keys to arbitrary values, and serializing the product fails with
	 * NotSerializableException if any stored value is not serializable.
	 */
	public ArrayList<HashMap<String, Object>> pezzatureList;
}
