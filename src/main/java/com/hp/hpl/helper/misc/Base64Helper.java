/*
 * Turns bytes into padded Base64 text; 5 bytes give 8 characters.
 */
package com.hp.hpl.helper.misc;

import java.util.Base64;

public class Base64Helper {

	/**
	 * Standard Base64 on one line.
	 */
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
