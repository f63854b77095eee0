/*
 * Renders a DocumentVO to an HTML file in the temp directory. processX finds the named template
 * under template/html on the classpath, and buildPageSemHTML picks the multi-article or the
 * single-article build by page-semantics count. It then converts the dom4j result to a W3C DOM and
 * saves it with the configured charset. Subclasses supply the two abstract build methods and use
 * the protected helpers to reorder paragraphs, measure image sizes, pick images by width/height
 * ratio and write paragraphs and image groups into an element. Parsed templates are kept per
 * absolute path in an instance map and cloned on every request.
 */
package com.hp.hpl.ccs.jobserver.layout.service.impl;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.bean.DocumentVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVO;
import com.hp.hpl.ccs.jobserver.layout.bean.HTMLChapter;
import com.hp.hpl.ccs.jobserver.layout.bean.HTMLParagraph;
import com.hp.hpl.ccs.jobserver.layout.util.SESUtil;
import com.hp.hpl.ccs.jobserver.layout.util.XMLUtil;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;

/**
 * @Description creator base class.
 *              <p>
 */
public abstract class AbstractRichCreatorImpl {
	private static final Log log = LogFactory.getLog(AbstractRichCreatorImpl.class);

	/**
	 * Upper bound, in pixels, for the width written on every image; also the fallback when the
	 * average image width is 0 or exceeds it.
	 */
	protected static final String IMAGE_WIDTH = "500";
	/**
	 * An image qualifies when width/height lies between these two bounds, inclusive: 400x300 gives
	 * 1.33 and passes, 800x200 gives 4.0 and fails.
	 */
	protected double minWidhtHeightRatio = 0.5625;
	protected double maxWidthHeightRatio = 2.2;

