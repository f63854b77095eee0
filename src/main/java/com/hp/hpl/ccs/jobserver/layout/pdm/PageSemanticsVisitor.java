/*
 * Implements the page-semantics Visitor by collecting the title, paragraph text and illustration
 * images from a traversal. Most other callbacks only log text at debug level or do nothing. Each
 * paragraph and image is added to its own list and also, in visit order, to contents, tagged 1 for
 * text and 2 for an image, so contents keeps the interleaving. State builds up across traversals
 * until clear() is called. The getters return the live lists and the setters replace them.
 */
package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.jobserver.helper.ImageHelper;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsContent;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.pvplatform.pagesem.TextSegment;
import com.hp.hpl.pvplatform.pagesem.Visitor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PageSemanticsVisitor implements Visitor {

	// In case of ALT and SHORTALT in HTML is empty, we use Chinese RMB sign as
	// delimiter of the ALT and SHORTALT
	// Delimiter is not allowed to be seperated by SPACE, or it will be trimmed,
	// positive results will not be returned if we do so.
	public static final String ALT_DELIMITER="\uffe5";
	private static final Log log = LogFactory.getLog(PageSemanticsVisitor.class);
	
	private List<String> paras=new ArrayList<String>();
	private List<ImageInfo> images=new ArrayList<ImageInfo>();
	/**
	 * Text and image entries in the order they were visited, tagged 1 and 2.
	 */
	private List<PageSemanticsContent> contents = new ArrayList<PageSemanticsContent>();
	/**
	 * Set by visitTitle; a later title replaces an earlier one.
	 */
	private String title;


	

	/**
	 * @return the paras
	 */
	public List<String> getParas() {
		return paras;
	}

	/**
	 * @param paras the paras to set
	 */
	public void setParas(List<String> paras) {
		this.paras = paras;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public List<ImageInfo> getImages() {
		return images;
	}

	public void setImages(List<ImageInfo> images) {
		this.images = images;
	}
	
	/**
	 * Empties the current lists in place, so lists already handed out by the getters become empty
	 * too.
	 */
	public void clear(){
		this.title=null;
		this.paras.clear();
		this.images.clear();
		this.contents.clear();
	}

	/**
	 * The structural callbacks do nothing, and nesting is not tracked, so tables and ribs add no
	 * state.
	 */
	public void begin(String personality) {
		
	}

	public void beginBackbone(String grouping) {
		
	}
	

	public void beginRib() {
		
	}

	public void beginTable(float importance) {
		
	}

	public void beginTableRow() {
		
	}

	public void end() {
		
	}

	public void endBackbone() {
		
	}

	public void endRib() {
		
	}

	public void endTable() {
		
	}

	public void endTableRow() {
		
	}

	/**
	 * Author text is only logged at debug level and is not stored; the same holds for the other
	 * text-only callbacks below.
	 */
	public void visitAuthor(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("Author:");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}
	}

	public void visitAuthorDetails(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("authorDetails:");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}
	}

	public void visitCaption(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("caption:");
		}
		for(TextSegment ts:text){
			
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
			
		}
	}

	public void visitDate(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("date->");	
		}
		
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}
	}

	public void visitFirstPara(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("FirstPara->");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}
		
	}

	public void visitHeaderCell(Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("headerCell->");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}
		
	}

	/**
	 * Splits alt at the first delimiter into alt text and caption, both trimmed. For "Chart¥Q1
	 * sales" the alt is "Chart" and the caption is "Q1 sales". A delimiter at index 0 is not
	 * treated as a split, so the whole trimmed alt, delimiter included, becomes the alt text.
	 * Later delimiters stay in the caption. A null or empty alt gives two empty strings.
	 */
	public void visitIllustration(float importance, String alt, byte[] image,
			int width, int height, String imageType) {
		if (log.isDebugEnabled()){
			log.debug("Illustration->width:"+width+",height:"+height);
		}		
		ImageInfo ii=new ImageInfo();
		ii.setData(image);
		ii.setWidth(width);
		ii.setHeight(height);
				
		String altStr = "";
		String caption = "";
		
		if (!StringHelper.isEmpty(alt)) {
			int index = alt.indexOf(ALT_DELIMITER);
			if (index>0) {
				altStr = alt.substring(0, index).trim();
				// Adding one skips exactly the delimiter, since it is a single char.
				caption = alt.substring(index+1).trim();
			}else {
				altStr = alt.trim();
				caption = "";
			}
		}

		ii.setAlt(altStr);
		ii.setCaption(caption);
		
		// Called after alt and caption are set and before the image is stored.
		ImageHelper.adjustWidthNHeight(ii);
		
		images.add(ii);
		contents.add(new PageSemanticsContent(2, ii));
	}

	/**
	 * Images in table cells are logged but not collected.
	 */
	public void visitImgCell(String alt, byte[] image, int width, int height,
			String type) {
		if (log.isDebugEnabled()){
			log.debug("ImageCell->width:"+width+",height:"+height);
		}		
		
	}

	public void visitListItem(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("listItem->");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}
		
	}

	/**
	 * Drops segments whose text is null or only whitespace, and joins the rest without a separator
	 * or trimming. "Hello", "  " and "world" become "Helloworld". A paragraph with no text still
	 * adds an empty string to both lists.
	 */
	public void visitPara(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("Para->");
		}
		
		StringBuilder sb=new StringBuilder();
		
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}

			if (ts.text()!=null && !"".equals(ts.text().trim())){
				sb.append(ts.text());
			}
		}
		
		paras.add(sb.toString());
		contents.add(new PageSemanticsContent(1, sb.toString()));
	}

	public void visitPhotocredit(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("Photocredit->");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}

	}

	/**
	 * Publication images and subheads are ignored.
	 */
	public void visitPublication(float importance, String alt, byte[] image,
			int width, int height, String contetnType) {
		
	}

	public void visitSubhead(float importance, Iterable<TextSegment> text) {
		
	}

	public void visitSubtitle(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("Subtitle->");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}
		
	}

	public void visitTextCell(Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("TextCell->");
		}
		for(TextSegment ts:text){
			if (log.isDebugEnabled()){
				log.debug(ts.text());
			}
		}

		
	}

	/**
	 * Joins every segment with no filtering. A null segment text is appended by StringBuilder as
	 * "null".
	 */
	public void visitTitle(float importance, Iterable<TextSegment> text) {
		if (log.isDebugEnabled()){
			log.debug("Title->");
		}
		StringBuilder sb=new StringBuilder();
		for(TextSegment ts:text){
			sb.append(ts.text());
		}
		this.title=sb.toString();		
	}

	/**
	 * @return the contents
	 */
	public List<PageSemanticsContent> getContents() {
		return contents;
	}

	/**
	 * @param contents the contents to set
	 */
	public void setContents(List<PageSemanticsContent> contents) {
		this.contents = contents;
	}

}
