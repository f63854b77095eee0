/*
 * Holds the raw value of one DOM text or CDATA node, whitespace untouched.
 */
package com.hp.hpl.pvplatform.pagesem;

/**
 * One inline run of text inside a text block of a page.
 */
public class TextSegment {

	private final String text;

	public TextSegment(String text) {
		this.text = text;
	}

	public String text() {
		return text;
	}
}
