/*
 * Holds a chapter's title, URL and ordered list of HTMLParagraph entries. The list is built
 * through addAParagraph overloads that take content alone, with width and height, or with width,
 * height and caption. The two order helpers move one paragraph so that it sits next to another.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import java.util.LinkedList;
import java.util.List;

public class HTMLChapter {
	/**
	 * LinkedList that starts empty; paragraph order is the order in which they are rendered or
	 * read by callers.
	 */
	private List<HTMLParagraph> paragraphs = new LinkedList<HTMLParagraph>();
	private String title;
	private String url;
	
	public List<HTMLParagraph> getParagraphs() {
		return paragraphs;
	}
	
	public void setParagraphs(List<HTMLParagraph> paragraphs) {
		this.paragraphs = paragraphs;
	}

	/**
	 * LinkedList.get walks the list to the index and throws IndexOutOfBoundsException outside 0 to
	 * size-1.
	 */
	public HTMLParagraph getParagraph(int index){
		return paragraphs.get(index);
	}
	
	public void addAParagraph(String content){
		HTMLParagraph paragraph = new HTMLParagraph(content);
		paragraphs.add(paragraph);
	}
	
	public void addAParagraph(String content, int width, int height){
		HTMLParagraph paragraph = new HTMLParagraph(content, width, height);
		paragraphs.add(paragraph);
	}

	public void addAParagraph(String content, int width, int height, String caption){
		HTMLParagraph paragraph = new HTMLParagraph(content, width, height, caption);
		paragraphs.add(paragraph);
	}
	
	/**
	 * Moves text to just before img and returns text's index. img must be in the list: otherwise
	 * indexOf gives -1 and add(-1, ...) throws IndexOutOfBoundsException.
	 */
	public int addBeforeOrder(HTMLParagraph img, HTMLParagraph text){
		paragraphs.remove(text);
		int imgIndex = paragraphs.indexOf(img);
		paragraphs.add(imgIndex, text);
		return imgIndex;
	}

	/**
	 * Removes text before locating img, so the index reflects the shortened list. For [T, A, img]
	 * the removal gives [A, img], img is at 1, and text goes to 2, giving [A, img, T]. Locating
	 * img first would give 3, past the end. If img is absent, indexOf gives -1 and text is placed
	 * at index 0.
	 */
	public int addAfterOrder(HTMLParagraph img, HTMLParagraph text){
		paragraphs.remove(text);
		int imgIndex = paragraphs.indexOf(img);
		paragraphs.add(imgIndex + 1, text);
		// The returned value is text's new position.
		return imgIndex + 1;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String titleUrl) {
		this.url = titleUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
