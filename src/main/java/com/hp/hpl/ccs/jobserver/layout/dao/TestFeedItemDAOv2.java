/*
 * Exercises FeedItemDAOv2.findBestSelection against fixture data. main reads a content rule XML
 * file into a ContentRules bean and flattens its main and sidebar articles into one map keyed by a
 * running index. It builds candidate articles and images from the two static tables, makes the
 * call, then prints the boolean result and the used feed item, title and images read back from
 * each rule Article. readContentRules must finish before the flattening loops, since both iterate
 * over the bean it returns.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.MainArticles;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ReadContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebars;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Specials;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestFeedItemDAOv2 {

	public static void main(String args[]) {

		ReportComponent reportComponent = new ReportComponent();
		
		FeedItemDAOv2 feedItemDAOv2 = new FeedItemDAOv2();

		StringBuilder str = new StringBuilder();

		List<TaskArticleVO> taskarticle = null;
		List<TaskImageVO> taskimages = null;

		ContentRules contentRules;
		String rulePath = "D:/04-HP/01-Project/06-CCS/Labs-CCS/trunk/030-Construct/Source/JobServerEx/conf/systemrule/TDRHPDMTemplates_SP_rule.xml";

		// readContentRules prints and swallows parse and I/O errors and still returns the bean it
		// created, so a failed read shows up here only through what that bean holds.
		contentRules = readContentRules(rulePath);
		int system_articlecount = 0;

		List<Article> mainArticleArray = contentRules.getMainArticles()
				.getArticle();
		contentRules.setManualTaskId(0L);

		List<Article> articles = new ArrayList<Article>();

		// Key1: final target articleindex
		// Value1: the corresponding defined article in contentRule.xml
		Map<Long, Article> ruleMap = new HashMap<Long, Article>();

		Map<Long, List<FeedItemVOv2>> candidateArticleMap = findCandidateArticles();
		Map<String, List<FeedItemImageVO>> candidateImageMap = findCandidateImages();

		// Final Map to hold the desc of each target article
		Map<Long, String> pdmArticleDesc = new HashMap<Long, String>();

		// One counter runs across both loops, so the indices are contiguous. With three main
		// articles and one sidebar of two articles, the main ones get 0, 1, 2 and the sidebar ones
		// get 3 and 4.
		Long articleIndex = 0L;

		List<FeedItemVOv2> candidateArticles = null;
		Map<Long, List<FeedItemImageVO>> candidateImageListMap = null;

		// Get all main articles of the rule and convert into optimisation
		// structure
		for (Article mainTargetArticle : mainArticleArray) {

			ruleMap.put(articleIndex, mainTargetArticle);
			pdmArticleDesc.put(articleIndex,
					String.format("MainArticle #%d", mainTargetArticle.getId()));

			articleIndex++;
		}

		// Sidebar articles are numbered in sidebar order and, within each sidebar, in article
		// order. The description keeps the sidebar name so entries with the same article id stay
		// distinguishable.
		for (Sidebar sidebar : contentRules.getSidebars().getSidebar()) {

			for (Article sidebarTargetArticle : sidebar.getArticle()) {
				ruleMap.put(articleIndex, sidebarTargetArticle);
				pdmArticleDesc.put(articleIndex, String.format(
						"Sidebar \"%s\", Article #%d", sidebar.getName(),
						sidebarTargetArticle.getId()));

				articleIndex++;
			}
		}

		// Both selection maps start empty and are handed to findBestSelection with the inputs;
		// main does not read them afterwards.
		Map<Long, FeedItemVOv2> finalSelectionArticleMap = new HashMap<Long, FeedItemVOv2>();
		Map<Long, List<FeedItemImageVO>> finalSelectionImageMap = new HashMap<Long, List<FeedItemImageVO>>();

		boolean isFoundMatchedArticles = feedItemDAOv2.findBestSelection(
				ruleMap, finalSelectionArticleMap, finalSelectionImageMap,
				candidateArticleMap, candidateImageMap, reportComponent);

		System.out.println(isFoundMatchedArticles);

		// The keys come from a HashMap, so the printed order is the map's iteration order rather
		// than a guaranteed ascending index. The values printed are read from the same Article
		// objects that were passed in ruleMap.
		Iterator<Long> it = ruleMap.keySet().iterator();
		while (it.hasNext()) {

			Long key = it.next();
			Article rule = ruleMap.get(key);

			System.out.println("article Index->"+key+", feeditemId->"+rule.getUsedFeedItemId()+", title->"+rule.getUsedArticleTitle()+", images->"+rule.getUsedImageUrls());
		}

	}

	/**
	 * Row i becomes the candidate list stored under key i, so these eight rows yield keys 0
	 * through 7. Every headline in a row belongs to the same feed item id.
	 */
	public static String feeditemTitles[][] = {
			{ "b", "a" },
			{ "b", "a" },
			{ "b", "a", "a2" },
			{ "a", "b", "c", "d", "e", "f", "g", "h", "i" },
			{ "a", "b", "c", "d", "e", "f", "g", "h", "i" },
			{ "a", "b", "c", "d", "e", "f", "g", "h", "i" },
			{ "a", "b", "c", "d", "e", "f", "g", "h", "i" },
			{ "a", "b", "c", "d", "e", "f", "g", "h", "i" } };

	/**
	 * Creates one FeedItemVOv2 per headline, in table order. For example, row 2 yields three
	 * items, all with id 2, headlined "b", "a" and "a2".
	 */
	public static Map<Long, List<FeedItemVOv2>> findCandidateArticles() {

		Map<Long, List<FeedItemVOv2>> candidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();

		for (int i = 0; i < feeditemTitles.length; i++) {
			List<FeedItemVOv2> feeditems = new ArrayList<FeedItemVOv2>();

			FeedItemVOv2 feeditem = null;

			for (int j = 0; j < feeditemTitles[i].length; j++) {
				feeditem = new FeedItemVOv2();

				// Only the headline differs between items in one list; the id is the row number
				// for all of them.
				feeditem.setFeedItemId(new Long(i));
				feeditem.setFeedItemHeadline(feeditemTitles[i][j]);

				feeditems.add(feeditem);
			}

			candidateArticleMap.put(new Long(i), feeditems);
		}

		return candidateArticleMap;
	}

	// Each row is a feeditem index, followed by image paths
	public static String imagePaths[][] = { { "0", "e:/1/1.jpg", "e:/1/2.jpg",
			"e:/1/3.jpg", "e:/1/4.jpg", "e:/1/5.jpg", "e:/1/6.jpg" },
			{ "1", "e:/1/1.jpg" },
			{ "2", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "3", "e:/1/1.jpg" },
			{ "4", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "5", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "6", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "7", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "8", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "9", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "10", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "11", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" },
			{ "12", "e:/1/1.jpg", "e:/1/2.jpg", "e:/1/3.jpg" } };

	/**
	 * Turns each row of imagePaths into a list of FeedItemImageVO and stores it under a string
	 * key. Row 2 gives three images with ids 1, 2 and 3, feed item id 2, and its three paths,
	 * stored under "2-2".
	 */
	private static Map<String, List<FeedItemImageVO>> findCandidateImages() {

		Map<String, List<FeedItemImageVO>> candidateImageMap = new HashMap<String, List<FeedItemImageVO>>();

		Map<Long, List<FeedItemImageVO>> imageListMap = null;

		for (int i = 0; i < imagePaths.length; i++) {
			List<FeedItemImageVO> imageList = new ArrayList<FeedItemImageVO>();

			FeedItemImageVO image = null;

			String feeditemIndex = imagePaths[i][0];

			// Column 0 holds the index, so paths start at column 1. This also makes image ids
			// start at 1 and restart for every row.
			for (int j = 1; j < imagePaths[i].length; j++) {
				image = new FeedItemImageVO();
				image.setFeedItemImageId(new Long(j));
				image.setFeedItemId(new Long(i));
				image.setAspectRatio(1.3f);
				image.setImageLocalPath(imagePaths[i][j]);

				imageList.add(image);

			}

			imageListMap = new HashMap<Long, List<FeedItemImageVO>>();

			imageListMap.put(new Long(i), imageList);

			// The key joins the row position with the row's own index column. Both are equal in
			// this table, so the keys run from "0-0" to "12-12".
			candidateImageMap.put(i + "-" + feeditemIndex, imageList);
		}

		return candidateImageMap;
	}

	/**
	 * Reads only the direct children of the root element and picks the section by element name:
	 * specials, main_articles or sidebars. Other names are skipped. If a section name appears
	 * twice, the later one replaces the earlier one on the bean. Parse and I/O exceptions are
	 * printed, and the partly filled bean is returned.
	 */
	public static ContentRules readContentRules(String filePath) {
		ContentRules contentRules = new ContentRules();
		try {

			// create DocumentBuilderFactory instance
			DocumentBuilderFactory domfac = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities
			domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domfac.setXIncludeAware(false);
			domfac.setExpandEntityReferences(false);

			// create DocumentBuilder
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();

			Thread.currentThread().getContextClassLoader();
			InputStream is = new FileInputStream(filePath);
			Document doc = dombuilder.parse(is);

			// update the rule and sidebars bean based on XML file
			Element root = doc.getDocumentElement();

			NodeList rules = root.getChildNodes();
			if (rules != null) {
				for (int i = 0; i < rules.getLength(); i++) {

					Node rule = rules.item(i);
					// Whitespace text and comment nodes between tags are also children, so only
					// element nodes are handled.
					if (rule.getNodeType() == Node.ELEMENT_NODE) {
						if (rule.getNodeName().equals("specials")) {
							Specials specials = new Specials();
							List<Special> specialList = new ArrayList<Special>();
							// Every element child of specials becomes one Special through
							// ReadContentRules.initSpecial, kept in document order.
							for (int j = 0; j < rule.getChildNodes()
									.getLength(); j++) {
								if (rule.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
									specialList
											.add(ReadContentRules
													.initSpecial(rule
															.getChildNodes()
															.item(j)));
								}
							}
							specials.setSpecial(specialList);

							contentRules.setSpecials(specials);
						}
						if (rule.getNodeName().equals("main_articles")) {
							MainArticles mainArticles = new MainArticles();

							// getNamedItem returns null when the attribute is absent, so a missing
							// num_articles or char_count throws a NullPointerException. None of
							// the catch clauses below handle it, so it leaves this method.
							mainArticles
									.setNum_articles(rule.getAttributes()
											.getNamedItem("num_articles")
											.getNodeValue());
							mainArticles
									.setChar_count(rule.getAttributes()
											.getNamedItem("char_count")
											.getNodeValue());

							List<Article> articleList = new ArrayList<Article>();
							// Each element child of main_articles becomes an Article through
							// ReadContentRules.initArticle, in document order.
							for (int k = 0; k < rule.getChildNodes()
									.getLength(); k++) {
								if (rule.getChildNodes().item(k).getNodeType() == Node.ELEMENT_NODE) {

									articleList
											.add(ReadContentRules.initArticle(rule
													.getChildNodes().item(k)));
								}
							}
							mainArticles.setArticle(articleList);

							contentRules.setMainArticles(mainArticles);
						}
						if (rule.getNodeName().equals("sidebars")) {
							Sidebars sidebars = new Sidebars();
							List<Sidebar> sidebarList = new ArrayList<Sidebar>();
							for (int l = 0; l < rule.getChildNodes()
									.getLength(); l++) {
								if (rule.getChildNodes().item(l).getNodeType() == Node.ELEMENT_NODE) {
									// Every element child of sidebars is treated as a sidebar and
									// must carry name, num_articles and char_count attributes. Its
									// own element children become its articles.
									Sidebar sidebar = new Sidebar();
									sidebar.setName(rule
											.getChildNodes()
											.item(l)
											.getAttributes()
											.getNamedItem("name")
											.getNodeValue());
									sidebar.setNum_articles(rule
											.getChildNodes()
											.item(l)
											.getAttributes()
											.getNamedItem("num_articles")
											.getNodeValue());
									sidebar.setChar_count(rule
											.getChildNodes()
											.item(l)
											.getAttributes()
											.getNamedItem("char_count")
											.getNodeValue());
									List<Article> articleList = new ArrayList<Article>();
									// This loop looks one level deeper than the enclosing one, at
									// the children of the current sidebar element rather than of
									// sidebars.
									for (int m = 0; m < rule.getChildNodes()
											.item(l).getChildNodes()
											.getLength(); m++) {
										if (rule.getChildNodes().item(l)
												.getChildNodes().item(m)
												.getNodeType() == Node.ELEMENT_NODE) {

											articleList.add(ReadContentRules
													.initArticle(rule
															.getChildNodes()
															.item(l)
															.getChildNodes()
															.item(m)));
										}
									}
									sidebar.setArticle(articleList);
									sidebarList.add(sidebar);
								}
							}
							sidebars.setSidebar(sidebarList);
							contentRules.setSidebars(sidebars);
						}
					}

				}
			}

		} catch (ParserConfigurationException e) {
			// Each of the four caught exceptions is only printed. Execution then falls through to
			// the return with whichever sections were set before the failure.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return contentRules;
	}
}
