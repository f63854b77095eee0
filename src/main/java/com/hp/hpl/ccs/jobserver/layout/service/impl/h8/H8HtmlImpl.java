/*
 * Builds dom4j HTML documents from an H8 template file, reading the template fresh on every call.
 * generateSingleHTMLDoc turns one raw HTML byte array into a single article box. generateHTMLDoc
 * writes one box per feed item that has page semantics. Both methods remove the template's
 * placeholder article under div#main, add a "posted" line with an empty date and a URL, parse the
 * content with HTMLParser and hand the resulting chapter to addArticleContent. addArticleContent
 * writes text paragraphs and only those images that getQaulifiedImages accepts.
 */
package com.hp.hpl.ccs.jobserver.layout.service.impl.h8;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.layout.bean.DocumentVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVO;
import com.hp.hpl.ccs.jobserver.layout.bean.HTMLChapter;
import com.hp.hpl.ccs.jobserver.layout.bean.HTMLParagraph;
import com.hp.hpl.ccs.jobserver.layout.service.ICreator;
import com.hp.hpl.ccs.jobserver.layout.service.impl.AbstractRichCreatorImpl;
import com.hp.hpl.ccs.jobserver.layout.service.impl.HTMLParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Renders feed item content into the H8 HTML template: a header and one
 * article box per item, with images and paragraphs.
 */
public class H8HtmlImpl extends AbstractRichCreatorImpl implements ICreator {
	private final static Log log = LogFactory.getLog(H8HtmlImpl.class);

	public static SimpleDateFormat df = new SimpleDateFormat(
			"EEEE, MMM d, yyyy", Locale.ENGLISH);

	@Override
	public String process(DocumentVO docVO, String templateName)
			throws ServiceException {
		return this.processX(docVO, templateName);
	}

	@Override
	public Document generateSingleHTMLDoc(String url, String documentTitle,
			File templateFile, byte[] psBytes) throws Exception {
		Document orgDoc = this.createDocument(templateFile);

		// When psBytes is null, the template comes back unchanged apart from nothing at all,
		// keeping its own title.
		if (psBytes != null) { // 链接的HTML内容，正文作为字节数组提供
			Element titleEl = (Element) orgDoc.selectSingleNode("//title");
			titleEl.setText(documentTitle);

			// The header keeps its template text unless the parsed chapter supplies a title.
			Element headerTEl = (Element) orgDoc
					.selectSingleNode("//header/h2/font"); // TITLE

			Element contentEl = (Element) orgDoc
					.selectSingleNode("//div[@id='main']");

			if (contentEl != null) {
				// element("article") returns only the first child named article, so just that
				// placeholder is removed before the generated box is added.
				contentEl.remove(contentEl.element("article"));
				Element boxEl = contentEl.addElement("article").addAttribute(
						"style", "width:100%;");
				Element pPosted = boxEl.addElement("p").addAttribute("class",
						"post_data");
				pPosted.setText("posted: ");
				pPosted.addElement("span").addAttribute("class", "date")
						.setText(""); // DATE
				pPosted.addElement("span").addAttribute("class", "author")
						.setText(url != null ? url : "http://");// AUTHOR URL

				HTMLParser parser = new HTMLParser(psBytes);
				HTMLChapter chapter = parser.parse();

				if (chapter.getTitle() != null) {
					headerTEl.setText(chapter.getTitle()); // ARTICLE TITLE
				}

				this.addArticleContent(chapter, boxEl);

			}
		}

		return orgDoc;
	}

	/**
	 * Builds one article box for each feed item that has page semantics.
	 */
	@Override
	public Document generateHTMLDoc(DocumentVO docVO, String title,
			File templateFile) throws Exception {
		Document templateDoc = this.createDocument(templateFile);

		Element titleEl = (Element) templateDoc.selectSingleNode("//title");
		titleEl.setText(title);

		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy",
				Locale.ENGLISH);
		Element headerTEl = (Element) templateDoc
				.selectSingleNode("//header/h2/font"); // TITLE
		headerTEl.setText(title);

		Element contentEl = (Element) templateDoc
				.selectSingleNode("//div[@id='main']");

		if (contentEl != null) {
			contentEl.remove(contentEl.element("article"));
			// Items whose page semantics are null are skipped, so the output can hold fewer boxes
			// than items; getFeedItemVOs must not return null.
			for (FeedItemVO itemVO : docVO.getFeedItemVOs()) {
				if (itemVO.getPageSemantics() != null) {

					// The item title becomes the id, so two items with the same title produce
					// articles that share an id.
					Element boxEl = contentEl.addElement("article")
							.addAttribute("id", itemVO.getTitle())
							.addAttribute("style", "width:100%;");

					Element pPosted = boxEl.addElement("p").addAttribute(
							"class", "post_data");
					pPosted.setText("posted: ");
					pPosted.addElement("span").addAttribute("class", "date")
							.setText(""); // DATE

					if (itemVO.getUrl() != null
							&& !itemVO.getUrl().startsWith("/opt")) {
						pPosted.addElement("span")
								.addAttribute("class", "author")
								.setText(itemVO.getUrl() != null ? itemVO
										.getUrl() : "http://");// AUTHOR URL
					} else {
						pPosted.addElement("span")
								.addAttribute("class", "author")
								.setText("http://"); // AUTHOR URL
					}

					HTMLParser parser = new HTMLParser(
							itemVO.getPageSemantics());
					HTMLChapter chapter = parser.parse();

					// Falls back to the literal "Title" when the item has no title.
					boxEl.addElement("h3").setText(
							itemVO.getTitle() != null ? itemVO.getTitle()
									: "Title"); // ARTICLE TITLE
					
					// Runs before addArticleContent, so any change it makes to the chapter's
					// paragraphs shows up in the written output.
					moveImageFirst(chapter);

					this.addArticleContent(chapter, boxEl);
				}
			}
		}
		return templateDoc;
	}

	@Override
	public void addArticleContent(HTMLChapter htmlModel, Element contentEl) {
		// Image paragraphs whose text is not in this list are dropped entirely.
		List<String> qaulifiedImageLst = getQaulifiedImages(htmlModel);

		for (int j = 0; j < htmlModel.getParagraphs().size(); j++) {
			HTMLParagraph htmlPara = htmlModel.getParagraph(j);
			Element el = null;

			// For an image paragraph, text() holds the image source, which is passed through
			// getCorrectImagePath for the src.
			if (htmlPara.isImg()) {
				if (null != htmlPara.text()
						&& qaulifiedImageLst.contains(htmlPara.text())) {
					el = contentEl.addElement("div");
					el.addAttribute("class", "img");
					Element imgEl = el.addElement("img");
					imgEl.addAttribute("src", getCorrectImagePath(htmlPara
							.text())); // src

					// With a caption, the div holds img, an empty p, the caption div and a
					// trailing empty p; without one, it holds only img and the trailing p.
					if (htmlPara.caption() != null) {
						el.addElement("p");
						el.addElement("div").addAttribute("class", "img_caption").setText(htmlPara.caption());
					}
					el.addElement("p");
				}
			} else {
				// Every non-image paragraph becomes a p with its text, in paragraph order.
				el = contentEl.addElement("p");
				el.addText(htmlPara.text());
			}
		}
	}
}
