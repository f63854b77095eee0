/*
 * Thin wrapper over the JDK MIME Base64 decoder, which throws IllegalArgumentException on
 * malformed padding.
 */
package com.hp.hpl.ccs.jobserver.layout.helper;

/**
 * Base64 decoding of image data URIs. Characters outside the Base64 alphabet, such as line breaks,
 * are skipped.
 */
public class Base64 {

	public static byte[] decode(String s) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

}
