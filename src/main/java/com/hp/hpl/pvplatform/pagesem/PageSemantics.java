/*
 * Parses one XHTML page into a DOM once, in the constructor, and replays it through a Visitor on
 * each accept call. accept starts at the body, and visit dispatches each element in two steps:
 * first by tag for images, divs and table parts, then by block role for text. Any other element is
 * only descended into. Text is flattened into TextSegment lists by collectText, and image sources
 * are split by imageData and mediaType. The document is never changed after parsing, so accept can
 * be run again with other visitors.
 */
package com.hp.hpl.pvplatform.pagesem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The semantics of one web page, read from its page-semantics XHTML file (images inlined as
 * data:image/...;base64 URIs). The body holds div backbones (class "rib" for a rib), text blocks,
 * img illustrations and tables. A block's role is its class attribute when that names a role
 * (title, subtitle, subhead, author, authorDetails, date, firstPara, para, listItem, caption,
 * photocredit, publication), else it follows the tag: h1 title, h2 caption, h3 subtitle, h4 subhead,
 * p para, li listItem. An optional importance attribute gives the block's importance (default 1).
 */
public class PageSemantics {

	/**
	 * Class names taken as roles; any other class, such as "rib" or a backbone grouping, falls
	 * back to the tag's role.
	 */
	private static final Set<String> ROLES = new HashSet<String>(Arrays.asList("title", "subtitle", "subhead",
			"author", "authorDetails", "date", "firstPara", "para", "listItem", "caption", "photocredit", "publication"));

	/**
	 * Keys are lower case because visit lowercases tags before looking them up.
	 */
	private static final Map<String, String> TAG_ROLES = new HashMap<String, String>();

	static {
		TAG_ROLES.put("h1", "title");
		TAG_ROLES.put("h2", "caption");
		TAG_ROLES.put("h3", "subtitle");
		TAG_ROLES.put("h4", "subhead");
		TAG_ROLES.put("p", "para");
		TAG_ROLES.put("li", "listItem");
	}

	private final File file;

	private final Document document;

