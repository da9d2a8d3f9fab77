/*
 * Treats a username or password as valid when it is non-null and non-empty.
 */
package com.renriza.coopshop.helpers;

public class PasswordUsernameValidator {

	public static boolean isPasswordValid(String text) {
		return text != null && text.length() > 0;
	}

	public static boolean isUsernameValid(String text) {
		return text != null && text.length() > 0;
	}
}
