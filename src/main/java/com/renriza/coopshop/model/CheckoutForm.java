/*
 * Serializable form whose contact, address, payment and order fields are all strings. toParams
 * turns a subset of these fields into key/value rows. The private helpers s, n and b replace null
 * or empty values with defaults, so every row value is a non-null string.
 */
package com.renriza.coopshop.model;

import java.io.Serializable;

public class CheckoutForm implements Serializable {
	private static final long serialVersionUID = 1L;

	public String nomeConsegna;
	public String cognomeConsegna;
	public String cittaConsegna;
	public String provinciaConsegna;
	public String indirizzoConsegna;
	public String civicoConsegna;
	public String capConsegna;
	public String telefonoConsegna;
	public String cellulareConsegna;
	public String telefonoUfficioConsegna;
	public String nomeAddebito;
	public String cognomeAddebito;
	public String cittaAddebito;
	public String provinciaAddebito;
	public String indirizzoAddebito;
	public String civicoAddebito;
	public String capAddebito;
	public String emailAddebito;
	public String telefonoAddebito;
	public String cellulareAddebito;
	public String telefonoUfficioAddebito;
	public String codiceFiscaleAddebito;
	public String partitaIvaAddebito;
	public String tipoPagamento;
	public String tipoPagamentoDescrizione;
	public String codTrans;
	public String fasciaConsegna;
	public String tipoPagamentoConsegna;
	public String flagAscensore;
	public String flagPortineria;
	public String flagFattura;

	public String pianoConsegna;
	public String scalaConsegna;
	public String internoScalaConsegna;
	public String citofonoConsegna;

	public String orderNotes;

	public String orderId;
	public String orderNumber;
	public String maxOrderImport;

	/**
	 * Maps null to the empty string; an empty string passes through unchanged.
	 */
	private String s(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Uses def for both null and empty input, so s("", "-") and s(null, "-") both give "-"; any
	 * other text is returned unchanged.
	 */
	private String s(String s, String def) {
		return s == null || s.length() == 0 ? def : s;
	}

	/**
	 * Default for numeric flags: null or empty becomes "0", and any other text is kept as is.
	 */
	private String n(String s) {
		return s == null || s.length() == 0 ? "0" : s;
	}

	/**
	 * Default for boolean flags: null or empty becomes "false", and other text such as "true" is
	 * kept as is.
	 */
	private String b(String s) {
		return s == null || s.length() == 0 ? "false" : s;
	}

	/**
	 * Builds a new array on each call, with two-element rows (key first, then value) in a fixed
	 * order. Keys are literal strings, so renaming a field does not change its key. Most billing
	 * rows default to "-", while capAddebito defaults to "00000", so a null capAddebito gives
	 * "00000". provinciaAddebito and tipoPagamento each appear under two keys. orderNotes, the
	 * piano/scala/citofono fields and the order ids are not emitted.
	 */
	public String[][] toParams() {
		return new String[][] {
				{ "{actionForm.nomeConsegna}", s(nomeConsegna) },
				{ "{actionForm.cognomeConsegna}", s(cognomeConsegna) },
				{ "{actionForm.cittaConsegna}", s(cittaConsegna) },
				{ "{actionForm.provinciaConsegna}", s(provinciaConsegna) },
				{ "{actionForm.indirizzoConsegna}", s(indirizzoConsegna) },
				{ "{actionForm.civicoConsegna}", s(civicoConsegna) },
				{ "{actionForm.capConsegna}", s(capConsegna) },
				{ "{actionForm.telefonoConsegna}", s(telefonoConsegna) },
				{ "{actionForm.cellulareConsegna}", s(cellulareConsegna) },
				{ "{actionForm.telefonoUfficioConsegna}",
						s(telefonoUfficioConsegna) },
				{ "{actionForm.nomeAddebito}", s(nomeAddebito, "-") },
				{ "{actionForm.cognomeAddebito}", s(cognomeAddebito, "-") },
				{ "{actionForm.cittaAddebito}", s(cittaAddebito, "-") },
				{ "provinciaAddebito", s(provinciaAddebito, " ") },
				{ "{actionForm.indirizzoAddebito}", s(indirizzoAddebito, "-") },
				{ "{actionForm.civicoAddebito}", s(civicoAddebito, "-") },
				{ "{actionForm.capAddebito}", s(capAddebito, "00000") },
				{ "{actionForm.emailAddebito}", s(emailAddebito) },
				{ "{actionForm.telefonoAddebito}", s(telefonoAddebito, "-") },
				{ "{actionForm.cellulareAddebito}", s(cellulareAddebito, "-") },
				{ "{actionForm.telefonoUfficioAddebito}",
						s(telefonoUfficioAddebito, "-") },
				{ "{actionForm.codiceFiscaleAddebito}",
						s(codiceFiscaleAddebito, "-") },
				{ "tipoPagamento", s(tipoPagamento) },
				{ "{actionForm.fasciaConsegna}", s(fasciaConsegna) },
				{ "{actionForm.tipoPagamento}", s(tipoPagamento) },
				{ "{actionForm.flagAscensore}", n(flagAscensore) },
				{ "{actionForm.flagPortineria}", n(flagPortineria) },
				{ "{actionForm.flagFattura}", b(flagFattura) },
				{ "{actionForm.tipoPagamentoConsegna}",
						s(tipoPagamentoConsegna) },
				{ "{actionForm.provinciaAddebito}", s(provinciaAddebito, " ") },
		};
	}
}
