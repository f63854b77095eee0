/*
 * Spring service "colorHtmlCreator" that fills a classpath HTML template with feed articles.
 * process hands off to the base processX, which calls generateHTMLDoc for several articles or
 * generateSingleHTMLDoc for one. Both parse page-semantics bytes with HTMLParser, move text ahead
 * of images and append content through addArticleContent. The multi-article path builds one titled
 * box per item with a rule between them; the single path fills the template's header and existing
 * box from the parsed chapter.
 */
package com.hp.hpl.ccs.jobserver.layout.service.impl;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.layout.bean.DocumentVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVO;
import com.hp.hpl.ccs.jobserver.layout.bean.HTMLChapter;
import com.hp.hpl.ccs.jobserver.layout.service.ICreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Service;

@Service("colorHtmlCreator")
public class ColorHtmlImpl extends AbstractRichCreatorImpl implements ICreator {
	private static final Log log = LogFactory.getLog(ColorHtmlImpl.class);

	/**
	 * Shared by every call, so the single-article path formats under a lock on it, because
	 * SimpleDateFormat keeps mutable state.
	 */
	public static SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.ENGLISH);

	@Override
	public String process(DocumentVO docVO, String templateName) throws ServiceException {
		return processX(docVO, templateName);
	}

	@Override
	public Document generateHTMLDoc(DocumentVO docVO, String title, File templateFile) throws Exception {
		Document templateDoc = createDocument(templateFile);

		// replace title
		Element titleEl = (Element) templateDoc.selectSingleNode("//title");
		// The template must contain a title, a header h1 and a header h3; the nodes are used
		// without null checks.
		titleEl.setText(title);

		// replace header title
		SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);
		Element headerTEl = (Element) templateDoc.selectSingleNode("//div[@id='header']/h1");
		headerTEl.setText(title);

		// The multi-article date uses the "dd MMMM yyyy" formatter created in this call, which
		// shadows the static df, so no lock is needed here.
		Element dateEl = (Element) templateDoc.selectSingleNode("//div[@id='header']/h3");
		dateEl.setText(df.format(new Date()));

		Element contentEl = (Element) templateDoc.selectSingleNode("//div[@id='container']");
		if (contentEl != null) {
			// Drops the template's first child div before one box per article is appended.
			contentEl.remove(contentEl.element("div"));

			for (FeedItemVO itemVO : docVO.getFeedItemVOs()) {
				// Items without page semantics get no box at all.
				if (itemVO.getPageSemantics() != null) {
					// each article gets its own box, separated from the next one by a 4px rule
					Element boxEl = contentEl.addElement("div").addAttribute("id", "main").addAttribute("class", "box");
					boxEl.addElement("p"); // give space

					HTMLParser parser = new HTMLParser(itemVO.getPageSemantics());
					HTMLChapter chapter = parser.parse();

					boxEl.addElement("h2").setText(
							itemVO.getTitle() != null ? itemVO.getTitle() : "Title");
					if (itemVO.getUrl() != null) {
						if (!itemVO.getUrl().startsWith("/opt")) {
							boxEl.addElement("h4").setText(itemVO.getUrl() != null ? itemVO.getUrl() : "http://");
						} else {
							boxEl.addElement("h4").setText("http://");
						}
					} else {
						boxEl.addElement("h4").setText("http://");

					}

					moveTextFirst(chapter);
					addArticleContent(chapter, boxEl);

					boxEl.addElement("hr").addAttribute(
							"style",
							"clear:both;width: 100%; margin: 0pt; padding: 0pt; " +
									"background-color: rgb(0, 0, 0); height: 4px;");
				}
			}
		}

		return templateDoc;
	}

	@Override
	public Document generateSingleHTMLDoc(String url, String documentTitle, File templateFile, byte[] psBytes)
			throws Exception {
		Document orgDoc = createDocument(templateFile);

		// With null bytes, as when no valid item exists, the template copy is returned with
		// nothing replaced.
		if (psBytes != null) {

			// replace title
			Element titleEl = (Element) orgDoc.selectSingleNode("//title");

			// replace header title
			Element headerTEl = (Element) orgDoc.selectSingleNode("//div[@id='header']/h1");
			// replace time
			Element dateEl = (Element) orgDoc.selectSingleNode("//div[@id='header']/h3");
			// replace link
			Element linkEl = (Element) orgDoc.selectSingleNode("//div[@id='header']/h4");
			// replace content
			Element contentEl = (Element) orgDoc.selectSingleNode("//div[@class='box']");

			String dateStr;
			synchronized (df) {
				dateStr = df.format(new Date());
			}
			dateEl.setText(dateStr);

			if (contentEl != null) {
				HTMLParser parser = new HTMLParser(psBytes);
				HTMLChapter chapter = parser.parse();

				// Title, link and header text are replaced only when the parser found an h1;
				// otherwise the template keeps its own, while the date and content are still
				// filled.
				if (chapter.getTitle() != null) {
					// replace title
					titleEl.setText(chapter.getTitle());

					// append for each title
					if (url != null && !url.startsWith("/opt")) {
						linkEl.setText("    " + url);
					} else {
						linkEl.setText("    http://");
					}
					// replace header title
					headerTEl.setText(chapter.getTitle());
				}

				moveTextFirst(chapter);
				addArticleContent(chapter, contentEl);
			}
		}
		return orgDoc;
	}

}