	public PageSemantics(File xhtmlFile) throws IOException, SAXException {
		try {
			// If the platform parser rejects one of these feature names, setFeature throws
			// ParserConfigurationException, which reaches the caller as the SAXException below.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// the page comes from the web: resolve no external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// A file that is not well-formed XML fails here with SAXException.
			this.document = factory.newDocumentBuilder().parse(xhtmlFile);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		this.file = xhtmlFile;
	}

	/**
	 * Walks the page body depth-first in document order.
	 */
	public void accept(Visitor v) {
		// DOM element names are case-sensitive, so only a lower-case body is found; without one
		// the root element is walked, and begin gets its class, or an empty string.
		NodeList bodies = document.getElementsByTagName("body");
		Element body = bodies.getLength() > 0 ? (Element) bodies.item(0) : document.getDocumentElement();
		v.begin(body.getAttribute("class"));
		visitChildren(body, v);
		v.end();
	}

	/**
	 * Only element children are visited, so text lying directly inside a backbone, rib, table or
	 * row is dropped.
	 */
	private void visitChildren(Element e, Visitor v) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				visit((Element) n, v);
			}
		}
	}

	private void visit(Element e, Visitor v) {
		String tag = e.getTagName().toLowerCase();
		String cls = e.getAttribute("class").trim();
		// Example: <p class="caption"> gives caption because the class wins, <h1 class="lead">
		// gives title from the tag, and <span> gives null and falls to the last branch.
		String role = role(tag, cls);
		float importance = importance(e);

		// Tag checks come before role checks, so a div, table or img is never read as a text
		// block; for an img the class only chooses publication over illustration.
		if ("img".equals(tag)) {
			// For a src that is not a base64 data URI the visitor gets null bytes and a null type;
			// width and height are 0 when missing or not integers.
			String src = e.getAttribute("src").trim();
			if ("publication".equals(role)) {
				v.visitPublication(importance, e.getAttribute("alt"), imageData(src), intAttr(e, "width"), intAttr(e, "height"), mediaType(src));
			} else {
				v.visitIllustration(importance, e.getAttribute("alt"), imageData(src), intAttr(e, "width"), intAttr(e, "height"), mediaType(src));
			}
		} else if ("div".equals(tag)) {
			// Only the exact class "rib" makes a rib; any other div, even one without a class, is
			// a backbone grouped by its trimmed class, possibly empty.
			if ("rib".equals(cls)) {
				v.beginRib();
				visitChildren(e, v);
				v.endRib();
			} else {
				v.beginBackbone(cls);
				visitChildren(e, v);
				v.endBackbone();
			}
		} else if ("table".equals(tag)) {
			v.beginTable(importance);
			visitChildren(e, v);
			v.endTable();
		} else if ("tr".equals(tag)) {
			v.beginTableRow();
			visitChildren(e, v);
			v.endTableRow();
		} else if ("th".equals(tag)) {
			v.visitHeaderCell(segments(e));
		} else if ("td".equals(tag)) {
			// getElementsByTagName searches all descendants, so a cell with images anywhere inside
			// reports one image cell per image and none of its text.
			NodeList imgs = e.getElementsByTagName("img");
			if (imgs.getLength() == 0) {
				v.visitTextCell(segments(e));
			}
			for (int i = 0; i < imgs.getLength(); i++) {
				Element img = (Element) imgs.item(i);
				String src = img.getAttribute("src").trim();
				v.visitImgCell(img.getAttribute("alt"), imageData(src), intAttr(img, "width"), intAttr(img, "height"), mediaType(src));
			}
		} else if ("title".equals(role)) {
			v.visitTitle(importance, segments(e));
		} else if ("subtitle".equals(role)) {
			v.visitSubtitle(importance, segments(e));
		} else if ("subhead".equals(role)) {
			v.visitSubhead(importance, segments(e));
		} else if ("author".equals(role)) {
			v.visitAuthor(importance, segments(e));
		} else if ("authorDetails".equals(role)) {
			v.visitAuthorDetails(importance, segments(e));
		} else if ("date".equals(role)) {
			v.visitDate(importance, segments(e));
		} else if ("firstPara".equals(role)) {
			v.visitFirstPara(importance, segments(e));
		} else if ("para".equals(role)) {
			v.visitPara(importance, segments(e));
		} else if ("listItem".equals(role)) {
			v.visitListItem(importance, segments(e));
		} else if ("caption".equals(role)) {
			v.visitCaption(importance, segments(e));
		} else if ("photocredit".equals(role)) {
			v.visitPhotocredit(importance, segments(e));
		} else {
			// Wrappers without a role are transparent: <ul><li>x</li></ul> yields one
			// visitListItem for the li.
			visitChildren(e, v);
		}
	}

	/**
	 * The text nodes under the element, in document order.
	 */
	private static List<TextSegment> segments(Element e) {
		List<TextSegment> segments = new ArrayList<TextSegment>();
		collectText(e, segments);
		return segments;
	}

	/**
	 * Recursion keeps document order: <p>a <b>b</b> c</p> gives "a ", "b", " c". Whitespace-only
	 * nodes are kept; comments and processing instructions are skipped.
	 */
	private static void collectText(Node n, List<TextSegment> segments) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				segments.add(new TextSegment(c.getNodeValue()));
			} else if (c.getNodeType() == Node.ELEMENT_NODE) {
				collectText(c, segments);
			}
		}
	}

	/**
	 * A missing attribute reads as the empty string, which parseFloat rejects, so absent and
	 * malformed values both give 1.
	 */
	private static float importance(Element e) {
		try {
			return Float.parseFloat(e.getAttribute("importance"));
		} catch (NumberFormatException ex) {
			return 1f;
		}
	}

	/**
	 * The role of a block: its class when that names a role, else the one of its tag (null if none).
	 */
	public static String role(String tag, String cls) {
		return ROLES.contains(cls) ? cls : TAG_ROLES.get(tag);
	}

	/**
	 * Missing, empty or non-integer values such as "400px" give 0.
	 */
	private static int intAttr(Element e, String name) {
		try {
			return Integer.parseInt(e.getAttribute(name).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * The bytes of a data:...;base64, URI; null for any other source.
	 */
	public static byte[] imageData(String src) {
		// Example: the first comma splits the header "data:image/png;base64" from the payload;
		// "data:image, 12.jpg" is rejected because its header lacks ";base64".
		int comma = src.indexOf(',');
		if (!src.startsWith("data:") || comma < 0 || !src.substring(0, comma).endsWith(";base64")) {
			return null;
		}
		try {
			// The MIME decoder skips characters outside the base64 alphabet, such as line breaks;
			// a malformed payload still throws and yields null.
			return Base64.getMimeDecoder().decode(src.substring(comma + 1));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * The media type of a data URI ("image/jpg"), else null.
	 */
	private static String mediaType(String src) {
		// Example: "data:image/jpg;base64,..." has its first ';' at 14, so substring(5, 14) is
		// "image/jpg"; end > 5 rejects an empty type, and a plain URL gives null.
		int end = src.indexOf(';');
		return src.startsWith("data:") && end > 5 ? src.substring(5, end) : null;
	}

	@Override
	public String toString() {
		return "PageSemantics [file=" + file.getName() + "]";
	}
}
