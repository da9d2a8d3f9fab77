/*
 * Reply status holding ack, fault code and fault string, plus an OK constant.
 */
package com.renriza.coopshop.model;

public class CommonResponse {
	public final static String OK = "OK";
	public String ack;
	public String faultCode;
	public String faultString;
}
