package com.hp.hpl.ccs.jobserver.layout.bean;

/**
 * <p>
 * 
 * Content block of a page: either a text paragraph or an image paragraph <br>
 * with width, height and an optional caption.
 * 
 *
 */
public class HTMLParagraph {
	
	/**
	 * if 'false' -> text,
	 * if 'true' -> image
	 */
	private boolean _isImg;
	/**
	 * Holds the paragraph text for a text paragraph, or the string given to an image constructor
	 * for an image paragraph.
	 */
	private String _str;
	
	private int width;
	private int height;
	private String caption;
	

	public String caption(){
		return this.caption;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * text paragraph
	 * @param str
	 */
	public HTMLParagraph (String str) {
		// Width and height stay 0 and caption stays null for text paragraphs.
		_isImg = false;
		_str = str;
	}
	
	/**
	 * image paragraph
	 * @param str
	 */
	public HTMLParagraph (String str, int w, int h) {
		// Caption stays null here unless setCaption is called later.
		_isImg = true;
		_str = str;
		this.width = w;
		this.height = h;
	}
	
	public HTMLParagraph (String str, int w, int h, String caption) {
		_isImg = true;
		_str = str;
		this.width = w;
		this.height = h;
		this.caption = caption;
	}


	public boolean isImg() {
		return _isImg;
	}

	public String text () {
		return _str;
	}

	public int width() {
		return width;
	}
	

	public int height(){
		return height;
	}
}
