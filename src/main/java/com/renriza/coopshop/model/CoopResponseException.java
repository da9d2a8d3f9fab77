/*
 * Checked exception carrying a server CommonResponse and an int type code.
 */
package com.renriza.coopshop.model;

public class CoopResponseException extends Exception {
	private static final long serialVersionUID = 1L;
	public final static int AUTH_ERROR = 100;
	private CommonResponse response;
	private int type;

	/**
	 * Leaves type at 0, which differs from AUTH_ERROR (100).
	 */
	public CoopResponseException(CommonResponse cr) {
		response = cr;
	}

	public CoopResponseException(CommonResponse cr, int type) {
		response = cr;
		this.type = type;
	}

	public CommonResponse getResponse() {
		return response;
	}

	public int getType() {
		return type;
	}
}
