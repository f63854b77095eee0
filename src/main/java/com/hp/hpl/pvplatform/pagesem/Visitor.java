/*
 * Receives the blocks of one page from PageSemantics.accept; begin and end pairs bracket the page,
 * each backbone, rib, table and row, nesting as the markup nests.
 */
package com.hp.hpl.pvplatform.pagesem;

/**
 * Callbacks of PageSemantics.accept, called in document order. Text blocks come as their inline
 * text runs; images come decoded, with the raw alt text.
 */
public interface Visitor {

	/**
	 * personality is the body's class attribute, empty when absent.
	 */
	void begin(String personality);

	void end();

	void beginBackbone(String grouping);

	void endBackbone();

	void beginRib();

	void endRib();

	void beginTable(float importance);

	void endTable();

	void beginTableRow();

	void endTableRow();

	void visitTitle(float importance, Iterable<TextSegment> text);

	void visitSubtitle(float importance, Iterable<TextSegment> text);

	void visitSubhead(float importance, Iterable<TextSegment> text);

	void visitAuthor(float importance, Iterable<TextSegment> text);

	void visitAuthorDetails(float importance, Iterable<TextSegment> text);

	void visitDate(float importance, Iterable<TextSegment> text);

	void visitFirstPara(float importance, Iterable<TextSegment> text);

	void visitPara(float importance, Iterable<TextSegment> text);

	void visitListItem(float importance, Iterable<TextSegment> text);

	void visitCaption(float importance, Iterable<TextSegment> text);

	void visitPhotocredit(float importance, Iterable<TextSegment> text);

	/**
	 * Cells carry no importance, and a td that holds images gives no text cell.
	 */
	void visitHeaderCell(Iterable<TextSegment> text);

	void visitTextCell(Iterable<TextSegment> text);

	/**
	 * image and imageType are null unless the src was a base64 data URI; width and height are 0
	 * when absent.
	 */
	void visitIllustration(float importance, String alt, byte[] image, int width, int height, String imageType);

	void visitImgCell(String alt, byte[] image, int width, int height, String type);

	void visitPublication(float importance, String alt, byte[] image, int width, int height, String contentType);
}
