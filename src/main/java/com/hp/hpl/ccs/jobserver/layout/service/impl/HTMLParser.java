/*
 * Reads page-semantics bytes as XML through ParserHelper and flattens the direct children of the
 * first div into an HTMLChapter. A p becomes a text paragraph; an img with an alt becomes an image
 * paragraph from alt, width, height and an optional caption. The first h1's leading text becomes
 * the title. Any exception is printed and the chapter built so far is returned, and a second parse
 * call appends to the same chapter.
 */
package com.hp.hpl.ccs.jobserver.layout.service.impl;

import com.hp.hpl.ccs.jobserver.layout.bean.HTMLChapter;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLParser {
	private byte[] content;
	private HTMLChapter chapter;

	public HTMLParser() {

	}

	public HTMLParser(byte[] xml) {
		this.content = xml;
		this.chapter = new HTMLChapter();
	}

	public HTMLChapter parse() {
		try {
			Document doc = ParserHelper.parse(new ByteArrayInputStream(this.content));

			// Only the first div's direct children are read; with no div, item(0) is null, the
			// exception is caught and the chapter is returned as is.
			NodeList node_div = doc.getElementsByTagName("div");
			Element backboneEl = (Element) node_div.item(0);

			NodeList nodeList = node_div.item(0).getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if ("p".equals(node.getNodeName())) {
					String textStr = node.getTextContent();
					this.chapter.addAParagraph(textStr);
				} else if ("img".equals(node.getNodeName()) && node.getAttributes().getNamedItem("alt") != null
						&& node.getAttributes().getNamedItem("alt").getNodeValue() != null) {
					// Width and height must both be present and numeric; otherwise the exception
					// ends parsing, keeping the paragraphs already added.
					String width = node.getAttributes().getNamedItem("width").getNodeValue();
					String height = node.getAttributes().getNamedItem("height").getNodeValue();
					String src = node.getAttributes().getNamedItem("alt").getNodeValue();

					if (!src.contains("1px.gif") && !src.contains("no_flash.gif")) {

						// image caption: an h2 two nodes after the image
						String caption = null;
						// The caption is taken from the node two positions after the image, and
						// only when that node is an h2.
						if (i < nodeList.getLength() - 2) {
							Node nextN = nodeList.item(i + 2);
							if ("h2".equals(nextN.getNodeName())) {
								caption = nextN.getTextContent();
							}
						}

						this.chapter.addAParagraph(src, Integer.parseInt(width), Integer.parseInt(height), caption);

					}
				}
			}

			NodeList node_titles = doc.getElementsByTagName("h1");
			if (node_titles.getLength() > 0) {
				Node titleNode = node_titles.item(0);
				if (titleNode.hasChildNodes()) {
					Node textNode = titleNode.getFirstChild();
					if (textNode != null && textNode.getNodeValue() != null) {
						this.chapter.setTitle(textNode.getNodeValue().trim());
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return chapter;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.content=null;
		this.chapter=null;
	}


}
