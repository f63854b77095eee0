/*
 * Builds a layout article from page semantics. It filters the page's images against size, width
 * and ratio limits, picks some of them as floating images, and keeps only text and accepted image
 * content while summing the text length. The constructor does all of this work once; the remaining
 * members are plain accessors. Image type 1 marks floating images and type 2 inline ones, set on
 * the ImageInfo objects themselves, and the constructor can lower the maximum floating image count
 * on the MiscOptions it is given.
 */
package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsContent;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.meta.SortByImageSize;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PDFArticle {
	private final static Log log = LogFactory.getLog(PDFArticle.class);
	private String title;

	private String url;

	private long resourceId;

	@Deprecated
	private List<String> paras;

	private List<ImageInfo> images;

	/**
	 * Number of valid images found by the constructor; setImageCount can change it independently
	 * of images.
	 */
	private int imageCount;

	private PageSemanticsInfo pageSemanticsInfo;

	private List<PageSemanticsContent> contents;

	private List<ImageInfo> floatingImages;

	private MiscOptions miscOptions;

	/**
	 * Sum of the string lengths of the text content kept by the constructor.
	 */
	private long charCount;

	/**
	 * Set true by the constructor when at least one floating image was picked.
	 */
	private boolean isHaveFloatingImage = false;

	private int priority;

	private Timestamp lastUpdateDateTime;

	private Timestamp publishDateTime;
	
	public PDFArticle() {	
	}

	/**
	 * returns true if the image is not a stock chart or ad and its size, width
	 * and width/height ratio are within the limits given by miscOptions and
	 * the configuration
	 * 
	 * @param imageInfo
	 * @return
	 */
	private static boolean isValidImage(ImageInfo imageInfo, MiscOptions miscOptions) {
		boolean isValidImage = false;
		// Images whose alt text starts, case-insensitively, with either listed prefix are rejected
		// before any size check.
		if (imageInfo != null
				&& !StringHelper.isEmpty(imageInfo.getAlt())
				&& (imageInfo.getAlt().toLowerCase().startsWith("http://ichart.finance.yahoo.com/t?s=") || imageInfo
						.getAlt().toLowerCase().startsWith("http://c1.undertonevideo.com/ads/"))) {
			log.info("[GenericReport-PDFArticle]skip Stock Chart or c1.undertonevideo.com/ads ");
			isValidImage = false;
		} else {
			log.info("[GenericReport-PDFArticle]imageSize->" + imageInfo.getSize() + ", should be in ["
					+ miscOptions.getMinImageSize() + "," + miscOptions.getMaxImageSize() + "]");
			log.info("[GenericReport-PDFArticle]imageWidth->" + imageInfo.getWidth() + ", should be in ["
					+ miscOptions.getMinImageWidth() + "," + miscOptions.getMaxImageWidth() + "]");

			// All limits are inclusive: size and width must lie within the MiscOptions ranges, and
			// width divided by height must not exceed the configured ratio, default 5; e.g. a
			// 600x100 image gives 6 and is rejected under the default.
			if ((imageInfo.getSize() >= miscOptions.getMinImageSize())
					&& (imageInfo.getSize() <= miscOptions.getMaxImageSize())
					&& (imageInfo.getWidth() >= miscOptions.getMinImageWidth())
					&& (imageInfo.getWidth() <= miscOptions.getMaxImageWidth())
					&& ((imageInfo.getWidth() / imageInfo.getHeight()) <= ConfigProperties.getInstance().getInt(
							"pdm.template.limit.image.advertise.WidthAndHeightRatio", 5))) {
				isValidImage = true;
			}
			log.info("[GenericReport-PDFArticle]This image is" + (isValidImage ? "" : " NOT ") + " valid");
		}

		return isValidImage;
	}

	/**
	 * The image list may be null or empty, which leaves no images; getContents() is iterated
	 * without a null check.
	 */
	public PDFArticle(PageSemanticsInfo pageSemanticsInfo, MiscOptions miscOptions, long resourceId) {
		this.title = pageSemanticsInfo.getTitle();
		this.pageSemanticsInfo = pageSemanticsInfo;
		this.miscOptions = miscOptions;
		this.resourceId = resourceId;
		this.floatingImages = new ArrayList<ImageInfo>();

		this.contents = new ArrayList<PageSemanticsContent>();
		// Both sets are ordered by SortByImageSize, and as TreeSets they drop an image that
		// comparator rates equal to one already held.
		SortedSet<ImageInfo> validImageInfoSet = new TreeSet<ImageInfo>(new SortByImageSize());
		SortedSet<ImageInfo> candidateFloatImageInfoSet = new TreeSet<ImageInfo>(new SortByImageSize());
		List<ImageInfo> validImageList = new ArrayList<ImageInfo>();

		ImageInfo tempImageInfo = null;
		SortedSet<ImageInfo> tempImageInfoSet = null;

		if ((pageSemanticsInfo.getImageList() != null) && (pageSemanticsInfo.getImageList().size() > 0)) {
			for (int i = 0; i < pageSemanticsInfo.getImageList().size(); i++) {

				if (isValidImage(pageSemanticsInfo.getImageList().get(i), this.miscOptions)) {
					if (validImageInfoSet == null) {
						validImageInfoSet = new TreeSet<ImageInfo>(new SortByImageSize());
					}

					// Every accepted image starts as inline (type 2); the floating pass below may
					// change it to 1.
					pageSemanticsInfo.getImageList().get(i).setImageType(2);
					validImageInfoSet.add(pageSemanticsInfo.getImageList().get(i));
					validImageList.add(pageSemanticsInfo.getImageList().get(i));
				}
			}

			// With two or fewer valid images all are floating candidates; with more, only the
			// first and last in page order are, and the caller's MiscOptions is set to allow one
			// floating image, e.g. five valid images yield at most one.
			if (validImageInfoSet.size() <= 2) {
				tempImageInfoSet = validImageInfoSet;
			} else {
				candidateFloatImageInfoSet.add(validImageList.get(0));
				candidateFloatImageInfoSet.add(validImageList.get((validImageList.size() - 1)));
				tempImageInfoSet = candidateFloatImageInfoSet;
				miscOptions.setMaxFloatingImageCount(1);
			}

			// Candidates are visited in SortByImageSize order, and the first one narrower than the
			// configured minimum width (default 300), or reached once the floating limit is full,
			// ends the pass.
			Iterator<ImageInfo> imageInfoSetIt = tempImageInfoSet.iterator();
			while (imageInfoSetIt.hasNext()) {

				tempImageInfo = imageInfoSetIt.next();
				if ((tempImageInfo.getWidth() >= ConfigProperties.getInstance().getInt(
						"pdm.template.limit.image.floating.minWidth", 300))
						&& (floatingImages.size() < this.miscOptions.getMaxFloatingImageCount())) {
					tempImageInfo.setImageType(1);
					floatingImages.add(tempImageInfo);
				} else {
					break;
				}
			}
		}
		// images keeps every valid image in page order, floating ones included.
		this.images = validImageList;
		this.imageCount = validImageList.size();

		int inlineImageCount = 0;
		long totalCharCount = 0;
		List<PageSemanticsContent> rawContents = pageSemanticsInfo.getContents();
		// Rebuilds contents in page order, keeping text types 1, 3 and 4 and valid images; every
		// other content type is dropped.
		for (int j = 0; j < rawContents.size(); j++) {
			switch (rawContents.get(j).getContentType()) {
			// text content types
			case 1:
			case 3:
			case 4:
				contents.add(rawContents.get(j));
				// Text content is cast to String; e.g. paragraphs of 120 and 80 characters add 200
				// to the total.
				totalCharCount += ((String) (rawContents.get(j).getContent())).length();
				break;
			// image content
			case 2:
				tempImageInfo = ((ImageInfo) rawContents.get(j).getContent());
				// An image rejected by isValidImage is left out of contents; a kept one gets type
				// 1 if picked as floating, else type 2 and counts as inline.
				if (validImageList.contains(tempImageInfo)) {
					if (floatingImages.contains(tempImageInfo)) {
						tempImageInfo.setImageType(1);
					} else {
						tempImageInfo.setImageType(2);
						inlineImageCount++;
					}
					rawContents.get(j).setContent(tempImageInfo);
					contents.add(rawContents.get(j));
				}
				break;
			default:
				continue;
			}
		}
		this.setCharCount(totalCharCount);

		if ((floatingImages != null) && (floatingImages.size() > 0)) {
			this.isHaveFloatingImage = true;
		}

		log.info("[GenericReport-PDFArticle]feedItemId->" + resourceId
				+ ", validImageSize->" + this.imageCount + " ,floatingImageCount->" + floatingImages.size()
				+ " ,inlineImageCount->" + inlineImageCount);
		
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getParas() {
		return paras;
	}

	public void setParas(List<String> paras) {
		this.paras = paras;
	}

	public List<ImageInfo> getImages() {
		return images;
	}

	public void setImages(List<ImageInfo> images) {
		this.images = images;
	}

	public long getResourceId() {
		return resourceId;
	}

	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}

	public long getCharCount() {
		return charCount;
	}

	public void setCharCount(long charCount) {
		this.charCount = charCount;
	}

	public boolean isHaveFloatingImage() {
		return isHaveFloatingImage;
	}

	public void setHaveFloatingImage(boolean isHaveImage) {
		this.isHaveFloatingImage = isHaveImage;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * @return the contents
	 */
	public List<PageSemanticsContent> getContents() {
		return contents;
	}

	/**
	 * @param contents
	 *            the contents to set
	 */
	public void setContents(List<PageSemanticsContent> contents) {
		this.contents = contents;
	}

	/**
	 * @return the miscOptions
	 */
	public MiscOptions getMiscOptions() {
		return miscOptions;
	}

	/**
	 * @param miscOptions
	 *            the miscOptions to set
	 */
	public void setMiscOptions(MiscOptions miscOptions) {
		this.miscOptions = miscOptions;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	/**
	 * @return the floatingImages
	 */
	public List<ImageInfo> getFloatingImages() {
		return floatingImages;
	}

	/**
	 * @param floatingImages
	 *            the floatingImages to set
	 */
	public void setFloatingImages(List<ImageInfo> floatingImages) {
		this.floatingImages = floatingImages;
	}

	public Timestamp getLastUpdateDateTime() {
		return lastUpdateDateTime;
	}

	public void setLastUpdateDateTime(Timestamp lastUpdateDateTime) {
		this.lastUpdateDateTime = lastUpdateDateTime;
	}

	public Timestamp getPublishDateTime() {
		return publishDateTime;
	}

	public void setPublishDateTime(Timestamp publishDateTime) {
		this.publishDateTime = publishDateTime;
	}

	public PageSemanticsInfo getPageSemanticsInfo() {
		return pageSemanticsInfo;
	}

	public void setPageSemanticsInfo(PageSemanticsInfo pageSemanticsInfo) {
		this.pageSemanticsInfo = pageSemanticsInfo;
	}

}