	private static SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.ENGLISH);

	/**
	 * Keyed by absolute template path; entries are added on first read and never removed or
	 * refreshed.
	 */
	private Map<String, Document> cache = new HashMap<String, Document>();

	/**
	 * The output file is named from docVO.getFilePath() plus ".html" inside SESUtil's temp
	 * directory, and its absolute path is returned. Any failure while building or saving arrives
	 * wrapped in a ServiceException.
	 */
	protected String processX(DocumentVO docVO, String templateName) throws ServiceException {
		// The lookup is relative to the classpath root, and url.getPath() is then used as a File
		// path for the template.
		URL url = this.getClass().getClassLoader().getResource("template/html/" + templateName);
		if (url == null) {
			throw new ServiceException(":::[processX]template is not found in $classes/template/html/" + templateName);
		}

		String templatePath = url.getPath();

		String rssID = docVO.getFilePath();

		File tempDir = SESUtil.getTmpDir();
		File htmlFile = new File(tempDir, rssID + ".html");
		FileHelper.makeSureDirExist(htmlFile.getAbsolutePath());
		try {
			if (log.isInfoEnabled()) {
				log.info(":::[processX]output->" + htmlFile.getAbsolutePath());
			}

			File templateFilePath = new File(templatePath);
			buildPageSemHTML(docVO, htmlFile.getAbsolutePath(), templateFilePath);
		} catch (Exception e) {
			throw new ServiceException(e.getMessage(), e);
		}

		return htmlFile.getAbsolutePath();
	}

	/**
	 * Builds the HTML document from the page semantics and writes it to the given path.
	 * 
	 * @param docVO
	 * @param path
	 * @param templatePath
	 * @throws ServiceException
	 */
	private void buildPageSemHTML(DocumentVO docVO, String path, File templatePath) throws ServiceException {
		// A count above 1 builds one box per article; a count of 1, 0 or below takes the
		// single-article path, which uses only the first valid feed item.
		int psCount = docVO.getPageSemanticsCount();
		String title = docVO.getDocumentTitle();
		Document htmlDoc = null;
		try {
			if (psCount > 1) {
				htmlDoc = generateHTMLDoc(docVO, title, templatePath);
			} else if (psCount == 1) {
				htmlDoc = generateSingleHTMLDoc(docVO, title, templatePath);
			} else {
				htmlDoc = generateSingleHTMLDoc(docVO, title, templatePath);
			}

			// XMLUtil.save2File2 is given an org.w3c.dom.Document, so the dom4j tree is converted
			// first.
			DOMWriter d4Writer = new DOMWriter();
			org.w3c.dom.Document doc = d4Writer.write(htmlDoc);

			XMLUtil.save2File2(doc, ConfigProperties.charset, path);
		} catch (Exception e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	public abstract Document generateHTMLDoc(DocumentVO docVO, String documentTitle, File templateFile) throws Exception;

	/**
	 * Builds a single-article document from the first valid feed item, if any.
	 */
	public Document generateSingleHTMLDoc(DocumentVO docVO, String documentTitle, File templateFile) throws Exception {
		// With no valid item the subclass is still called, with a null url and null bytes, so
		// implementations must accept both.
		FeedItemVO firstItemVO = docVO.getFirstValidItemVO();
		if (firstItemVO != null) {
			byte[] psBytes = firstItemVO.getPageSemantics();
			return generateSingleHTMLDoc(firstItemVO.getUrl(), documentTitle, templateFile, psBytes);
		}
		return generateSingleHTMLDoc(null, documentTitle, templateFile, null);
	}

	public abstract Document generateSingleHTMLDoc(String url, String documentTitle, File templateFile, byte[] psBytes)
			throws Exception;

	/**
	 * When the first paragraph is an image, the first text paragraph is moved to the front and the
	 * rest keep their order: [img A, img B, text T, text U] becomes [T, A, B, U]. An all-image or
	 * all-text list is left unchanged. The loop breaks right after editing the list it iterates,
	 * which keeps the for-each iterator from failing.
	 */
	public void moveTextFirst(HTMLChapter model) {
		if (model.getParagraphs() != null) {
			List<HTMLParagraph> paras = model.getParagraphs();
			// check if image appreas as the first paragraph in article content
			if (paras.size() > 0 && paras.get(0).isImg()) {
				for (HTMLParagraph pdfPara : paras) {
					if (!pdfPara.isImg()) {
						paras.remove(pdfPara);
						paras.add(0, pdfPara);
						break;
					}
				}
				model.setParagraphs(paras);
			}
		}
	}

	/**
	 * When the first paragraph is text, the first image whose ratio is in range moves to the
	 * front: [T, img 1000x200 (5.0), img 400x300 (1.33)] becomes [img 400x300, T, img 1000x200]. A
	 * zero height yields Infinity or NaN, which fails the range check, so that image is skipped.
	 */
	public void moveImageFirst(HTMLChapter model) {
		double widthHeightRatio = 0;

		if (model.getParagraphs() != null) {
			List<HTMLParagraph> paras = model.getParagraphs();
			// check if text appears as the first paragraph in article content
			if (paras.size() > 0 && !paras.get(0).isImg()) {
				for (HTMLParagraph pdfPara : paras) {
					if (!pdfPara.isImg()) {
						continue;
					}
					widthHeightRatio = (double) pdfPara.width() / new Double(pdfPara.height());

					if (widthHeightRatio >= minWidhtHeightRatio && widthHeightRatio <= maxWidthHeightRatio) {
						paras.remove(pdfPara);
						paras.add(0, pdfPara);
						break;
					}
				}
				model.setParagraphs(paras);
			}
		}
	}

	/**
	 * @description average
	 */
	protected int calcAvgWidth(HTMLChapter htmlModel) {
		// Integer average of image widths, truncated: widths 300 and 401 give 350. Returns 0 when
		// there are no images; getParagraphs() must not be null.
		int imgCount = 0;
		int totalWidth = 0;
		log.info("@@@ in the calcAvgWidth(), htmlModel.getParagraphs().size() is "
				+ htmlModel.getParagraphs().size());
		for (int j = 0; j < htmlModel.getParagraphs().size(); j++) {

			HTMLParagraph htmlPara = htmlModel.getParagraph(j);
			if (htmlPara.isImg()) {
				totalWidth = totalWidth + htmlPara.width();
				imgCount++;
			}
		}
		if (imgCount > 0)
			return totalWidth / imgCount;
		else
			return 0;
	}

	/**
	 * @description average
	 */
	protected int calcAvgHeight(HTMLChapter htmlModel) {
		// Integer average of image heights, truncated the same way as calcAvgWidth; 0 when there
		// are no images.
		int imgCount = 0;
		int totalHeight = 0;
		log.info("@@@ in the calcAvgHeight(), htmlModel.getParagraphs().size() is "
				+ htmlModel.getParagraphs().size());
		for (int j = 0; j < htmlModel.getParagraphs().size(); j++) {

			HTMLParagraph htmlPara = htmlModel.getParagraph(j);
			if (htmlPara.isImg()) {
				totalHeight = totalHeight + htmlPara.height();
				imgCount++;
			}
		}
		if (imgCount > 0)
			return totalHeight / imgCount;
		else
			return 0;
	}

	/**
	 * @description return Map : MaxHeight, MaxWidth, AvgHeight and AvgWidth
	 */
	protected Map<String, Double> calcImageRank(HTMLChapter htmlModel) {
		// Unlike calcAvgWidth and calcAvgHeight, the averages here are not truncated. The method
		// returns null when there are no images, so callers must check before reading the map.
		int imgCount = 0;
		double totalHeight = 0;
		double totalWidth = 0;
		double tmpMaxHeight = 0;
		double tmpMaxWidth = 0;
		log.info("@@@ in the calcImageRank(), htmlModel.getParagraphs().size() is "
				+ htmlModel.getParagraphs().size());
		for (int j = 0; j < htmlModel.getParagraphs().size(); j++) {
			HTMLParagraph htmlPara = htmlModel.getParagraph(j);
			if (htmlPara.isImg()) {
				totalHeight = totalHeight + htmlPara.height();
				totalWidth = totalWidth + htmlPara.width();
				if (htmlPara.height() > tmpMaxHeight)
					tmpMaxHeight = htmlPara.height();
				if (htmlPara.width() > tmpMaxWidth)
					tmpMaxWidth = htmlPara.width();
				imgCount++;
			}
		}

		if (imgCount > 0) {
			Map<String, Double> result = new HashMap<String, Double>();
			result.put("avgHeight", totalHeight / imgCount);
			result.put("avgWidth", totalWidth / imgCount);
			result.put("maxHeight", tmpMaxHeight);
			result.put("maxWidth", tmpMaxWidth);
			return result;
		} else
			return null;

	}

	/**
	 * @description get best image ever seaned based on image ranking
	 */
	protected String getBestImage(HTMLChapter htmlModel) {
		// Scans images in order and returns the text of the first in-range image that either
		// equals the maximum height or width, or is at least average in both. Example: 400x300 and
		// 200x150 give averages 300x225 and maxima 400x300, so the first image is returned.
		// Returns null when no image passes.
		double avgHeight = 0;
		double avgWidth = 0;
		double maxHeight = 0;
		double maxWidth = 0;
		double widthHeightRatio = 0;
		Map<String, Double> imageParas = calcImageRank(htmlModel);

		if (null != imageParas) {
			avgHeight = imageParas.get("avgHeight");
			avgWidth = imageParas.get("avgWidth");
			maxHeight = imageParas.get("maxHeight");
			maxWidth = imageParas.get("maxWidth");
		}

		for (int j = 0; j < htmlModel.getParagraphs().size(); j++) {
			HTMLParagraph htmlPara = htmlModel.getParagraph(j);
			if (htmlPara.isImg()) {
				widthHeightRatio = (double) htmlPara.width() / new Double(htmlPara.height());
				if (widthHeightRatio >= minWidhtHeightRatio && widthHeightRatio <= maxWidthHeightRatio) {
					if (htmlPara.height() == maxHeight || htmlPara.width() == maxWidth) {
						return htmlPara.text();
					} else if (htmlPara.height() >= avgHeight && htmlPara.width() >= avgWidth) {
						return htmlPara.text();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Texts of every in-range image, in paragraph order; the list is empty, not null, when none
	 * qualify.
	 */
	protected List<String> getQaulifiedImages(HTMLChapter htmlModel) {
		double widthHeightRatio = 0;
		List<String> imageLst = new ArrayList<String>();

		for (int j = 0; j < htmlModel.getParagraphs().size(); j++) {
			HTMLParagraph htmlPara = htmlModel.getParagraph(j);
			if (htmlPara.isImg()) {
				widthHeightRatio = (double) htmlPara.width() / new Double(htmlPara.height());
				if (widthHeightRatio >= minWidhtHeightRatio && widthHeightRatio <= maxWidthHeightRatio) {
					imageLst.add(htmlPara.text());
				}
			}
		}
		return imageLst;
	}

	/**
	 * Example: an average width of 350 gives "350"; an average of 0 (no images) or 800 gives
	 * "500". The same width is used for every image in the chapter.
	 */
	public void addArticleContent(HTMLChapter htmlModel, Element contentEl) {
		// image width: the average width, capped at IMAGE_WIDTH
		int avgWidth = calcAvgWidth(htmlModel);
		String curImageWidth = null;
		if (avgWidth > 0 && avgWidth <= Integer.valueOf(AbstractRichCreatorImpl.IMAGE_WIDTH))
			curImageWidth = "" + avgWidth;
		else
			curImageWidth = AbstractRichCreatorImpl.IMAGE_WIDTH;
		
		log.info("@@@@@@@ avg width= " + avgWidth + ",curImageWidth=" + curImageWidth);
		
		int j = 0;
		// Both branches advance j; the image branch also consumes the run of images that follow
		// it.
		while (j < htmlModel.getParagraphs().size()) {
			HTMLParagraph htmlPara = htmlModel.getParagraph(j);

			Element el = null;

			if (htmlPara.isImg()) {
				el = contentEl.addElement("div");
				el.addAttribute("class", "img");
				el.addAttribute("style", "max-width:" + curImageWidth + "px");

				Element imgEl = el.addElement("img");
				// The src is the paragraph text with any suffix after the marker character
				// removed, via getCorrectImagePath.
				imgEl.addAttribute("src", getCorrectImagePath(htmlPara.text()));
				imgEl.addAttribute("width", curImageWidth);
				// image caption
				if (htmlPara.caption() != null) {
					el.addElement("p");
					el.addElement("div").addAttribute("class", "img_caption").setText(htmlPara.caption());
				}
				el.addElement("p");

				// group the following images into the same div
				j++;
				// The inner loop stops before the last paragraph, so a trailing image opens its
				// own div on the outer loop. For [img, img, img], the first div holds paragraphs 0
				// and 1 and paragraph 2 gets a new div.
				for (; j < htmlModel.getParagraphs().size() - 1; j++) {
					HTMLParagraph nextPara = htmlModel.getParagraph(j);
					if (nextPara.isImg()) {
						Element iel = el.addElement("img");
						iel.addAttribute("src", getCorrectImagePath(nextPara.text()));
						iel.addAttribute("width", curImageWidth);
						// image caption
						if (nextPara.caption() != null) {
							el.addElement("p");
							el.addElement("div").addAttribute("class", "img_caption").setText(nextPara.caption());
						}
						el.addElement("p");
					} else {
						break;
					}
				}

			} else {
				el = contentEl.addElement("p");
				el.addText(htmlPara.text());
				j++;
			}

		}
	}

	protected String getCorrectImagePath(String altStr) {
		int index = altStr.indexOf("\uFFE5");
		if (index > 0) {
			altStr = altStr.substring(0, index);
		}
		return altStr;
	}

	/**
	 * Caches the parsed template per file path and returns a copy of it.
	 * 
	 * @param file
	 * @return
	 * @throws DocumentException
	 */
	protected Document createDocument(File file) throws DocumentException {
		// The cache is checked by path only, so a template file changed after its first read is
		// not read again.
		SAXReader reader = new SAXReader();
		Document doc = cache.get(file.getAbsolutePath());
		if (doc == null) {
			doc = reader.read(file);
			cache.put(file.getAbsolutePath(), doc);
		}
		return (Document) doc.clone();
	}

}
