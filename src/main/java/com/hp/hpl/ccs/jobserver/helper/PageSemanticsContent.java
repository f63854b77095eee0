/*
 * Pairs a content type code with an untyped content object, so a reader switches on contentType
 * and then casts content; a code that does not match its object fails only at that cast.
 */
package com.hp.hpl.ccs.jobserver.helper;

/**
 * One piece of a page's content in document order. contentType 1 is a paragraph, 3 other text and
 * 4 a subtitle or subhead (content a String); 2 is an image (content an ImageInfo).
 */
public class PageSemanticsContent {

	private int contentType;

	private Object content;

	public PageSemanticsContent(int contentType, Object content) {
		this.contentType = contentType;
		this.content = content;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}
}
