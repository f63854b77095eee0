/*
 * Parses the XHTML with jsoup, walks the body recursively and sorts each block by role into text
 * contents, image entries or the title, author and date fields, then totals the characters and
 * words of the text contents. Content types are 1 paragraph, 2 image, 3 table or list text and 4
 * subtitle.
 */
package com.hp.hpl.ccs.jobserver.util;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageHelper;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsContent;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.pvplatform.pagesem.PageSemantics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reads a stored page-semantics document (UTF-8 XHTML, the form PageSemantics parses) into a
 * PageSemanticsInfo. A block's role is its class attribute when that names one (as in PageSemantics),
 * else its tag: h1 title, h2 caption, h3 subtitle, h4 subhead, p para, li listItem; th and td are
 * table text. The text totals count the paragraphs, subtitles and other text. An img's src is either
 * "data:image, <local file>" (read when it lies under images.basedir), a data:...;base64, URI,
 * or an address that is not fetched; its alt is "<original address>\uffe5<caption>".
 */
public class PagesemanticsUtil {
	private static final Log log = LogFactory.getLog(PagesemanticsUtil.class);

	private static final String ALT_DELIMITER = "\uffe5";

	/**
	 * Never null: bytes that hold no page give an empty info.
	 */
	public static PageSemanticsInfo getHtmlElementsFromPageSemantics(byte[] pageSemantics) {
		PageSemanticsInfo info = new PageSemanticsInfo();
		// Null input skips the walk, so the info stays empty and both totals are 0.
		if (pageSemantics != null) {
			visit(Jsoup.parse(new String(pageSemantics, StandardCharsets.UTF_8)).body(), info);
		}
		long chars = 0;
		long words = 0;
		for (PageSemanticsContent c : info.getContents()) {
			// Image contents are skipped; only text is counted.
			if (c.getContent() instanceof String) {
				String text = (String) c.getContent();
				chars += text.length();
				// Words are runs split on whitespace: "one two  three" counts 14 characters and 3
				// words.
				words += text.split("\\s+").length;
			}
		}
		info.setTotalCharCount(chars);
		info.setTotalWordCount(words);
		return info;
	}

	private static void visit(Element parent, PageSemanticsInfo info) {
		for (Element e : parent.children()) {
			String tag = e.tagName().toLowerCase();
			// An unknown role becomes "" and falls through to the recursive branch.
			String role = StringUtils.defaultString(PageSemantics.role(tag, e.className().trim()));
			String text = e.text().trim();
			// The last image is taken before this element is handled, so a caption or credit
			// attaches to the most recent image that precedes it.
			ImageInfo last = info.getImageList().isEmpty() ? null : info.getImageList().get(info.getImageList().size() - 1);
			if ("img".equals(tag)) {
				// Images with the role publication are dropped entirely.
				if (!"publication".equals(role)) {
					ImageInfo ii = image(e);
					info.getImageList().add(ii);
					info.getContents().add(new PageSemanticsContent(2, ii));
				}
			} else if ("th".equals(tag) || "td".equals(tag) || "listItem".equals(role)) {
				addText(info, 3, text);
			} else if ("para".equals(role) || "firstPara".equals(role)) {
				addText(info, 1, text);
			} else if ("subtitle".equals(role) || "subhead".equals(role)) {
				addText(info, 4, text);
			} else if ("title".equals(role)) {
				// Only the first title, author and date are kept; later ones are ignored.
				if (info.getTitle() == null) {
					info.setTitle(text);
				}
			} else if ("author".equals(role)) {
				if (info.getAuthor() == null) {
					info.setAuthor(text);
				}
			} else if ("date".equals(role)) {
				if (info.getArticleDate() == null) {
					info.setArticleDate(text);
				}
			} else if ("caption".equals(role)) {
				// A caption that is already set, for example from the alt text, is not
				// overwritten.
				if (last != null && last.getCaption().isEmpty()) {
					last.setCaption(text);
				}
			} else if ("photocredit".equals(role)) {
				if (last != null) {
					last.setCredit(text);
				}
			} else if (!"authorDetails".equals(role)) {
				visit(e, info);
			}
		}
	}

	private static void addText(PageSemanticsInfo info, int contentType, String text) {
		// Blocks with empty text add no content.
		if (!text.isEmpty()) {
			info.getContents().add(new PageSemanticsContent(contentType, text));
		}
	}

	private static ImageInfo image(Element img) {
		ImageInfo ii = new ImageInfo();
		String alt = img.attr("alt");
		// The delimiter must sit after at least one character, so an alt that starts with it is
		// kept whole. Example: "orig" + delimiter + "A cat" gives alt "orig" and caption "A cat".
		int index = alt.indexOf(ALT_DELIMITER);
		ii.setAlt(index > 0 ? alt.substring(0, index).trim() : alt.trim());
		ii.setCaption(index > 0 ? alt.substring(index + 1).trim() : "");
		ii.setWidth(intAttr(img, "width"));
		ii.setHeight(intAttr(img, "height"));

		String src = img.attr("src").trim();
		byte[] data = PageSemantics.imageData(src);
		// When PageSemantics.imageData returns bytes, the src is replaced by the alt, the original
		// address.
		if (data != null) {
			ii.setSrc(ii.getAlt());
			ii.setData(data);
		} else if (src.startsWith("data:image,")) {
			// "data:image, /x/y.jpg" gives the path "/x/y.jpg".
			ii.setSrc(src.substring(src.indexOf(',') + 1).trim());
			ii.setData(readLocalImage(ii.getSrc()));
		} else {
			ii.setSrc(src);
		}
		ImageHelper.adjustWidthNHeight(ii);
		return ii;
	}

	/**
	 * The file's bytes when it lies under images.basedir, else null.
	 */
	private static byte[] readLocalImage(String path) {
		try {
			// Canonical paths resolve ".." and links before the prefix check. The added separator
			// stops a sibling folder such as "<base>2" from passing as inside "<base>".
			File f = new File(path).getCanonicalFile();
			String base = new File(ConfigProperties.imagesBasedir).getCanonicalPath() + File.separator;
			if (f.getPath().startsWith(base) && f.isFile()) {
				return Files.readAllBytes(f.toPath());
			}
			log.warn(":::[getHtmlElementsFromPageSemantics]image outside images.basedir or missing->" + path);
		} catch (IOException e) {
			log.warn(":::[getHtmlElementsFromPageSemantics]cannot read image->" + path + ", msg->" + e.getMessage());
		}
		return null;
	}

	private static int intAttr(Element e, String name) {
		try {
			// A missing or non-numeric attribute throws NumberFormatException, so it becomes 0.
			return Integer.parseInt(e.attr(name).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
