package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.bean.options.GenerateOptions;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.bean.options.TextFilterOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.helper.I18nHelper;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsContent;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.FigSource;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.MainArticles;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebars;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Specials;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.util.ImageUtil;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.ezmorph.bean.MorphDynaBean;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Parent;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.jdom.xpath.XPath;
import org.jsoup.Jsoup;
import org.jsoup.parser.Parser;
import org.xml.sax.InputSource;

public class PdmContentXmlUtil {
	/**
	 * Article type names used by getConstraints and extractArticleList; the two briefs bar values
	 * are compared, ignoring case, against sidebar names in the rules.
	 */
	public final static String ARTICLE_TYPE_MAIN_ARTICLES = "main_articles";
	public final static String ARTICLE_TYPE_FPBRIEFSBAR = "FPBriefsBar";
	public final static String ARTICLE_TYPE_LPBRIEFSBAR = "LPBriefsBar";
	private static final Log log = LogFactory.getLog(PdmContentXmlUtil.class);

	public static final String LF = "\n";
	private String collectionName = "Business";

	// main story
	public static final int STORY_TYPE_MAIN = 0;
	/**
	 * Sidebar stories get a spacer line before every article after the first and, when decoration
	 * is on, a title type with the decorated suffix. Byline and story source lines are written
	 * only for the main type.
	 */
	public static final int STORY_TYPE_SIDEBAR = 1;

	/**
	 * These prefixes are put before "title" and "para" to form a line's t type. The empty main
	 * prefix gives plain "title" and "para", while a briefs bar prefix gives types such as
	 * "FPBriefsBar_title".
	 */
	public static final String TAGPREFIX_MAIN = "";
	public static final String TAGPREFIX_SMALL_FPBRIEFSBAR = "FPBriefsBar_";
	public static final String TAGSUFFIX_DECORATED = "_decorated";
	public static final String TAGPREFIX_SMALL_LPBRIEFSBAR = "LPBriefsBar_";

	/**
	 * Written as the hidden article address whenever a feed item's URL is a relative path that
	 * starts with "/".
	 */
	private static final String AP_ARTICLE_URL = "http://www.news-agency.example";
	public static final String UNDERSCORE = "_";
	public static final String CHINESE_FLAG = "ZH";
	public static final String EN_FLAG = "EN";
	public static final String TWO_COLUMNS_FLAG = "2col";
	public static final String THREE_COLUMNS_FLAG = "3col";
	public static final String DEFAULT_COLUMN = "3";
	public static final String COLUMNS_FLAG = "col";
	public static final String BANNER_FLAG = "banner";
	/**
	 * For date specials on some templates, each ", " in the option date is replaced by this spaced
	 * bullet, and the same separator is put before the page label. So a date "A, B" becomes "A • B
	 * • PAGE 1".
	 */
	public static String delimiter = " \u2022 ";

	// set when a textstream special has been written by addSpecials
	private static boolean hasCopyright;
	private static final String COPYRIGHT = "Created and produced by HP. \u6f0f The Associated Press. All rights reserved. This material may not be published, broadcast, rewritten, or redistributed. To help ensure the delivery of your printables, your printer will need to be powered on and connected to the internet. To pause: On the printer control panel, select Apps, this publication and then \u8292\u9227\ue0e0\u63daause.\u8292\u9227\ue10a\u62f7 For support in North America: Visit www.printer-vendor.example/go/manageprint, call 1-800-555-0100 or e-mail support@printer-vendor.example.";
	private static final String COPYRIGHT_SP = "Creado y producido por HP. Todos los derechos reservados. Este material no puede ser publicado, transmitido, rescrito o redistribuido.";

	/**
	 * @param content
	 * @param candidateFeedItemMap
	 * @param targetContentXmlPath
	 * @param generateOptions
	 * @return
	 */
	public static boolean writeToContentXmlFile(ContentRules content, Map<Long, FeedItem> candidateFeedItemMap,
			String targetContentXmlPath, GenerateOptions generateOptions, ReportComponent reportComponent) {
		// Any exception raised while the XML is built or written is logged and turned into false,
		// so callers only see the boolean.
		try {

			String contentXml = toXml(content, candidateFeedItemMap, targetContentXmlPath, generateOptions,
					reportComponent);

			// An empty string comes back when sidebarImageBelowTheStory cannot parse the built
			// document, so a parse failure ends here without writing a file.
			if (StringHelper.isEmpty(contentXml)) {
				log.error(":::[autopopulate][writeToContentXmlFile]msg->empty content xml, taskId->" + content.getManualTaskId());
				return false;
			}
			ConverterHelper.writeFile(contentXml, targetContentXmlPath);
		} catch (Exception e) {
			log.error(":::[autopopulate][writeToContentXmlFile]msg->" + e.getMessage(), e);
			e.printStackTrace();
			return false;
		}

		// true only says the file exists afterwards; an empty XML string from toXml is not
		// written and gives false.
		if (new File(targetContentXmlPath).exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @param baseTemplateName
	 * @return
	 */
	private static String getCurrentTemplateName(ContentRules content, Map<Long, FeedItem> candidateFeedItemMap,
			String baseTemplateName, GenerateOptions generateOptions) {
		// if template name contains "col", return with out change
		if (baseTemplateName.contains(COLUMNS_FLAG)) {
			return baseTemplateName;
		}

		// Only reached for names without the column flag. The name gets a language part, a column
		// part and a banner suffix. For example, "Base.xml" with English headlines and column "2"
		// becomes "Base_", then "Base_EN", then "Base_EN_", then "Base_EN_2col_banner.xml".
		// "Base_SP.xml" gets no language part because "base_sp_" already contains "_sp", and with
		// no column option it becomes "Base_SP_3col_banner.xml".
		boolean isChinesePDF = isChinesePDF(content, candidateFeedItemMap);
		// remove ".xml"
		int index = baseTemplateName.lastIndexOf(".xml");
		// The name must contain ".xml" here. Otherwise lastIndexOf gives -1 and substring throws.
		String fileName = baseTemplateName.substring(0, index);
		StringBuilder templateName = new StringBuilder();
		templateName.append(fileName).append(UNDERSCORE);
		if (isChinesePDF) {
			// return ZH
			templateName.append(CHINESE_FLAG);
		} else {
			// exclude SPANISH
			if (!templateName.toString().toLowerCase().contains("_sp")) {
				// return EN
				templateName.append(EN_FLAG);
			}
		}
		if(!templateName.toString().endsWith(UNDERSCORE)){
			templateName.append(UNDERSCORE);
		}
		// A non-empty column option such as "2" gives "2col". A null options object or an empty
		// column falls back to the three-column flag.
		if(generateOptions != null && !StringHelper.isEmpty(generateOptions.getColumn())){
			templateName.append(generateOptions.getColumn()).append(COLUMNS_FLAG);
		}else{
			templateName.append(THREE_COLUMNS_FLAG);
		}
		templateName.append(UNDERSCORE).append(BANNER_FLAG);
		templateName.append(".xml");

		return templateName.toString();
	}

	/**
	 * Judge if the content is of Chinese.
	 * 
	 * @param content
	 *            - ContentRules model
	 * @param candidateFeedItemMap
	 *            - FeedItem instance
	 * @return
	 */
	public static boolean isChinesePDF(ContentRules content, Map<Long, FeedItem> candidateFeedItemMap) {

		// The result is true as soon as any main article's headline, looked up through its used
		// feed item id, contains Chinese according to I18nHelper. Articles with no matching feed
		// item are skipped. A null or empty map, or no main articles, gives false.
		boolean isChinesePDF = false;
		// 1 check title, at least one is Chinese
		if (content.getMainArticles() != null && content.getMainArticles().getArticle() != null
				&& content.getMainArticles().getArticle().size() > 0) {
			for (Article article : content.getMainArticles().getArticle()) {

				String tmpStr = null;

				if (candidateFeedItemMap != null && candidateFeedItemMap.size() > 0) {

					FeedItem feedItem = candidateFeedItemMap.get(article.getUsedFeedItemId());
					if (feedItem != null) {
						String articleTitle = feedItem.getFeedItemHeadline();
						tmpStr = articleTitle;
					}
				}

				if (null != tmpStr) {
					isChinesePDF = I18nHelper.containChineseString(tmpStr);
					log.info("@@@@@@@@@@@@@@@@@@@@@@@@@ in the PdmContentXmlUtil, title is " + tmpStr + " has chinese?" + isChinesePDF);
					if (isChinesePDF) {
						// exit at once
						return isChinesePDF;
					}
				}

			}
		}

		return isChinesePDF;
	}

	/**
	 * findRawKey returns the mapped value when a key is present and the key itself otherwise. With
	 * only the entry added in the static block, every key maps to itself.
	 */
	public static Map<String,String> mapping = new HashMap<String,String>();
	static {
		mapping.put("profilename","profilename");
	}
	/**
	 * @param mappingKey
	 * @return
	 */
	public static String findRawKey(String mappingKey) {
		if(mapping.containsKey(mappingKey)){
			return mapping.get(mappingKey);
		}
		return mappingKey;
	}
	/**
	 * @param content
	 * @param candidateFeedItemMap
	 * @param targetContentXmlPath
	 *            - containing image.
	 * @return xmlStr
	 */
	public static String toXml(ContentRules content, Map<Long, FeedItem> candidateFeedItemMap,
			String targetContentXmlPath, GenerateOptions generateOptions, ReportComponent reportComponent) {
		// The document is built in a fixed order: declaration and root, specials from the options,
		// template footer or section title, date specials, main articles, sidebars, meta totals,
		// closing root. generateOptions, its template name, content.getMainArticles() and
		// reportComponent are all dereferenced without null checks, so each must be present.
		log.info("[autopopulate]TaskId->" + content.getManualTaskId() + ", templateName->"
				+ content.getTemplateName() + ", targetContentXmlPath->" + targetContentXmlPath);

		// getPdmOptionContentClippingFlag
		boolean pdmOptionContentClippingFlag=false;
		// Only the text "true", in any case, turns clipping on, and a null flag throws here. The
		// flag is passed to populateArticles, which only writes it to the log.
		if (generateOptions.getPdmOptionContentClippingFlag().equalsIgnoreCase("true"))
		{
				pdmOptionContentClippingFlag=true;
		}else
		{
			pdmOptionContentClippingFlag=false;
		}
		boolean isInlineFigCenter = false;
		// A template name that contains any of these five fragments centers inline figures at full
		// column width, unless the article sets both an align and a column fill of its own.
		if(generateOptions.getTemplateName().toLowerCase().contains("magictemplate")
		|| generateOptions.getTemplateName().toLowerCase().contains("kidtowntemplate")
		|| generateOptions.getTemplateName().toLowerCase().contains("youcantemplate")
		|| generateOptions.getTemplateName().toLowerCase().contains("worldofwondertemplate")
		|| generateOptions.getTemplateName().toLowerCase().contains("funlandtemplate")){
			isInlineFigCenter = true;
		}
		
		
		// Defaults to true when the property is not set. Like the clipping flag, it only appears
		// in log lines in populateArticles.
		boolean isAllowAutotrimPropertyInJobserver=ConfigProperties.getInstance().getBoolean("jobserver.pdm.isAllowAutotrimPropertyInJobserver", true);
		log.info(":::[pdmContentXmlUtil][toXml]taskId->" + content.getManualTaskId()+", PdmOptionContentClippingFlag->"+pdmOptionContentClippingFlag+", isAllowAutotrimPropertyInJobserver->"+isAllowAutotrimPropertyInJobserver );
		
		// is multiple LIBRARY template
		boolean ismultipleContent = false;
		// A non-empty library on the main articles switches to multi-library mode. The root then
		// carries that library name verbatim, and each sidebar later writes its own root element
		// and closing tag.
		if ((content.getMainArticles().getLibrary() != null && !content.getMainArticles().getLibrary().equals(""))) {
			ismultipleContent = true;
		}

		int totalArticleCharCount = 0;
		// Images and downloaded special images are written into the folder that holds the target
		// file, and the XML refers to them by those paths.
		String contentXmlFolder = FileHelper.extractDir(targetContentXmlPath);
		StringBuilder contentXmlStr = new StringBuilder();
		contentXmlStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append(LF);
		// In both branches an explicit collection on the rules wins. Otherwise getCollectionName
		// derives one from the library or template name by prefix.
		if (ismultipleContent) {
			String collectionName = "";
			if (StringHelper.isEmpty(content.getCollection())) {
				collectionName = getCollectionName(content.getMainArticles().getLibrary());
			} else {
				collectionName = content.getCollection();
			}
			contentXmlStr.append(
					new StringBuilder().append("<root library=\"").append(content.getMainArticles().getLibrary())
							.append("\" collection=\"").append(collectionName).append("\">").append(LF).toString());
		} else {
			String collectionName = "";
			if (StringHelper.isEmpty(content.getCollection())) {
				collectionName = getCollectionName(content.getTemplateName());
			} else {
				collectionName = content.getCollection();
			}
			// In single-library mode the root names the variant chosen by getCurrentTemplateName,
			// not the raw template name.
			contentXmlStr.append(new StringBuilder()
					.append("<root library=\""
							+ getCurrentTemplateName(content, candidateFeedItemMap, content.getTemplateName(),
									generateOptions))
					.append("\" collection=\"").append(collectionName).append("\">").append(LF).toString());
		}

		// ===================== Layout special =========================
		boolean isSidebarArticleDecorated = true;
		// The three flags below are set by the template prefix branches. Decoration affects
		// sidebar title types, story source adds a storysource line to main articles, and the
		// byline flag is recomputed for every main article later.
		boolean isStorySourceRequired = true;
		boolean isByLineRequired = true;

		// Reset before addSpecials, which sets it when it writes a text stream special from the
		// options. The built-in footers below are written only while it stays false, so a text
		// stream supplied in the options takes the place of the default footer.
		hasCopyright = false;
		// Specials are added first so that hasCopyright reflects them before the branch choice
		// below.
		contentXmlStr = addSpecials(content, contentXmlFolder, contentXmlStr,generateOptions);
		// The Spanish-suffixed prefixes are tested first because the next branch's shorter prefix
		// would also match them. Every branch is chosen by startsWith on the lower-cased template
		// name, and the first match wins.
		if (content.getTemplateName().toLowerCase().startsWith("tdrhpdmtemplates_sp")
				|| content.getTemplateName().toLowerCase().startsWith("tdrhpdm_multipletemplates_sp")) {
			// textstream
			if (!hasCopyright) {
				contentXmlStr.append("<special type=\"textstream\" name=\"Copyright\">").append(LF);
				contentXmlStr
						.append("<t type=\"Copyright_para\">Creado y producido por HP. \u00A9 The Associated Press. Todos los derechos reservados. Este material no puede ser publicado, transmitido, rescrito o redistribuido.</t>")
						.append(LF);
				contentXmlStr.append("</special>").append(LF);
			}

			isStorySourceRequired = false;

		} else if (content.getTemplateName().toLowerCase().startsWith("tdrhpdmtemplates")
				|| content.getTemplateName().toLowerCase().startsWith("tdrhpdm_multipletemplates_en")) {

			if (!hasCopyright) {
				// textstream
				contentXmlStr.append("<special type=\"textstream\" name=\"Copyright\">").append(LF);
				contentXmlStr
						.append("<t type=\"Copyright_para\">Created and produced by HP. \u00A9 The Associated Press. All rights reserved. This material may not be published, broadcast, rewritten, or redistributed.</t>")
						.append(LF);
				contentXmlStr
						.append("<t type=\"Copyright_para\">To help ensure the delivery of your printables, your printer will need to be powered on and connected to the internet. To pause: On the printer control panel, </t>")
						.append(LF);
				contentXmlStr
						.append("<t type=\"Copyright_para\">select Apps, this publication and then \u8292\u9227\ue0e0\u63daause.\u8292\u9227\ue10a\u62f7 For support in North America: Visit www.printer-vendor.example/go/manageprint, call 1-800-555-0100 or e-mail support@printer-vendor.example.</t>")
						.append(LF);

				contentXmlStr.append("</special>").append(LF);
			}

			isStorySourceRequired = false;

		} else if (content.getTemplateName().toLowerCase().startsWith("abchpdmtemplates")) {
			// textstream
			isSidebarArticleDecorated = false;
			isStorySourceRequired = false;
			if (!hasCopyright) {
				contentXmlStr.append("<special type=\"textstream\" name=\"Copyright\">").append(LF);
				contentXmlStr
						.append("<t type=\"Copyright_para\">Created and produced by HP. \u00A9 The Associated Press. All rights reserved. This material may not be published, broadcast, rewritten, or redistributed.</t>")
						.append(LF);
				contentXmlStr.append("</special>").append(LF);
			}

		} else if (content.getTemplateName().toLowerCase().startsWith("nbc-mtemplates")||content.getTemplateName().toLowerCase().startsWith("nbc-topstoriestemplates")) {
			// textstream
			isSidebarArticleDecorated = false;
			isStorySourceRequired = false;
			if (!hasCopyright) {
				contentXmlStr.append("<special type=\"textstream\" name=\"FooterText\">").append(LF);
				contentXmlStr
						.append("<t type=\"FooterText_para\">Created and produced by HP. All rights reserved. This material may not be published, broadcast, rewritten or redistributed. For instructions on how to manage or stop your printable, visit</t>")
						.append(LF);
				contentXmlStr.append("</special>").append(LF);
			}

		} else if (content.getTemplateName().toLowerCase().startsWith("nbc-todaytemplates")) {
			// 2 paragraphs
			isSidebarArticleDecorated = false;
			// This footer is written whatever hasCopyright says. addSpecials skips text streams
			// for this same prefix, so the two never appear together.
			isStorySourceRequired = false;

			//fooTextPDM
			contentXmlStr.append("<special type=\"textstream\" name=\"FooterText\">").append(LF);
			contentXmlStr
					.append("<t type=\"FooterText_fpara\">Created and produced by HP. All rights reserved. This material may not be published, broadcast, rewritten or redistributed.</t>")
					.append(LF);
			contentXmlStr
					.append("<t type=\"FooterText_para\">For instructions on how to manage or stop your printable, visit www.printer-vendor.example/go/manageprint.</t> ")
					.append(LF);
			
			contentXmlStr.append("</special>").append(LF);
		} else if (content.getTemplateName().toLowerCase().startsWith("lesechostemplates")) {
			isSidebarArticleDecorated = false;
			isStorySourceRequired = false;
			isByLineRequired = true;
			//category="FAITS DIVERS" targetSpecial="SectionTitle"
			if (content.getMainArticles() == null || content.getMainArticles().getArticle() == null||content.getMainArticles().getArticle().size()<= 0) {
				// do nothing
			} else {
				// Writes a section title special from the first main article labelled "main". The
				// category is upper-cased, or a fixed fallback is used when it is empty. For this
				// prefix every main article needs a non-null type label, and the chosen article's
				// feed item must be in the map.
				for (Article article : content.getMainArticles().getArticle()) {
					if ((article.getArticleTypeLabel().equalsIgnoreCase("main"))) {
						// category can found in feedItem
						FeedItem feedItem = candidateFeedItemMap.get(article.getUsedFeedItemId());
						contentXmlStr.append(new StringBuilder().append("<special type=\"SectionTitle\" name=\"sectionTitle\">").append(StringHelper.isEmpty(feedItem.getCategory()) ? "SECTEURS" : feedItem.getCategory().toUpperCase()).append("</special>").append(LF).toString());
						break;
					}
				}
			}
			
		} else if (content.getTemplateName().toLowerCase().startsWith("magictemplate")||content.getTemplateName().toLowerCase().startsWith("kidtowntemplate")
				||content.getTemplateName().toLowerCase().startsWith("worldofwondertemplate")||content.getTemplateName().toLowerCase().startsWith("youcantemplate")
				||content.getTemplateName().toLowerCase().startsWith("funlandtemplate")||content.getTemplateName().toLowerCase().startsWith("livingspaceadtemplates")
				||content.getTemplateName().toLowerCase().startsWith("tododilbertdailytemplates")||content.getTemplateName().toLowerCase().startsWith("tododilbertsundaytemplates")
				||content.getTemplateName().toLowerCase().startsWith("tododilbertweeklytemplates")||content.getTemplateName().toLowerCase().startsWith("weekofdilberttemplates")
				||content.getTemplateName().toLowerCase().startsWith("weekoffbofwtemplates")||content.getTemplateName().toLowerCase().startsWith("weekofgarfieldtemplates")) {
			// do not have byline
			isStorySourceRequired = false;
			// These prefixes write neither story source nor byline. The main article loop repeats
			// the same prefix test, because it resets the byline flag for every article.
			isByLineRequired = false;
		}  else if (content.getTemplateName().toLowerCase().startsWith("forbesonepagetemplates")) {
			// do not have story source but have byline
			isStorySourceRequired = false;
			isByLineRequired = true;
		}else {

			if (!hasCopyright) {
				contentXmlStr.append("<special type=\"textstream\" name=\"Copyright\">").append(LF);
				contentXmlStr
						.append("<t type=\"Copyright_para\">Created and produced by HP. \u00A9 The Associated Press. All rights reserved. This material may not be published, broadcast, rewritten, or redistributed.</t>")
						.append(LF);
				contentXmlStr.append("</special>").append(LF);
			}
			isSidebarArticleDecorated = false;
		}

		// Any name containing this fragment drops story source, whichever branch above ran.
		if (content.getTemplateName().toLowerCase().contains("tdr")) {
			isStorySourceRequired = false;
		}

		if (content.getTemplateName().toLowerCase().contains("nbc")) {
			// In this branch the date must be non-null, because replaceAll runs before escapeXml.
			// The other branch hands a null date to escapeXml, which writes an empty string.
			contentXmlStr.append(
					new StringBuilder()
							.append("<special type=\"dateTextFP\">")
							.append(generateOptions!=null?escapeXml(generateOptions.getDate().replaceAll(", ", delimiter)+delimiter+"PAGE 1"):"")
							.append("</special>")
							.append(LF).toString());
			contentXmlStr.append(
					new StringBuilder()
							.append("<special type=\"dateTextLP\">")
							.append(generateOptions!=null?escapeXml(generateOptions.getDate().replaceAll(", ", delimiter)+delimiter+"PAGE 2"):"")
							.append("</special>")
							.append(LF).toString());
		} else {
			contentXmlStr.append(
					new StringBuilder()
							.append("<special type=\"FPDateText\">")
							.append(generateOptions!=null?escapeXml(generateOptions.getDate()):"")
							.append("</special>")
							.append(LF).toString());
			contentXmlStr.append(
					new StringBuilder()
							.append("<special type=\"LPDateText\">")
							.append(generateOptions!=null?escapeXml(generateOptions.getDate()):"")
							.append("</special>")
							.append(LF).toString());	
		}
		// 1. Main articles
		if (content.getMainArticles() == null || content.getMainArticles().getArticle() == null
				|| content.getMainArticles().getArticle().size() <= 0) {
			// do nothing
		} else {

			// The rules' own list is sorted in place, so later readers of content see this order.
			// "charcount" must match exactly after trimming. "publishdatetime" or "dayofweek" may
			// be followed by a second word, where only "asc" sorts ascending and anything else
			// sorts descending. Any other value uses ArticleOrderComparable.
			List<Article> articleList = content.getMainArticles().getArticle();

			// check order_by
			if (!StringHelper.isEmpty(content.getMainArticles().getOrder_by())
					&& content.getMainArticles().getOrder_by().toLowerCase().trim().equalsIgnoreCase("charcount")) {
				Collections.sort(articleList, new ArticleOrderByCharCountComparable());
			} else if (!StringHelper.isEmpty(content.getMainArticles().getOrder_by())
					&& content.getMainArticles().getOrder_by().toLowerCase().trim().contains("publishdatetime")) {
				// order_by="publishDatetime asc"
				String[] orderArray = content.getMainArticles().getOrder_by().trim().split(" ");
				if (orderArray.length > 1) {
					if (orderArray[1].equalsIgnoreCase("asc")) {
						Collections.sort(articleList, new ArticleOrderByPublishDatetimeASCComparable());
					} else {
						Collections.sort(articleList, new ArticleOrderByPublishDatetimeDESCComparable());
					}
				} else {
					Collections.sort(articleList, new ArticleOrderByPublishDatetimeDESCComparable());
				}

			} else if (!StringHelper.isEmpty(content.getMainArticles().getOrder_by())
					&& content.getMainArticles().getOrder_by().toLowerCase().trim().contains("dayofweek")) {
				// order_by="dayOfWeek asc"
				String[] orderArray = content.getMainArticles().getOrder_by().trim().split(" ");
				if (orderArray.length > 1) {
					if (orderArray[1].equalsIgnoreCase("asc")) {
						Collections.sort(articleList, new ArticleOrderByDayOfWeekASCComparable());
					} else {
						Collections.sort(articleList, new ArticleOrderByDayOfWeekDESCComparable());
					}
				} else {
					Collections.sort(articleList, new ArticleOrderByDayOfWeekDESCComparable());
				}
			} else {
				Collections.sort(articleList, new ArticleOrderComparable());
			}

			// RequiredImageWithinTheFirst
			if (!StringHelper.isEmpty(content.getMainArticles().getRequiredImageWithinTheFirst())
					&& !content.getMainArticles().getRequiredImageWithinTheFirst().equalsIgnoreCase("0")) {
				// A value of "0" or empty skips this step. A non-numeric value, or any failure
				// inside the reordering, is swallowed by the catch and leaves the sorted order
				// unchanged.
				Integer firstN = null;
				try {
					firstN = Integer.parseInt(content.getMainArticles().getRequiredImageWithinTheFirst().trim());
					if (firstN != null) {
						orderByRequiredImageWithinTheFirst(articleList, firstN);
					}
				} catch (Exception e) {
					// do nothing
				}
			}

			Article mainArticle = null;
			FeedItem feedItem = null;
			// Articles with id 0 or without a feed item are skipped but still use up a position,
			// because i + 1 is passed as the sequence number.
			for (int i = 0; i < articleList.size(); i++) {
				mainArticle = articleList.get(i);
				feedItem = candidateFeedItemMap.get(mainArticle.getUsedFeedItemId());
				// Reset for each article before the prefix test below, so the byline flag set by
				// the template branches above does not carry into this loop.
				isByLineRequired = true;
				if (content.getTemplateName().toLowerCase().startsWith("magictemplate")||content.getTemplateName().toLowerCase().startsWith("kidtowntemplate")
						||content.getTemplateName().toLowerCase().startsWith("worldofwondertemplate")||content.getTemplateName().toLowerCase().startsWith("youcantemplate")
						||content.getTemplateName().toLowerCase().startsWith("funlandtemplate")||content.getTemplateName().toLowerCase().startsWith("livingspaceadtemplates")
						||content.getTemplateName().toLowerCase().startsWith("tododilbertdailytemplates")||content.getTemplateName().toLowerCase().startsWith("tododilbertsundaytemplates")
						||content.getTemplateName().toLowerCase().startsWith("tododilbertweeklytemplates")||content.getTemplateName().toLowerCase().startsWith("weekofdilberttemplates")
						||content.getTemplateName().toLowerCase().startsWith("weekoffbofwtemplates")||content.getTemplateName().toLowerCase().startsWith("weekofgarfieldtemplates")) {
					isByLineRequired = false;
				}
				// article,feedItem is existed with a valid address
				if (mainArticle.getId() == 0 || feedItem == null) {
					continue;
				}
				log.info("[autopopulate]populateArticles, TaskId->" + content.getManualTaskId()
						+ ", Main Article->" + (i + 1) + ", feedItemId->" + feedItem.getFeedItemId());

				contentXmlStr.append("<article");
				if (!StringHelper.isEmpty(mainArticle.getArticleTypeLabel())) {
					contentXmlStr.append(" type=\"").append(mainArticle.getArticleTypeLabel()).append("\"");
				}
				// category="FAITS DIVERS" targetSpecial="SectionTitle"
				if (content.getTemplateName().toLowerCase().contains("lesechostemplates")&&mainArticle.getArticleTypeLabel().equalsIgnoreCase("main")) {
					// For this prefix the category is written both here and as the section title
					// special. The targetSpecial attribute names that special.
					contentXmlStr.append(" category=\"").append(StringHelper.isEmpty(feedItem.getCategory()) ? "SECTEURS" : feedItem.getCategory().toUpperCase()).append("\"")
					.append(" targetSpecial=\"SectionTitle\" ");
				}
				contentXmlStr.append(">").append(LF);

				StringBuilder tmpArticleContentStr = populateArticles(mainArticle, feedItem, STORY_TYPE_MAIN,
						(i + 1), TAGPREFIX_MAIN, contentXmlFolder, isSidebarArticleDecorated, content,
						isStorySourceRequired, pdmOptionContentClippingFlag, isAllowAutotrimPropertyInJobserver,
						isByLineRequired, reportComponent, false, isInlineFigCenter);

				contentXmlStr.append(tmpArticleContentStr);
				contentXmlStr.append("</article>").append(LF);

				// populateArticles has just stored the characters it wrote on the article, so the
				// total adds the count for the text actually rendered, not the feed's full length.
				totalArticleCharCount = totalArticleCharCount + mainArticle.getUsedArticleCharCount();
			}

		}

		// 2. Sidebar articles
		if (ismultipleContent) {

			if (content.getSidebars() == null || content.getSidebars().getSidebar() == null
					|| content.getSidebars().getSidebar().size() <= 0) {
				// do nothing
			} else {
				for (Sidebar sidebar : content.getSidebars().getSidebar()) {

					// new root.LIBRARY content
					if (sidebar.getLibrary() != null && !sidebar.getLibrary().equals("")) {
						// A sidebar with a non-empty library starts a root element of its own,
						// with its collection taken from getCollectionName. Its closing tag is
						// written after the sidebar's articles whether or not the opening tag was
						// written.
						contentXmlStr.append(
								new StringBuilder().append("<root library=\"").append(sidebar.getLibrary())
										.append("\" collection=\"").append(getCollectionName(sidebar.getLibrary()))
										.append("\">").append(LF).toString());
					}
					// lay special again
					contentXmlStr = addSpecials(content, contentXmlFolder, contentXmlStr,generateOptions);

					// addSpecials has just run again for this sidebar, so each root gets the same
					// specials. Fig specials are downloaded again under new file names, because
					// the index restarts and the millisecond time differs.
					List<Article> sidebarArticleList = sidebar.getArticle();
					if (sidebarArticleList != null && sidebarArticleList.size() > 0) {

						if (!StringHelper.isEmpty(sidebar.getSelect_article_by_pdm())
								&& sidebar.getSelect_article_by_pdm().equalsIgnoreCase("true")) {
							// With select_article_by_pdm set to "true" the articles are ordered by
							// character count; otherwise ArticleOrderComparable is used.
							Collections.sort(sidebarArticleList, new ArticleOrderByCharCountComparable());
						} else {
							Collections.sort(sidebarArticleList, new ArticleOrderComparable());
						}

						boolean isImageLocationAfterByLine = false;
						// check image_location_after_by_line property
						if (!StringHelper.isEmpty(sidebar.getImage_location_after_by_line())
								&& sidebar.getImage_location_after_by_line().equalsIgnoreCase("true")) {
							isImageLocationAfterByLine = true;
						}
						Article sidebarArticle = null;
						FeedItem feedItem = null;
						// Sidebar articles in this mode carry no byline. Story type is MAIN with
						// an empty prefix, so they otherwise render like main articles, with plain
						// title and para types and a story source when required.
						isByLineRequired = false;
						for (int i = 0; i < sidebarArticleList.size(); i++) {
							sidebarArticle = sidebarArticleList.get(i);
							feedItem = candidateFeedItemMap.get(sidebarArticle.getUsedFeedItemId());
							// article,feedItem is existed with a valid
							// address
							if (sidebarArticle.getId() == 0 || feedItem == null) {
								continue;
							}
							contentXmlStr.append("<article");
							if (!StringHelper.isEmpty(sidebarArticle.getArticleTypeLabel())) {
								contentXmlStr.append(" type=\"").append(sidebarArticle.getArticleTypeLabel())
										.append("\"");
							}
							contentXmlStr.append(">").append(LF);
							// The flag for placing images after the byline comes from the sidebar.
							// When it is on, populateArticles writes this article's inline figures
							// before its body.
							StringBuilder tmpArticleContentStr = populateArticles(sidebarArticle, feedItem,
									STORY_TYPE_MAIN, (i + 1), "", contentXmlFolder, isSidebarArticleDecorated,
									content, isStorySourceRequired, pdmOptionContentClippingFlag,
									isAllowAutotrimPropertyInJobserver, isByLineRequired, reportComponent,
									isImageLocationAfterByLine, isInlineFigCenter);
							contentXmlStr.append(tmpArticleContentStr);

							contentXmlStr.append("</article>").append(LF);
							totalArticleCharCount = totalArticleCharCount + sidebarArticle.getUsedArticleCharCount();
						}
					}
					contentXmlStr.append("</root>").append(LF);
				}
			}

		} else {

			// In single-library mode each sidebar with articles becomes a text stream special
			// named after the sidebar. Its articles are written into that special without article
			// wrappers, using the sidebar name plus underscore as the type prefix.
			if (content.getSidebars() == null || content.getSidebars().getSidebar() == null
					|| content.getSidebars().getSidebar().size() <= 0) {
				// do nothing
			} else {
				for (Sidebar sidebar : content.getSidebars().getSidebar()) {
					List<Article> sidebarArticleList = sidebar.getArticle();
					if (sidebarArticleList != null && sidebarArticleList.size() > 0) {
						// textstream:FPBriefsBar
						contentXmlStr.append(new StringBuilder().append("<special type=\"textstream\" name=\"")
								.append(sidebar.getName()).append("\">").append(LF).toString());

						// order
						Collections.sort(sidebarArticleList, new ArticleOrderComparable());
						Article sidebarArticle = null;
						FeedItem feedItem = null;
						isByLineRequired = false;
						for (int i = 0; i < sidebarArticleList.size(); i++) {
							sidebarArticle = sidebarArticleList.get(i);
							feedItem = candidateFeedItemMap.get(sidebarArticle.getUsedFeedItemId());
							// article,feedItem is existed with a valid
							// address
							if (sidebarArticle.getId() == 0 || feedItem == null) {
								continue;
							}
							log.info("[autopopulate]populateArticles, TaskId->" + content.getManualTaskId()
									+ ", sidebar->" + sidebar.getName() + ", Sidebar Article->" + (i + 1)
									+ ", feedItemId->" + feedItem.getFeedItemId());

							// SIDEBAR story type adds a spacer line before every article after the
							// first. sidebarImageBelowTheStory later uses those spacers to find
							// where each story ends.
							StringBuilder tmpArticleContentStr = populateArticles(sidebarArticle, feedItem,
									STORY_TYPE_SIDEBAR, (i + 1), sidebar.getName() + UNDERSCORE,
									contentXmlFolder, isSidebarArticleDecorated, content,
									isStorySourceRequired, pdmOptionContentClippingFlag,
									isAllowAutotrimPropertyInJobserver, isByLineRequired, reportComponent, false, isInlineFigCenter);

							contentXmlStr.append(tmpArticleContentStr);

							totalArticleCharCount = totalArticleCharCount + sidebarArticle.getUsedArticleCharCount();
						}
						contentXmlStr.append("</special>").append(LF);
					}
				}
			}
		}
		// The character total covers every rendered main and sidebar article. Start and end times
		// are copied from reportComponent.
		contentXmlStr.append(new StringBuilder().append("<meta type=\"totalArticleCharCount\">")
				.append(totalArticleCharCount).append("</meta>").append(LF).toString());
		contentXmlStr.append(
				new StringBuilder().append("<meta type=\"taskId\">").append(content.getManualTaskId())
						.append("</meta>").append(LF).toString());
		
		contentXmlStr.append(
				new StringBuilder().append("<meta type=\"startTime\">").append(reportComponent.getStartDateStr())
						.append("</meta>").append(LF).toString());
		contentXmlStr.append(
				new StringBuilder().append("<meta type=\"endTime\">").append(reportComponent.getEndDateStr())
						.append("</meta>").append(LF).toString());

		contentXmlStr.append("</root>").append(LF);

		// The total is also stored on the rules object, so callers can read it without parsing the
		// XML.
		content.setTotalArticleCharCount(totalArticleCharCount);
		// move sidebar inline images below the story; abc templates keep the space after them
		String xmlStr = sidebarImageBelowTheStory(contentXmlStr.toString(),content.getTemplateName().toLowerCase().contains("abchpdmtemplates"));

		// The string returned has been through a JDOM parse and serialize, so its formatting
		// differs from contentXmlStr. An empty string means the parse failed.
		return xmlStr;
	}

	/**
	 * @param articleList
	 * @param firstN
	 */
	private static void orderByRequiredImageWithinTheFirst(List<Article> articleList, Integer firstN) {

		// Makes sure at least one article with a required floating image (image type 1, floating
		// type "required") sits within the first N positions. Lists no longer than N are left
		// alone. Every scanned article needs non-null page semantics.
		if (articleList == null || firstN == null || articleList.size() <= firstN.intValue()) {
			return;
		}

		// 2.1 scan all article to get the index of the article who contains required image
		List<Integer> reqiureImageArticleIndexList = new ArrayList<Integer>();
		boolean isFoundRequiredImageWithinFirstN = false;
		// The scan stops at the first qualifying article inside the first N. Qualifying articles
		// past N are recorded in order.
		for (int i = 0; i < articleList.size(); i++) {
			if (articleList.get(i).getPageSemanticsInfo().getImageList() == null) {
				continue;
			}
			// scan all images until one is required
			for (int j = 0; j < articleList.get(i).getPageSemanticsInfo().getImageList().size(); j++) {
				ImageInfo imageInfo = articleList.get(i).getPageSemanticsInfo().getImageList().get(j);
				if (imageInfo.getImageType() == 1
						&& "required".equals(imageInfo.getFloatingImageType())) {
					// An article with two required images is added twice, but only the first entry
					// is used below.
					reqiureImageArticleIndexList.add(i);
					if (i < firstN.intValue()) {
						// found up to the first N
						isFoundRequiredImageWithinFirstN = true;
						break;
					}
				}
			}

			if (isFoundRequiredImageWithinFirstN) {
				break;
			}
		}

		// 2.2 if not found, swap the first one after firstN and the last one within firstN
		if (isFoundRequiredImageWithinFirstN) {
			return;
		}
		if (reqiureImageArticleIndexList == null || reqiureImageArticleIndexList.size() <= 0) {
			// not found
			return;
		}
		// The first qualifying article past N swaps places with the article at position N. For
		// example, N = 2 and the list A, B, C, D with only D qualifying gives A, D, C, B.
		Article reqiuredImageArticle = articleList.get(reqiureImageArticleIndexList.get(0));
		Article firstNArticle = articleList.get(firstN.intValue() - 1);
		articleList.set(reqiureImageArticleIndexList.get(0), firstNArticle);
		articleList.set(firstN.intValue() - 1, reqiuredImageArticle);

	}

	private static StringBuilder populateArticles(Article article, FeedItem feedItem, int storyType,
			int articleSequence, String tTypePrefix, String contentXmlFolder, boolean isSidebarArticleDecorated,
			ContentRules content, boolean isStorySourceRequired, boolean pdmOptionContentClippingFlag,
			boolean isAllowAutotrimPropertyInJobserver, boolean isByLineRequired,
			ReportComponent reportComponent, boolean isImageLocationAfterByLine, boolean isInlineFigCenter) {

		// add more text filter options
		TextFilterOptions textFilterOptions = null;
		// Text filter options are looked up by the feed item's feed id. When there is no entry, a
		// new TextFilterOptions is used instead.
		if (reportComponent.getTextFilterMap() != null && (feedItem.getFeedInfo() != null && feedItem.getFeedInfo().getFeedId() != null) && reportComponent.getTextFilterMap().containsKey(feedItem.getFeedInfo().getFeedId())) {
			textFilterOptions = reportComponent.getTextFilterMap().get(feedItem.getFeedInfo().getFeedId());
		} else {
			textFilterOptions = new TextFilterOptions();
		}

		// Page semantics must be non-null. The title lookup and the body loop below both
		// dereference it.
		PageSemanticsInfo pageSemanticInfo = article.getPageSemanticsInfo();

		StringBuilder articleContent = new StringBuilder();

		String titleTag = "";
		String paraTag = "";
		String subTitleTag = "";

		int imageIndex = 0;
		int eachArticleChar = 0;
		int overflowCharNum = 0;

		// With prefix "LPBriefsBar_" these become "LPBriefsBar_title" and "LPBriefsBar_para".
		// Subtitle lines use the para type unless autoSetSubtitle changes them to "subtitle".
		titleTag = tTypePrefix + "title";
		paraTag = tTypePrefix + "para";
		subTitleTag = paraTag;

		// title
		String title = getArticleTitle(feedItem, pageSemanticInfo);

		// Only sidebar stories change anything here. Article 1 gets no spacer and keeps the plain
		// title type, so the spacer marks the start of every later story.
		switch (storyType) {
		case STORY_TYPE_SIDEBAR:
			if (articleSequence != 1) {
				if (isSidebarArticleDecorated) {
					titleTag = titleTag + TAGSUFFIX_DECORATED;
				}
				articleContent.append(new StringBuilder().append("<t type=\"").append(tTypePrefix).append("space\"/>")
						.append(LF).toString());
			}
			break;
		}

		// The title may already be escaped by findFirstSentence. escapeXml decodes HTML entities
		// first, so escaping it again here does not double them.
		articleContent.append(new StringBuilder().append("<t type=\"").append(titleTag).append("\">")
				.append(escapeXml(title)).append("</t>").append(LF).toString());
		// hiddenArtAddr
		articleContent.append(
				new StringBuilder().append("<meta type=\"hiddenArtAddr\">")
					.append(escapeXml(populateHiddenArticleAddress(feedItem.getFeedItemUrl()))).append("</meta>")
						.append(LF).toString());

		// day
		if (!StringHelper.isEmpty(article.getAutoSetDay()) && article.getAutoSetDay().equalsIgnoreCase("true")) {
			// The default pattern writes the full weekday, full month name, day and four-digit
			// year in English. A null publish time makes timeStampToString return null, which
			// escapeXml writes as empty.
			String dayContentFormat = "EEEEE, MMMMM d, yyyy";
			if (!StringHelper.isEmpty(article.getDayContentFormat())) {
				dayContentFormat = article.getDayContentFormat();
			}
			String dayStr = timeStampToString(article.getPublishDatetime(), dayContentFormat);

			articleContent.append(
					new StringBuilder().append("<t type=\"day\">")
						.append(escapeXml(dayStr)).append("</t>")
						.append(LF).toString());
		}

		if (storyType == STORY_TYPE_MAIN) {
			// by line
			if (pageSemanticInfo != null && !StringHelper.isEmpty(pageSemanticInfo.getAuthor())) {
				// One leading "by " or "por " is stripped, ignoring case, so "BY Staff" becomes
				// "Staff". The change is stored on the shared page semantics, and it is made even
				// when no byline line is written.
				if (pageSemanticInfo.getAuthor().toLowerCase().startsWith("by ")) {
					pageSemanticInfo.setAuthor(pageSemanticInfo.getAuthor().substring(3));
				} else if (pageSemanticInfo.getAuthor().toLowerCase().startsWith("por ")) {
					pageSemanticInfo.setAuthor(pageSemanticInfo.getAuthor().substring(4));
				}
				if (isByLineRequired) {
					articleContent.append(
							new StringBuilder().append("<t type=\"byline\">")
								.append(escapeXml(pageSemanticInfo.getAuthor())).append("</t>")
								.append(LF).toString());
				}
			}

			// The story source is derived from the feed item URL. A relative path, or a value
			// equal to the fixed agency name, gives an empty line.
			if (isStorySourceRequired) {
				articleContent.append(
						new StringBuilder().append("<t type=\"storysource\">")
							.append(escapeXml(populateStorysource(feedItem.getFeedItemUrl()))).append("</t>")
								.append(LF).toString());
			}
		}

		// Body text and images are written only when contents exist. Without them only the metas
		// below follow the title.
		if (pageSemanticInfo.getContents() != null && pageSemanticInfo.getContents().size() > 0) {
			boolean isArticleCharCountEnough = false;

			List<ImageInfo> imageList = pageSemanticInfo.getImageList();
			// Content entries refer to images by src, and the full ImageInfo with data and size
			// comes from the image list. A src missing from that list is never written. When two
			// images share a src, the later one wins.
			Map<String, ImageInfo> imageMap = new HashMap<String, ImageInfo>();
			if (imageList != null && imageList.size() > 0) {
				for (ImageInfo imageInfo : imageList) {
					imageMap.put(imageInfo.getSrc(), imageInfo);
				}
			}

			log.info(":::[pdmContentXmlUtil][populateArticles]taskId->" + content.getManualTaskId()+", articleIndex->"+article.getId()+", articleIsNeedTrim->"+article.isNeedTrim()+", PdmOptionContentClippingFlag->"+pdmOptionContentClippingFlag+", isAllowAutotrimPropertyInJobserver->"+isAllowAutotrimPropertyInJobserver );

			log.info(":::[pdmContentXmlUtil][populateArticles]taskId->" + content.getManualTaskId()+", articleIndex->"+article.getId()+", isTrimContentInJobserver->"+article.isTrimContentInJobserver());
			
			if(isImageLocationAfterByLine){
				log.info(":::[pdmContentXmlUtil][populateArticles]taskId->" + content.getManualTaskId() +" move inline image after byline. ");

				// The first pass writes only inline figures (image type 2), placing them straight
				// after the byline. The second pass then skips all image content, so in this mode
				// floating images are written by neither pass.
				for (int i = 0; i < pageSemanticInfo.getContents().size(); i++) {
					String tType = "";
					ImageInfo tmpImageInfo = null;
					switch (pageSemanticInfo.getContents().get(i).getContentType()) {
					case 2:
						// image always at a line
						tmpImageInfo = (ImageInfo) pageSemanticInfo.getContents().get(i).getContent();

						if (tmpImageInfo.getImageType() == 2) {// inlinefig
							// check if in the image list
							boolean isFound = false;
							if (imageMap.containsKey(tmpImageInfo.getSrc())) {
								isFound = true;
								tmpImageInfo = imageMap.get(tmpImageInfo.getSrc());
							}

							if (isFound) {
								String imagePath = null;
								try {
									// The id and the index are joined with an underscore, so id 12
									// with imageIndex 3 gives "12_3-<millis>.jpg".
									// The post-increment moves the index on for the next image.
									imagePath = FileHelper.combinePath(contentXmlFolder, article.getId() + "_" + (imageIndex++)  + "-" +System.currentTimeMillis()  + ".jpg");
									
									writeImage(tmpImageInfo.getData(), imagePath);
									 if(!StringHelper.isEmpty(article.getImageDirection())){
										 log.info("============1111111================article.getImageDirection()->"+article.getImageDirection()+", width->"+tmpImageInfo.getWidth()+", height->"+tmpImageInfo.getHeight());
										 // "landscape" rotates images that are taller than wide,
										 // and "portrait" rotates images that are wider than tall,
										 // so square images never turn. The original file stays on
										 // disk. The figure then points to the rotated copy, and
										 // width and height are swapped on the shared ImageInfo.
										 boolean isNeedRotate = false;
										 if(article.getImageDirection().trim().equalsIgnoreCase("landscape")&&tmpImageInfo.getWidth()<tmpImageInfo.getHeight()){
											 isNeedRotate = true;
										 }else if (article.getImageDirection().trim().equalsIgnoreCase("portrait")&&tmpImageInfo.getWidth()>tmpImageInfo.getHeight()){
											 isNeedRotate = true;
										 }
										 if(isNeedRotate){
											 log.info("=======11111111====NeedRotate=================article.getImageDirection()->"+article.getImageDirection()+", width->"+tmpImageInfo.getWidth()+", height->"+tmpImageInfo.getHeight());

											 String oldImagePath = imagePath;
											 // The pre-decrement reuses the index of the image
											 // just written, and the increment restores it. The
											 // rotated copy differs from the original only in the
											 // millisecond part of its name.
											 imagePath = FileHelper.combinePath(contentXmlFolder, article.getId() + "_" + (--imageIndex)  + "-" +System.currentTimeMillis()  + ".jpg");
											 imageIndex++;
											 ImageUtil.rotateImage(oldImagePath, imagePath, "90");
											 // reset widht and height
											 int tmpHeight = tmpImageInfo.getHeight();
											 tmpImageInfo.setHeight(tmpImageInfo.getWidth());
											 tmpImageInfo.setWidth(tmpHeight);
										 }
									 }
			
									if (log.isDebugEnabled()) {
										log.debug(":::[autopopulate][toContentXML]image ->" + imagePath + " - done");
									}
								} catch (IOException e) {
									// The break leaves the switch, so no figure element is written
									// for this image, but the rest of the article still renders.
									log.error(":::[autopopulate][toContentXML]msg->" + e.getMessage());
									break;
								}
								
								String shortCaption = "";
								articleContent.append("<t type=\"inlinefig\" ");

								// The first pass always uses left align, zero flow, caption and
								// credit heights, a right offset of 10 and a column fill of 0.5,
								// unless the article sets its own fill.
								if (!StringHelper.isEmpty(article.getInlineFigMaxHeightProperty())) {
									articleContent.append(" maxHeight=\"").append(article.getInlineFigMaxHeightProperty())
											.append("\" ");
								} 
								
								// add image
								articleContent.append(" height=\"" + tmpImageInfo.getHeight() + "\" width=\""+ tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" ");
								
								// add align,flowHeight,capHeight,credHeight,columnFill,offset,ref,
								articleContent.append(" align=\"left" + "\" flowHeight=\"0" + "\" capHeight=\"0"
												+ "\" credHeight=\"0" + "\" columnFill=\"");
										if (!StringHelper.isEmpty(article.getInlineFigColumnFill())) {
											articleContent.append(article.getInlineFigColumnFill());
										} else {
											articleContent.append("0.5");
										}
										articleContent.append("\" offset=\"[0 0 0 10]" + "\" ref=\"0\" ");
										articleContent.append(">\n");

								shortCaption = "";
								// The credit is cleared on the shared ImageInfo before
								// defaultImageCredit runs, so for the matching template prefix the
								// default credit is written instead.
								if (!StringHelper.isEmpty(article.getImageCreditSetEmpty()) 
										&& article.getImageCreditSetEmpty().equalsIgnoreCase("true")) {
									tmpImageInfo.setCredit("");
								} 
								// Captions are cut to a short leading sentence by
								// getFirstParagraph before they are escaped.
								shortCaption = getFirstParagraph(tmpImageInfo.getCaption());

								articleContent
										.append(new StringBuilder().append("<caption>").append(escapeXml(shortCaption))
												.append("</caption>").append(LF).toString());
								articleContent
										.append(new StringBuilder()
												.append("<credit>")
												.append(escapeXml(defaultImageCredit(tmpImageInfo.getCredit(),
														content.getTemplateName().toLowerCase()
																.startsWith("tdrhpdmtemplates"))))
												.append("</credit>").append(LF).toString());
								articleContent.append("</t>" + LF);								

								log.info("[autopopulate][populateArticles-toContentXML]add an ImageContent, imageType->" + (tmpImageInfo.getImageType() == 1?"floatingImage":"inlineImage")   
										+ ", " + tmpImageInfo.getFloatingImageType());
							}
							break;
						}

					default:
						// do nothing
						break;
					}

				}
			}
			// Content type 1 is a paragraph, 4 is a subtitle and 2 is an image. Other types are
			// ignored.
			for (int i = 0; i < pageSemanticInfo.getContents().size(); i++) {

				String tType = "";
				ImageInfo tmpImageInfo = null;
				String floatingImageType = "";
				String eachLineStr = null;
				switch (pageSemanticInfo.getContents().get(i).getContentType()) {
				case 1:
				case 4:
					if (pageSemanticInfo.getContents().get(i).getContentType() == 1) {
						tType = paraTag;
					} else {
						tType = subTitleTag;
					}

					// each line
					eachLineStr = (String) pageSemanticInfo.getContents().get(i).getContent();

					// skip some content in para
					eachLineStr = skipSomeContentInPara(eachLineStr);

					// Filters run only on lines that start within the last lastCharRange
					// characters of the feed item's count, measured by the characters written so
					// far. For example, a count of 1000, a range of 200 and 850 characters written
					// gives 150, which is within the range. Each filter is a regular expression
					// removed with replaceAll, and the feed item's char count must be non-null.
					if (textFilterOptions.getLastCharRange() > 0
							&& (textFilterOptions.getTextFilters() != null && textFilterOptions.getTextFilters()
									.size() > 0)) {
						// check if in the char range,
						// if yes then filter
						if ((feedItem.getCharCount().intValue() - eachArticleChar) <= textFilterOptions
								.getLastCharRange()) {
							List<String> textFilters = textFilterOptions.getTextFilters();
							for (int f = 0; f < textFilters.size(); f++) {
								if (!StringHelper.isEmpty(textFilters.get(f).trim())) {
									eachLineStr = eachLineStr.replaceAll(textFilters.get(f), "");
								}
							}
						}
					}

					// fill tidy text, set char & image
					if (!isArticleCharCountEnough && !isSkipParagraph(eachLineStr)) {
						// Lines that isSkipParagraph rejects are neither counted nor written. Once
						// the budget is reached, no further text lines are written at all.
						eachArticleChar = eachArticleChar + eachLineStr.length();

						// Only when trimming is enabled for the article. The line that would push
						// the count past maxCharCount is dropped and its length taken back. For
						// example, max 500, 480 written and a 40-character line gives 520, so the
						// line is dropped and the count returns to 480.
						if ((article.isTrimContentInJobserver())&& eachLineStr.length() > 0
								&& eachArticleChar > article.getMaxCharCount()) {
							isArticleCharCountEnough = true;
							eachArticleChar = eachArticleChar - eachLineStr.length();

							String paraStartStr = "<t type=\"";
							String endStartTagStr = "\">";
							String paraEndStr = "</t>";
							String lastParaContent = "";
							// drop trailing subtitle paragraphs
							while (true) {
								// Walks back from the end of what has been built so far. Each
								// trailing t element whose text isSubTitle accepts is deleted, and
								// its length is taken off the count, so the article does not end
								// on a heading. The walk stops at a paragraph that ends a
								// sentence, at an inlinefig or other non-body line, or when no t element is left.
								int indexOfLastParaStart = articleContent.lastIndexOf(paraStartStr);
								// no any paragraph
								if (indexOfLastParaStart < 0) {
									break;
								}
								// stop at an inline image or at a line that is not body text
								int indexOfEndOfStartTag = articleContent.indexOf("\"", indexOfLastParaStart + paraStartStr.length());
								// The type is read up to the next quote. The title line is neither
								// the para type nor "subtitle", so it always ends the walk, and no
								// metas or title are ever deleted.
								String lastParaType = articleContent
										.substring(indexOfLastParaStart + paraStartStr.length(), indexOfEndOfStartTag);
								if (lastParaType.toLowerCase().contains("inlinefig")
										|| !(lastParaType.equals(paraTag) || lastParaType.equals("subtitle"))) {
									break;
								}
								int indexOfLastParaEnd = articleContent.indexOf(paraEndStr, indexOfLastParaStart);
								lastParaContent = articleContent.substring(indexOfEndOfStartTag
										+ endStartTagStr.length(), indexOfLastParaEnd);
								if (!isSubTitle(lastParaContent)) {
									break;
								}
								// The span runs from the element's start to its closing tag. The
								// newline after it stays, so repeated deletions leave blank lines,
								// which are whitespace only.
								articleContent.delete(indexOfLastParaStart, indexOfLastParaEnd + paraEndStr.length());
								
								eachArticleChar -= unescapeXml(lastParaContent).length();
							}
							// This break leaves the switch. Because isArticleCharCountEnough is
							// now true, every later text line is skipped, while image content is
							// still written.
							break;
						}

						// A line with no sentence ending is typed "subtitle" when autoSetSubtitle
						// is on. With autoSkipSubtitle it is dropped instead, but its length has
						// already been added to the count above.
						if (!StringHelper.isEmpty(article.getAutoSetSubtitle())
								&& article.getAutoSetSubtitle().equalsIgnoreCase("true") && isSubTitle(eachLineStr)) {
							tType = "subtitle";
						}

						if (!StringHelper.isEmpty(article.getAutoSkipSubtitle())
								&& article.getAutoSkipSubtitle().equalsIgnoreCase("true") && isSubTitle(eachLineStr)) {
							break;
						}

						// filterText also drops lines starting with "by " unless the article
						// allows them, and again the count already includes them.
						articleContent.append(filterText(eachLineStr, tType, 
								StringHelper.isEmpty(article.getAllowParaStartWithByStr())?false:Boolean.parseBoolean(article.getAllowParaStartWithByStr())));
						// The spacer follows only lines whose type equals "para" ignoring case.
						// Prefixed sidebar types and subtitle lines never get one.
						if (!StringHelper.isEmpty(article.getUseParaSpaceTag())
								&& article.getUseParaSpaceTag().equalsIgnoreCase("true")
								&& tType.equalsIgnoreCase("para")) {
							articleContent.append("<t type=\"paraspace\"></t>\n");
						}
					}
					break;
				case 2:
					// image always at a line
					
					// inline images were already placed after the byline
					if(isImageLocationAfterByLine){
						// Inline figures were written in the first pass. This break drops every
						// image entry in that mode, floating images included.
						break;
					}
					tmpImageInfo = (ImageInfo) pageSemanticInfo.getContents().get(i).getContent();

					// check if in the image list
					boolean isFound = false;
					// The second pass handles both image types through the same src lookup, file
					// naming and rotation as the first pass.
					if (imageMap.containsKey(tmpImageInfo.getSrc())) {
						isFound = true;
						tmpImageInfo = imageMap.get(tmpImageInfo.getSrc());
					}

					if (isFound) {
						String imagePath = null;
						try {
							imagePath = FileHelper.combinePath(contentXmlFolder, article.getId() + "_" + (imageIndex++)  + "-" +System.currentTimeMillis()  + ".jpg");
							
							writeImage(tmpImageInfo.getData(), imagePath);
							 if(!StringHelper.isEmpty(article.getImageDirection())){
								 log.info("============22222222222================article.getImageDirection()->"+article.getImageDirection()+", width->"+tmpImageInfo.getWidth()+", height->"+tmpImageInfo.getHeight());
								 boolean isNeedRotate = false;
								 if(article.getImageDirection().trim().equalsIgnoreCase("landscape")&&tmpImageInfo.getWidth()<tmpImageInfo.getHeight()){
									 isNeedRotate = true;
								 }else if (article.getImageDirection().trim().equalsIgnoreCase("portrait")&&tmpImageInfo.getWidth()>tmpImageInfo.getHeight()){
									 isNeedRotate = true;
								 }
								 if(isNeedRotate){
									 log.info("=======2222222222====NeedRotate=================article.getImageDirection()->"+article.getImageDirection()+", width->"+tmpImageInfo.getWidth()+", height->"+tmpImageInfo.getHeight());

									 String oldImagePath = imagePath;
									 imagePath = FileHelper.combinePath(contentXmlFolder, article.getId() + "_" + (--imageIndex)  + "-" +System.currentTimeMillis()  + ".jpg");
									 imageIndex++;
									 ImageUtil.rotateImage(oldImagePath, imagePath, "90");
									 // reset widht and height
									 int tmpHeight = tmpImageInfo.getHeight();
									 tmpImageInfo.setHeight(tmpImageInfo.getWidth());
									 tmpImageInfo.setWidth(tmpHeight);
								 }
							 }
	
							if (log.isDebugEnabled()) {
								log.debug(":::[autopopulate][toContentXML]image ->" + imagePath + " - done");
							}
						} catch (IOException e) {
							log.error(":::[autopopulate][toContentXML]msg->" + e.getMessage());
							break;
						}
						// Image
						String shortCaption;
						switch (tmpImageInfo.getImageType()) {
						case 1:

							// A spacer left after the last paragraph is removed so the floating
							// block follows the text directly. Its trailing newline is kept.
							if(!StringHelper.isEmpty(article.getUseParaSpaceTag())&&article.getUseParaSpaceTag().equalsIgnoreCase("true")){
								if(articleContent.substring(articleContent.length()-"<t type=\"paraspace\"></t>\n".length()).equalsIgnoreCase("<t type=\"paraspace\"></t>\n")){
									articleContent.delete(articleContent.length()-"<t type=\"paraspace\"></t>\n".length(),articleContent.length()-1);
								}
							}
							
							// float image
							articleContent.append("<f type=\"").append(tmpImageInfo.getFloatingImageType())
									.append("\">").append(LF);

							// The float is wrapped in an f element whose type is the image's
							// floating type, and the fig element inside carries size, path,
							// caption and credit.
							articleContent.append("<fig height=\"" + tmpImageInfo.getHeight() + "\" width=\""
									+ tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" >").append(LF);

							// <caption>
							shortCaption = "";
							if (!StringHelper.isEmpty(article.getImageCreditSetEmpty())
									&& article.getImageCreditSetEmpty().equalsIgnoreCase("true")) {
								tmpImageInfo.setCredit("");
							} 
							shortCaption = getFirstParagraph(tmpImageInfo.getCaption());
							articleContent
									.append(new StringBuilder().append("<caption>").append(escapeXml(shortCaption))
											.append("</caption>").append(LF).toString());
							// <credit>
							articleContent
									.append(new StringBuilder().append("<credit>")
											.append(escapeXml(defaultImageCredit(tmpImageInfo.getCredit(),
													content.getTemplateName().toLowerCase()
															.startsWith("tdrhpdmtemplates")))).append("</credit>")
											.append(LF).toString());
							articleContent.append("</fig>").append(LF);

							articleContent.append("</f>").append(LF);

							log.info("[autopopulate][populateArticles-toContentXML]add an ImageContent, imageType->" + (tmpImageInfo.getImageType() == 1?"floatingImage":"inlineImage")  
									+ ", " + tmpImageInfo.getFloatingImageType());
							break;
						case 2:
							// inline image
							// <t type="inlinefig" height="144" width="320" src="img2.png" align="left"
							// flowHeight="0" capHeight="0" credHeight="0" columnFill="0.5" offset="[5 5 10 10]"
							// ref="0">
							if (!StringHelper.isEmpty(article.getImageCreditSetEmpty())
									&& article.getImageCreditSetEmpty().equalsIgnoreCase("true")) {
								tmpImageInfo.setCredit("");
							}
							articleContent.append("<t type=\"inlinefig\" ");
							log.info("[autopopulate][populateArticles-toContentXML]add an ImageContent, imageType->"
									+ (tmpImageInfo.getImageType() == 1?"floatingImage":"inlineImage")  
									+ ", inlineFigMaxHeightProperty->"+article.getInlineFigMaxHeightProperty());
							if (!StringHelper.isEmpty(article.getInlineFigMaxHeightProperty())) {
								log.info("[autopopulate][populateArticles-toContentXML]add an ImageContent, setInlineFigMaxHeightProperty->"+article.getInlineFigMaxHeightProperty());
								articleContent.append(" maxHeight=\"").append(article.getInlineFigMaxHeightProperty())
										.append("\" ");
							} 
							// When the article gives both align and column fill, those values are
							// used with a zero offset. When it gives only one of them, the center
							// rule or the plain form below applies.
							if (!StringHelper.isEmpty(article.getInlineFigAlign())&&!StringHelper.isEmpty(article.getInlineFigColumnFill())) {
								articleContent.append(" height=\"" + tmpImageInfo.getHeight() + "\" width=\""
										+ tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" align=\"").append(article.getInlineFigAlign())
										.append("\" flowHeight=\"0" + "\" capHeight=\"0" + "\" credHeight=\"0"
										+ "\" columnFill=\"").append(article.getInlineFigColumnFill()).append("\" offset=\"[0 0 0 0]" + "\" ref=\"0\">").append(LF);
							}
							else if(isInlineFigCenter){
								// Templates flagged in toXml center the figure across the full
								// column (fill 1.0).
								articleContent.append(" height=\"" + tmpImageInfo.getHeight() + "\" width=\""
										+ tmpImageInfo.getWidth() + "\" src=\"" + imagePath +  "\" align=\"center\" flowHeight=\"0" 
										+ "\" capHeight=\"0" + "\" credHeight=\"0"
										+ "\" columnFill=\"1.0" + "\" offset=\"[0 0 0 0]" + "\" ref=\"0\">").append(LF);
							}
							  else {
								// Without article settings or the center flag, only size and
								// source are written, and layout falls to the defaults of whatever
								// reads the file.
								articleContent.append(" height=\"" + tmpImageInfo.getHeight() + "\" width=\""
										+ tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" >").append(LF);
							}

							shortCaption = "";
							shortCaption = getFirstParagraph(tmpImageInfo.getCaption());
							articleContent.append(new StringBuilder().append("<caption>")
									.append(escapeXml(shortCaption)).append("</caption>").append(LF).toString());
							articleContent
									.append(new StringBuilder().append("<credit>")
											.append(escapeXml(defaultImageCredit(tmpImageInfo.getCredit(),
													content.getTemplateName().toLowerCase()
															.startsWith("tdrhpdmtemplates")))).append("</credit>")
											.append(LF).toString());
							articleContent.append("</t>" + LF);

							log.info("[autopopulate][populateArticles-toContentXML]add an ImageContent, imageType->" + (tmpImageInfo.getImageType() == 1?"floatingImage":"inlineImage")  
									+ ", " + tmpImageInfo.getFloatingImageType());
							break;

						default:
							break;
						}
					}
					break;
				}

			}
		} // if (pageSemanticInfo.getContents() != null

		// char count
		article.setUsedArticleCharCount(eachArticleChar);
		// The stored count is the number of characters actually written, after trimming and skips.
		// toXml adds it to the document total.
		articleContent.append(
				new StringBuilder().append("<meta type=\"charcount\">").append(eachArticleChar).append("</meta>")
						.append(LF).toString());

		// These metas identify the source item, and the URL is escaped like the text.
		articleContent.append(
				new StringBuilder().append("<meta type=\"articleId\">").append(feedItem.getFeedItemId())
						.append("</meta>").append(LF).toString());

		articleContent.append(new StringBuilder().append("<meta type=\"url\">")
				.append(escapeXml(feedItem.getFeedItemUrl())).append("</meta>").append(LF).toString());

		return articleContent;
	}

	/**
	 * @param eachLineStr
	 * @return
	 */
	public static String skipSomeContentInPara(String eachLineStr) {
		// Recursion ends once no "[" has a "]" after it. So "a ] b [ c" comes back unchanged,
		// because the only "]" comes before the "[". A null line throws here.
		if (eachLineStr.contains("[") && eachLineStr.indexOf("]", eachLineStr.indexOf("[")) >= 0) {
			// cut from the first "[" to the next "]"
			if (eachLineStr.contains("[") && eachLineStr.contains("]")) {
				// Removes from the first "[" through the next "]", then recurses until no pair is
				// left. Inner spaces stay, so "Alpha [x] beta" becomes "Alpha  beta". Many pairs
				// mean as many nested calls.
				eachLineStr = eachLineStr.substring(0, eachLineStr.indexOf("[")) + eachLineStr.substring(eachLineStr.indexOf("]", eachLineStr.indexOf("[")) + 1);
				eachLineStr = eachLineStr.trim();
			}

			//remove all [....]
			return skipSomeContentInPara(eachLineStr);
		}

		return eachLineStr;
	}

	/**
	 * @param eachLineStr
	 * @return
	 */
	private static boolean isSkipParagraph(String eachLineStr) {
		// separators, lead-ins, links, single words and all-caps lines
		return ((eachLineStr.startsWith("__") && eachLineStr.endsWith("__")) 
				|| (eachLineStr.startsWith("---") && eachLineStr.endsWith("---"))
				||eachLineStr.endsWith(":")
				||eachLineStr.endsWith(",")
				||eachLineStr.endsWith(";")
				||eachLineStr.toLowerCase().contains("http://")
				||eachLineStr.toLowerCase().contains("https://")
				||eachLineStr.toLowerCase().startsWith("online")
				||eachLineStr.toLowerCase().contains(".ap.org")
				||!eachLineStr.contains(" ")
				||eachLineStr.equals(eachLineStr.toUpperCase())
				);
	}

	/**
	 * @param eachLineStr
	 * @return
	 */
	public static boolean isOnlyOneSentence(String eachLineStr) {
		// Empty or null input counts as not one sentence and returns false.
		if (StringHelper.isEmpty(eachLineStr)) {
			return false;
		}
		
		// The added space lets a terminator at the very end match. "Done." becomes "Done. ", so ".
		// " is found and the result is false.
		eachLineStr = eachLineStr + " ";
		
		// Only ?, . and !, ASCII or full-width, followed by a space count. So "One.Two" still
		// counts as one sentence.
		int endCount = occurTimes(eachLineStr, "? ") + occurTimes(eachLineStr, ". ") + occurTimes(eachLineStr, "! ")
				+ occurTimes(eachLineStr, "？ ") + occurTimes(eachLineStr, "。 ") + occurTimes(eachLineStr, "！ ");
		
		if (endCount < 1) {
			return true;
		}

		return false;
	}

	/**
	 * @param string
	 * @param target
	 * @return
	 */
	public static int occurTimes(String string, String target) {
		// -2 marks the first round, so the first search starts at 0. Each later search starts one
		// past the last match, so overlapping matches count: "aaa" holds "aa" twice.
		int pos = -2;
		int n = 0;

		while (pos != -1) {
			if (pos == -2) {
				pos = -1;
			}
			pos = string.indexOf(target, pos + 1);
			if (pos != -1) {
				n++;
			}
		}
		return n;
	}

	/**
	 * @param eachLineStr
	 * @return
	 */
	public static boolean isSubTitle(String eachLineStr) {
		if (StringHelper.isEmpty(eachLineStr)) {
			return false;
		}
		
		// Unlike isOnlyOneSentence, "?" and "!" count anywhere, not only before a space, and "!"
		// is counted twice. True means no ending was found, so "Markets rally" is a subtitle and
		// "Why now?" is not.
		eachLineStr = eachLineStr + " ";
		
		int endCount = occurTimes(eachLineStr, "?") + occurTimes(eachLineStr, ". ")
				+ occurTimes(eachLineStr, "!")
				+ occurTimes(eachLineStr, "？ ") + occurTimes(eachLineStr, "。 ") 
				+ occurTimes(eachLineStr, "!")
				+ occurTimes(eachLineStr, ".\" ") + occurTimes(eachLineStr, ".\u00A0")+ occurTimes(eachLineStr, ".”");
		
		if (endCount < 1) {
			return true;
		}

		return false;
	}

	/**
	 * @param feedItem
	 * @param pageSemanticInfo
	 * @return
	 */
	private static String getArticleTitle(FeedItem feedItem, PageSemanticsInfo pageSemanticInfo) {
		// The page semantics title comes first, then the feed headline. A missing value, or a
		// title that is literally "N/A", falls back to the first sentence of the body.
		String title = StringHelper.isEmpty(pageSemanticInfo.getTitle()) ? (StringHelper.isEmpty(feedItem
				.getFeedItemHeadline()) ? "N/A" : feedItem.getFeedItemHeadline()) : pageSemanticInfo.getTitle();

		if (title.equalsIgnoreCase("N/A")) {
			title = findFirstSentence(pageSemanticInfo);
		}
		return title;
	}

	/**
	 * @param xmlStr
	 * @param isRequiredSpaceAfterInlineFig
	 * @return
	 */
	public static String sidebarImageBelowTheStory(String xmlStr,boolean isRequiredSpaceAfterInlineFig) {
		try {
			SAXBuilder sb = new SAXBuilder();
			Document doc = sb.build(new InputSource(new StringReader(xmlStr)));
			// The built string is parsed again so that inline figures in the two briefs bar
			// specials can be moved with JDOM. Any unescaped value in the string makes this parse
			// fail.
			Element root = doc.getRootElement();
			// LP <t type="FPBriefsBar_space"/>
			// FP <t type="inlinefig"
			moveInlineFig(root,"//special[@name='FPBriefsBar']/t[@type='inlinefig']","FPBriefsBar_space");
			// remove space
			if (!isRequiredSpaceAfterInlineFig) {
				removeElements(root,"//special[@name='FPBriefsBar']/t[@type='FPBriefsBar_space']");
			}
			// LP <t type="LPBriefsBar_space"/>
			// FP <t type="inlinefig"
			moveInlineFig(root,"//special[@name='LPBriefsBar']/t[@type='inlinefig']","LPBriefsBar_space");
			// remove space
			if (!isRequiredSpaceAfterInlineFig) {
				removeElements(root,"//special[@name='LPBriefsBar']/t[@type='LPBriefsBar_space']");
			}
			// Spacer lines stay only when the caller asks to keep the space after inline figures.
			return doc2XmlStr(doc);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A parse failure returns "". toXml then returns it, and writeToContentXmlFile returns false.
		// Every value placed into contentXmlStr must therefore be escaped well enough for
		// SAXBuilder to parse.
		return "";
	}

	/**
	 * @param document
	 * @return
	 */
	public static String doc2XmlStr(Document document) {
		StringWriter stringWriter = new StringWriter();
		try {
			// convert
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			JDOMResult out = new JDOMResult();
			transformer.transform(new JDOMSource(document), out);
			XMLOutputter xmlOutputter = new XMLOutputter();
			// convert string
			xmlOutputter.output(out.getDocument(), stringWriter);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return stringWriter.toString();
	}

	/**
	 * @param root
	 * @param xpath
	 * @throws JDOMException
	 */
	public static void removeElements(Element root,String xpath) throws JDOMException {
		// Every node matched by the XPath is detached from its parent. A pattern that matches
		// nothing leaves the tree unchanged.
		List<Element> spaces = XPath.selectNodes(root, xpath);
		if (spaces != null && spaces.size() > 0) {
			for (Element spaceElement : spaces) {
				// remove BriefsBar_space
				spaceElement.detach();
			}
		}
	}

	/**
	 * @param root
	 * @param inlineFigXpath
	 * @param tagAfterInlineFig
	 * @return
	 */
	public static boolean moveInlineFig(Element root,String inlineFigXpath,String tagAfterInlineFig) {
		boolean isFoundInlineFig = false;
		try {
			// Only the parent of the first matching figure is rebuilt. Each figure is held until
			// the next element of the given spacer type and placed just before it, which is the
			// end of its own story. So title, fig, para, spacer, title2 becomes title, para, fig,
			// spacer, title2.
			Element lpSidebarInlineFig = (Element) XPath.selectSingleNode(root, inlineFigXpath);
			if (lpSidebarInlineFig != null) {
				List<Object> newContents = new ArrayList<Object>();
				// not removed inline fig
				List<Element> inlineFigs = new ArrayList<Element>();
				Element lpSidebar = null;
				Parent parent = lpSidebarInlineFig.getParent();
				// Text nodes keep their place in the order met, so whitespace between elements
				// stays put while figures move. Every child element must have a type attribute, or
				// getAttribute returns null and the call throws.
				for (Object obj : parent.getContent()) {
					if (obj instanceof Text) {
						// element % text
						newContents.add(obj);
						continue;
					}
					Element element = (Element) obj;
					if (element.getAttribute("type").getValue().equalsIgnoreCase("inlinefig")) {
						inlineFigs.add(element);
						continue;
					}
					if (element.getAttribute("type").getValue().equalsIgnoreCase(tagAfterInlineFig)) {
						lpSidebar = element;
						if (!inlineFigs.isEmpty()) {
							isFoundInlineFig = true;
							// put the inline figs before the tag
							newContents.addAll(inlineFigs);
							inlineFigs.clear();
						}
						newContents.add(element);
						continue;
					}
					newContents.add(element);
				}
				// figures of the last story go to its end
				if (!inlineFigs.isEmpty()) {
					// Figures after the last spacer belong to the last story and go to the very
					// end. Finding them also makes the result true.
					isFoundInlineFig = true;
					newContents.addAll(inlineFigs);
				}
				// All children are removed, then the new order is added back. Each node is
				// detached before it is added to the parent again.
				parent.removeContent();
				for (Object obj : newContents) {
					if (obj instanceof Text) {
						// element % text
						parent.getContent().add(((Text) obj).detach());
						continue;
					}
					Element element = (Element) obj;
					parent.getContent().add(((Element) obj).detach());
				}
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return isFoundInlineFig;
	}

	/**
	 * If credit is empty, should set "The Associated Press" for USA (abc, tdr)
	 * 
	 * @param credit
	 * @param isAP
	 * @return
	 */
	private static String defaultImageCredit(String credit, boolean isAP) {
		// The default credit is used only when the credit is empty and the caller's template test
		// is true. Otherwise the credit passes through, null included, and escapeXml turns null
		// into empty.
		if (StringHelper.isEmpty(credit) && isAP) {
			return "The Associated Press";
		}

		return credit;
	}

	/**
	 * @param pageSemanticInfo
	 * @return
	 */
	private static String findFirstSentence(PageSemanticsInfo pageSemanticInfo) {
		String firstSentence = "";
		// Takes the first text line whose cut is non-empty. A line with no sentence ending cuts to
		// nothing, so the next line is tried, and "N/A" comes back when none qualifies.
		for (int i = 0; i < pageSemanticInfo.getContents().size(); i++) {
			switch (pageSemanticInfo.getContents().get(i).getContentType()) {
			case 1:
			case 4:

				firstSentence = (String) pageSemanticInfo.getContents().get(i).getContent();
				// For example, "He left. She stayed. Then" is cut to "He left. She stayed.", and
				// line breaks then become spaces.
				firstSentence = firstSentence.substring(0, lastIndexOfEachLine(firstSentence));
				firstSentence = escapeXml(replaceLineBreakWthBlank(firstSentence));
				break;
			}

			if (!StringHelper.isEmpty(firstSentence)) {
				break;
			}
		}

		if (StringHelper.isEmpty(firstSentence)) {
			firstSentence = "N/A";
		}

		return firstSentence;
	}

	/**
	 * @param tmpEachParaStr
	 * @return
	 */
	protected static int lastIndexOfEachLine(String tmpEachParaStr) {
		int lastIndex = -1;
		// The endings are tried in order, so any ". " beats "! ". "Wow! Big. News" gives 9 and the
		// cut "Wow! Big.". A match at index 0 is ignored by the greater-than-zero test. For the
		// quoted forms the +1 cuts just before the closing quote.
		if (tmpEachParaStr.lastIndexOf(". ") > 0) {
			lastIndex = tmpEachParaStr.lastIndexOf(". ") + 1;
		} else if (tmpEachParaStr.lastIndexOf("! ") > 0) {
			lastIndex = tmpEachParaStr.lastIndexOf("! ") + 1;
		} else if (tmpEachParaStr.lastIndexOf("? ") > 0) {
			lastIndex = tmpEachParaStr.lastIndexOf("? ") + 1;
		} else if (tmpEachParaStr.lastIndexOf(".\" ") > 0) {
			lastIndex = tmpEachParaStr.lastIndexOf(".\" ") + 1;
		} else if (tmpEachParaStr.lastIndexOf("!\" ") > 0) {
			lastIndex = tmpEachParaStr.lastIndexOf("!\" ") + 1;
		} else if (tmpEachParaStr.lastIndexOf("?\" ") > 0) {
			lastIndex = tmpEachParaStr.lastIndexOf("?\" ") + 1;
		} else {
			lastIndex = 0;
		}
		return lastIndex;
	}

	/**
	 * @param data
	 * @param filePath
	 * @throws IOException
	 */
	public static void writeImage(byte[] data, String filePath) throws IOException {
		File f = new File(filePath);
		// The parent folder is created first, then the bytes are written through a buffer.
		FileHelper.makeSureDirExist(filePath);

		OutputStream fos = new FileOutputStream(f);

		BufferedOutputStream bos = new BufferedOutputStream(fos);
		bos.write(data);
		bos.close();
	}

	/**
	 * @param eachLine
	 * @param tType
	 * @return
	 */
	protected static StringBuilder escapeText(String eachLine, String tType) {
		StringBuilder outputStr = new StringBuilder();
		// A null line gives an empty builder, so nothing is written for it.
		if (eachLine != null) {
			outputStr.append("<t type=\"").append(tType).append("\">").append(escapeXml(eachLine)).append("</t>").append(LF);
		}

		return outputStr;
	}

	/**
	 * @param eachLine
	 * @param tType
	 * @return
	 */
	protected static StringBuilder filterText(String eachLine, String tType,boolean isAllowParaStartWithByStr) {
		StringBuilder outputStr = new StringBuilder();
		// Empty lines are dropped. A line starting with "by " after trimming, ignoring case, is
		// dropped unless the article allows it.
		if (eachLine != null && !StringHelper.isEmpty(eachLine)) {
			// skip byline paragraphs unless allowed
			if(isAllowParaStartWithByStr||!eachLine.toLowerCase().trim().startsWith("by ")) {
				outputStr.append(escapeText(replaceLineBreakWthBlank(eachLine), tType));
			} 
		}

		return outputStr;
	}

	/**
	 * @param eachLine
	 * @return
	 */
	protected static String replaceLineBreakWthBlank(String eachLine) {
		// Only "\n" is replaced, so a "\r" stays in the text.
		return eachLine.replace("\n", " ");
	}

	/**
	 * @param originalArticleAddress
	 * @return
	 */
	private static String populateHiddenArticleAddress(String originalArticleAddress) {
		// A relative URL is replaced by the fixed agency URL, and anything else, null included, is
		// returned as it is.
		if (!StringHelper.isEmpty(originalArticleAddress) && originalArticleAddress.trim().startsWith("/")) {
			return AP_ARTICLE_URL;
		} else {
			return originalArticleAddress;
		}
	}

	/**
	 * @param originalStorysource
	 * @return
	 */
	private static String populateStorysource(String originalStorysource) {
		// A relative URL or the fixed agency name, ignoring case, gives an empty source, and other
		// values pass through unchanged.
		if (!StringHelper.isEmpty(originalStorysource) && originalStorysource.trim().startsWith("/")) {
			return "";
		} else if (!StringHelper.isEmpty(originalStorysource)
				&& originalStorysource.trim().equalsIgnoreCase("The Associated Press")) {
			return "";
		} else {
			return originalStorysource;
		}
	}

	/**
	 * Builds an article element holding only the upper-cased title, or N/A.
	 */
	@SuppressWarnings("unused")
	private StringBuilder populateSidebarArticles(Article mainArticle, PageSemanticsInfo pageSemanticInfo) {
		StringBuilder mainArticleContent = new StringBuilder();
		mainArticleContent.append("<article>").append(LF);
		// title
		mainArticleContent.append(new StringBuilder()
				.append("<t type=\"title\">")
				.append(escapeXml(StringHelper.isEmpty(pageSemanticInfo.getTitle()) ? "N/A" : pageSemanticInfo
						.getTitle().toUpperCase())).append("</t>").append(LF).toString());
		mainArticleContent.append("</article>").append(LF);
		return mainArticleContent;
	}

	/**
	 * @param str
	 * @return
	 */
	protected static String escapeXml(final String str) {
		if (str != null) {
			// HTML entities are decoded first, so "&amp;" in the input becomes "&amp;" again
			// rather than "&amp;amp;". commons-lang 2 then writes characters above 0x7F as decimal
			// references, so a no-break space becomes "&#160;" and is turned back into a plain
			// space. References from 55000 to 57999 are dropped. A spaced hyphen " - " becomes a
			// spaced en dash.
			return (StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeHtml(str))).replaceAll("&#160;", " ")
					.replaceAll("&#5[5-7]\\d\\d\\d;", "")
					.replace(" - ", " \u2013 ");
		} else {
			return "";
		}

	}

	/**
	 * @param str
	 * @return
	 */
	protected static String unescapeXml(final String str) {
		if (str != null) {
			// XML entities are decoded and then re-encoded as HTML entities. The trim loop uses
			// the result only to measure the length of a removed line.
			return StringEscapeUtils.escapeHtml(StringEscapeUtils.unescapeXml(str));
		} else {
			return "";
		}

	}

	/**
	 * Obtain image list from xml.
	 * 
	 * @param contentXmlPath
	 * @return
	 */
	public static List<String> getImagePathList(String contentXmlPath) {
		List<String> imagePathList = new ArrayList<String>();
		FileInputStream is = null;
		try {
			try {
				is = new FileInputStream(contentXmlPath);
				// Parsed with jsoup's XML parser. The src of every fig element and every inline
				// figure t element is collected in document order. Fig specials are special
				// elements, so they are not included.
				org.jsoup.nodes.Document doc = Jsoup.parse(is, "utf-8", "", Parser.xmlParser());
				// On an I/O error the stack trace is printed and the paths collected so far are
				// returned.
				for (org.jsoup.nodes.Element element : doc.select("fig,t[type=inlinefig]")) {
					imagePathList.add(element.attr("src"));
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} } finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return imagePathList;
	}

	/**
	 * @param contentRules
	 * @param articleType
	 * @param articleConseq
	 * @return
	 */
	public static Article getConstraints(ContentRules contentRules, String articleType, String articleConseq) {
		if (contentRules == null) {
			return null;
		}

		// The position is 1-based. A value that is not a number gives null.
		Integer articleConseqInt = 0;
		try {
			articleConseqInt = Integer.parseInt(articleConseq);
		} catch (Exception e) {
			return null;
		}

		List<Article> articleList = null;
		// The main type requires main articles to be present. Any sidebar type other than the two
		// briefs bar names finds no list and gives null.
		if (articleType.equalsIgnoreCase(ARTICLE_TYPE_MAIN_ARTICLES)) {
			articleList = contentRules.getMainArticles().getArticle();
		} else {
			for (Sidebar sidebar : contentRules.getSidebars().getSidebar()) {
				if (sidebar.getName().equalsIgnoreCase(ARTICLE_TYPE_FPBRIEFSBAR)
						&& articleType.equalsIgnoreCase(ARTICLE_TYPE_FPBRIEFSBAR)) {
					articleList = sidebar.getArticle();
					break;
				}
				if (sidebar.getName().equalsIgnoreCase(ARTICLE_TYPE_LPBRIEFSBAR)
						&& articleType.equalsIgnoreCase(ARTICLE_TYPE_LPBRIEFSBAR)) {
					articleList = sidebar.getArticle();
					break;
				}
			}
		}

		if (articleList != null) {
			// The rules' list is sorted in place. A position larger than the list size throws
			// IndexOutOfBoundsException.
			Collections.sort(articleList, new ArticleOrderComparable());

			// not found article by order
			if (articleList.size() <= 0 || articleConseqInt.intValue() < 1) {
				// do nothing
			} else {
				return articleList.get(articleConseqInt.intValue() - 1);
			}
		}

		return null;
	}

	/**
	 * @param taskDetail
	 * @return
	 */
	public static ContentRules convertTaskDetailToRules(String taskDetail) {
		if (!StringHelper.isEmpty(taskDetail)) {
			// The class map tells JsonHelper which bean type to build for each nested key. An
			// empty detail string gives null.
			Map<String, Class> propertyMap = new HashMap<String, Class>();
			propertyMap.put("mainArticles", MainArticles.class);
			propertyMap.put("Sidebars", Sidebars.class);
			propertyMap.put("specials", Specials.class);
			propertyMap.put("article", Article.class);
			propertyMap.put("sidebar", Sidebar.class);
			propertyMap.put("special", Special.class);

			ContentRules actualContentRules = (ContentRules) JsonHelper.toBean(taskDetail, ContentRules.class,
					propertyMap);
			return actualContentRules;
		}

		return null;
	}

	/**
	 * @param contentRules
	 * @return
	 */
	public static String convertRulesToTaskDetail(ContentRules contentRules) {
		String jsonStr = JsonHelper.toJsonString(contentRules, ContentRules.class, null);

		return jsonStr;
	}

	/**
	 * @param taskDetail
	 * @return
	 */
	public static List<ArticleBean> extractArticleList(String taskDetail) {
		// Unparseable or empty detail yields an empty list instead of null.
		ContentRules contentRules = convertTaskDetailToRules(taskDetail);
		if (contentRules != null) {
			return extractArticleList(contentRules);
		}
		return new ArrayList<ArticleBean>();
	}

	/**
	 * @param articleBeanList
	 * @return
	 */
	public static String articleBeanListToJsonStr(List<ArticleBean> articleBeanList) {
		return JsonHelper.toJsonString(articleBeanList, ArticleBean.class, new String[] {});
	}

	/**
	 * @param taskDetail
	 * @return
	 */
	public static String extractArticleListToJsonStr(String taskDetail) {
		return articleBeanListToJsonStr(extractArticleList(taskDetail));
	}

	/**
	 * @param contentRules
	 * @return
	 */
	public static List<ArticleBean> extractArticleList(ContentRules contentRules) {
		// Each article's properties are copied into an ArticleBean. Main articles are tagged with
		// the main type constant, and sidebar articles with their sidebar's name.
		List<ArticleBean> articleList = new ArrayList<ArticleBean>();
		if (contentRules != null) {
			if (contentRules.getMainArticles() != null && contentRules.getMainArticles().getArticle() != null
					&& contentRules.getMainArticles().getArticle().size() > 0) {

				for (Article mainArticle : contentRules.getMainArticles().getArticle()) {
					ArticleBean articleBean = new ArticleBean();
					try {
						// A copy failure is printed and the bean is still checked and possibly
						// added, with whatever was copied.
						PropertyUtils.copyProperties(articleBean, mainArticle);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
					articleBean.setArticleType(ARTICLE_TYPE_MAIN_ARTICLES);
					// Only articles with a positive used feed item id are listed. Unfilled slots
					// are left out.
					if (articleBean.getUsedFeedItemId() != null && articleBean.getUsedFeedItemId() > 0) {
						articleList.add(articleBean);
					}
				}
			}
			if (contentRules.getSidebars() != null && contentRules.getSidebars().getSidebar() != null
					&& contentRules.getSidebars().getSidebar().size() > 0) {
				for (Sidebar sidebar : contentRules.getSidebars().getSidebar()) {
					if (sidebar == null || sidebar.getArticle() == null || sidebar.getArticle().size() <= 0) {
						// do nothing
					} else {
						for (Article sidebarArticle : sidebar.getArticle()) {
							ArticleBean articleBean = new ArticleBean();
							try {
								PropertyUtils.copyProperties(articleBean, sidebarArticle);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							}
							articleBean.setArticleType(sidebar.getName());
							if (articleBean.getUsedFeedItemId() != null && articleBean.getUsedFeedItemId() > 0) {
								articleList.add(articleBean);
							}
						}
					}
				}
			}
		}

		return articleList;
	}
	
	public static String escape(String jsonStr){
		// Each single quote gets a backslash before it. Null or empty input is returned as it is.
		if(!StringHelper.isEmpty(jsonStr)){
			return jsonStr.replace("'", "\\'");
		}
		return jsonStr;
	}
	
	/**
	 * collection is just for PDM reference resource
	 * @param baseTemplateName
	 * @return
	 */
	public static String getCollectionName(String baseTemplateName){
		// The first matching prefix wins, tested on the lower-cased name. "News" is the result for
		// empty names and for names with no matching prefix.
		String collection = "News";
		if(!StringHelper.isEmpty(baseTemplateName)){
			
			if(baseTemplateName.toLowerCase().startsWith("tdr")){
				collection = "Business";
			}else if(baseTemplateName.toLowerCase().startsWith("abchpdmtemplates")||baseTemplateName.toLowerCase().startsWith("abc-maintemplates")||baseTemplateName.toLowerCase().startsWith("abc-sbartemplates")){
				collection = "GlobalABC-Main";
			}else if(baseTemplateName.toLowerCase().startsWith("nbc")){
				collection = "GlobalNBCMain";
			}else if(baseTemplateName.toLowerCase().startsWith("lesechostemplates")){
				collection = "GlobalNews";
			}else if(baseTemplateName.toLowerCase().startsWith("magictemplate")||baseTemplateName.toLowerCase().startsWith("kidtowntemplate")
					||baseTemplateName.toLowerCase().startsWith("worldofwondertemplate")||baseTemplateName.toLowerCase().startsWith("youcantemplate")
					||baseTemplateName.toLowerCase().startsWith("funlandtemplate")){
				collection = "GlobalImage";
			}
		}
		
		return collection;
	}
	
	public static Special convertMorphDynaBeanToSpecial(Object rawSpecial){
		
		// JSON values arrive as MorphDynaBean, and their string properties are copied one by one.
		// A Special is returned as it is, and anything else gives null.
		if(rawSpecial!=null){
			Object mapValueObj = rawSpecial;
			
			if(mapValueObj instanceof MorphDynaBean){
				MorphDynaBean mapValue = (MorphDynaBean)mapValueObj;
				Special special = new Special();
				special.setId((String)mapValue.get("id"));
				special.setType((String)mapValue.get("type"));
				special.setContent((String)mapValue.get("content"));
				special.setName((String)mapValue.get("name"));
				special.setWidth((String)mapValue.get("width"));
				special.setHeight((String)mapValue.get("height"));
				special.setSrc((String)mapValue.get("src"));
				special.setDefaultSrc((String)mapValue.get("defaultSrc"));
				special.setFcolor((String)mapValue.get("fcolor"));
				special.setDefaultFcolor((String)mapValue.get("defaultFcolor"));
				special.setDefaultContent((String)mapValue.get("defaultContent"));
				special.setLabel((String)mapValue.get("label"));
				special.setFrom((String)mapValue.get("from"));
				// These three are read inside the try. If reading them fails, they stay unset
				// while the fields above are kept.
				try {
					special.setFigSourceUrl((String)mapValue.get("figSourceUrl"));
					special.setSourceType((String)mapValue.get("sourceType"));
					special.setColor((String)mapValue.get("color"));
				} catch (Exception e) {
				}

				return special;
			}else if(rawSpecial instanceof Special){
				return (Special)rawSpecial;
			}
		}
		return null;
	}
	
	private static StringBuilder addSpecials(ContentRules content, String contentXmlFolder, StringBuilder contentXmlStr,
			GenerateOptions generateOptions) {
		
		// Each extra map entry becomes at most one special, written in the map's key order. The
		// converted value must be non-null and have a type, or the type checks below throw.
		if(generateOptions != null && generateOptions.getExtraMap() != null){
			Map<String, Special> extraMap = generateOptions.getExtraMap();
			Iterator<String> extraKey = extraMap.keySet().iterator();
			String mappingKey = null;
			String rawKey = null;
			Special mappingValue = null;
			
			int templateImageIndex = 0;
			
			String templateImagePath = "";
			while(extraKey.hasNext()){
				mappingKey = extraKey.next();
				rawKey = findRawKey(mappingKey);
				
				mappingValue = convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
				
				if(!StringHelper.isEmpty(mappingKey)){
					// A fig needs a non-empty src. SectionColor with a non-http src is resolved to
					// a fixed local slice path instead of being downloaded.
					if (mappingValue.getType().equalsIgnoreCase("fig")&&!StringHelper.isEmpty(mappingValue.getSrc())) {
						boolean isDownloaded = false;
						log.info("[autopopulate]TaskId->" + content.getManualTaskId()
						+ ", special->" + mappingValue.getName() + ", raw src->" + mappingValue.getSrc() + ", special->" + mappingValue.toString());
						if (mappingValue.getName().equalsIgnoreCase("SectionColor")&&!mappingValue.getSrc().trim().toLowerCase().startsWith("http")) {
							mappingValue.setSrc("/opt/install/pdmSlave2/webapps/pdmAlgorithm/WEB-INF/classes/xml/uploads/TDRHPDMTemplates_EN_2col_banner/Slices/" + mappingValue.getSrc()+".jpg");
							templateImagePath = mappingValue.getSrc();
							isDownloaded = true;
						}else{	
							// for mappingValue.src
							templateImagePath = FileHelper.combinePath(contentXmlFolder, templateImageIndex++ + "-"
									+ System.currentTimeMillis() + FilePathUtil.getFileNameFromURL(mappingValue.getSrc()));
							// Downloads go through the configured proxy when it is enabled. A
							// failure is logged and leaves isDownloaded false, so no special is
							// written.
							try {
								if (ConfigProperties.enableProxy) {
									isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath, ConfigProperties.proxyHost, ConfigProperties.proxyPort);
								} else {
									isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath);
								}
							} catch (Exception e) {
								log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
							}
						}
						
						// The special points to the local file path, and a scale attribute is
						// added only when the special has one.
						if (isDownloaded) {
							if (mappingValue.getScale()!=null && !"".equals(mappingValue.getScale())) {
								contentXmlStr.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
								.append("\" scale=\"").append(mappingValue.getScale()).append("\" src=\"").append(templateImagePath).append("\" />\n");
							}else{
								contentXmlStr.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
							.append("\" src=\"").append(templateImagePath).append("\" />\n");
							}
							log.info("[autopopulate]TaskId->" + content.getManualTaskId()
									+ ", special->" + mappingValue.getName() + ", real src->" + templateImagePath);
						}
					} else if (mappingValue.getType().equalsIgnoreCase("rect")&&!StringHelper.isEmpty(mappingValue.getFcolor())) {
						// The colour is written inside brackets. Type, name and colour are not
						// escaped.
						contentXmlStr.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
								.append("\" fcolor=\"[").append(mappingValue.getFcolor()).append("]\" />\n");
					} else if (mappingValue.getType().equalsIgnoreCase("LPDateText")||mappingValue.getType().equalsIgnoreCase("FPDateText") 
							||mappingValue.getType().equalsIgnoreCase("dateTextLP")||mappingValue.getType().equalsIgnoreCase("dateTextFP")) {
						// date specials are written by toXml
					} else if (mappingValue.getType().equalsIgnoreCase("textstream")) {
						// content paragraphs are separated by "#newline#"
						if(content.getTemplateName().toLowerCase().startsWith("nbc-todaytemplates")){
							// skip
						}
						else {
							String arrayStrings[] = mappingValue.getContent().split("#newline#");
							String contentxml = "";
							for (int arri = 0; arri < arrayStrings.length; arri++) {
								contentxml = contentxml + "<t type=\"" + mappingValue.getLabel() + "_para\">"+ escapeXml(arrayStrings[arri]) + "</t>";
							}
							contentXmlStr.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
							.append("\">").append(contentxml).append("</special>\n");
							hasCopyright = true;
						}
					} else {
						// Any other type becomes a special with escaped content. The type
						// attribute is left out when the type is empty.
						contentXmlStr.append("<special ");
						if(!StringHelper.isEmpty(mappingValue.getType())){
							contentXmlStr.append(" type=\"").append(mappingValue.getType()).append("\" ");
						}
						contentXmlStr.append(" name=\"").append(mappingValue.getName())
						.append("\">").append(escapeXml(mappingValue.getContent())).append("</special>\n");
					}
					
				}
			}
		}
		
		return contentXmlStr;
		
	}
	
	public static String getFirstParagraph(String content)
	{
		System.out.println("::: source ---> " + content);
		
		String shortCaption = null;
		
		int minWordLegth = 5;
		boolean isContinue = true;
		int index = -1;
		int nextStep = 50;
		
		// A null caption gives an empty string.
		if (content == null) {
			return "";
		}
		// to delete string "FILE - "
		content = content.replaceFirst("FILE - ", "");
		
		// revise "(ET, AP)" or "(AP)"
		index = content.lastIndexOf("(AP");
		// Everything from the last "(AP" onward is cut off, so a trailing credit in parentheses is
		// dropped.
		if (index >= 0) {
			content = content.substring(0, index);
			index = -1;
		}
		
		try {
			// Looks for ". " from index 50. If the word before that period has fewer than 5
			// characters, as with an abbreviation like "U.S.", the search goes on past it. So a
			// caption with "U.S. " at 55 and "market. " at 70 is cut after "market.". With no
			// qualifying period the whole caption is returned.
			do {
				try {
					index = content.indexOf(". ", nextStep);
				} catch (Exception e) {
					log.error("@@@ short catpion error :" + e.getMessage());
				} 
				
				if (index >= 0) {
					if (index >= content.length() -1) {
						isContinue = false;
						shortCaption = content;
					} else {
						shortCaption = content.substring(0, index+1);
						
						String lastWord = getLastWord(shortCaption);
						if (lastWord.length() < minWordLegth) {
							// continue
							isContinue = true;
							nextStep = index + 1;
						} else {
							isContinue = false;
						}
					}
				} else {
					isContinue = false;
					shortCaption = content;
				}
			} while(isContinue);
			
			return shortCaption;
		} catch (Exception e) {
			e.printStackTrace();
			return content;
		} 
	}
	
	private static String getLastWord(String sentence) {
		try {
			// ASCII and full-width punctuation is replaced by spaces, and the text is trimmed and
			// split on single spaces. The last piece is returned, so "U.S." gives "S".
			String regEx="[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"; //define the regular expression to match special character
	        Pattern p = Pattern.compile(regEx);
	        Matcher m = p.matcher(sentence);
	        
	        String tmpStr = m.replaceAll(" ").trim(); // replace the special word
	        // split 
	        String ary[] = tmpStr.split(" ");
	        
	        return ary[ary.length - 1];
		} catch (Exception e) {
			e.printStackTrace();
			return sentence;
		}
	}
	
	private static String getFirstParagraph_0(String content)
	{
		System.out.println("::: source ---> " + content);
		
		String shortCaption = null;
		String leftCaption = null;
		String tmpCaption = null;
		
		int index = -1;
		try {
			index = content.indexOf(".", 30);
		} catch (Exception e) {
			log.error("@@@ short catpion error :" + e.getMessage());
		}
	
		// Cuts at the first "." found from index 30, then extends to the first later period at
		// index 5 or beyond in the rest. With no such period it takes the rest to its last
		// character.
		if (index >= 0) {
			shortCaption = content.substring(0, index+1);
			leftCaption = content.substring(index+1);
		} else {
			shortCaption = content;
		}
		
		// default value for last word length, 5
		int nextStep = 5;
		if (null != leftCaption) {
			index = leftCaption.indexOf(".");
			if (index < nextStep) {
				while (index < nextStep && index >= 0 ) {
					index = leftCaption.indexOf(".", index+1 );
				}
				if (index < 0) {
					index = leftCaption.length() - 1;
				}
				
				tmpCaption = leftCaption.substring(0, index+1);
				shortCaption = shortCaption + tmpCaption;
			}
		}
		
		System.out.println("::: result ---> " + shortCaption);
		return shortCaption;
	}
	
	public static List<FigSource> getFigSourceList(GenerateOptions generateOptions){
		List<FigSource> figSourceList = new ArrayList<FigSource>();
		// Collects every fig special that has a fig source URL into a FigSource. A null options
		// object or extra map gives an empty list.
		if(generateOptions != null && generateOptions.getExtraMap() != null){
			Map<String, Special> extraMap = generateOptions.getExtraMap();
			Iterator<String> extraKey = extraMap.keySet().iterator();
			String mappingKey = null;
			String rawKey = null;
			Special mappingValue = null;
			while(extraKey.hasNext()){
				mappingKey = extraKey.next();
				rawKey = findRawKey(mappingKey);
				
				mappingValue = convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
				
				if(!StringHelper.isEmpty(mappingKey) && mappingValue.getType().equalsIgnoreCase("fig")&&!StringHelper.isEmpty(mappingValue.getFigSourceUrl())){
					figSourceList.add(new FigSource(mappingValue));
				}
			}
		}
		return figSourceList;
	}
	
	public static int convertSourceTypeFromStrToInt(String typeStr){
		// Unknown type names give -1.
		int sourceType = -1;
		
		CommonConsts.SOURCE_TYPE type = CommonConsts.SOURCE_TYPE.get(typeStr);
		
		if(type != null){
			sourceType = type.v();
		}
		
		return sourceType;
	}

	public static void main(String[] args) {
		// Demonstrates skipSomeContentInPara: the eight bracketed groups are removed one per
		// recursive call, and trimming leaves just the sentence ending in "lake.".
		String eachLineStr = "Back when this reptile was alive, the area where it was found was a large freshwater lake. [Images of Pterosaurs: Flight in the Age of Dinosaurs]";
		eachLineStr = eachLineStr + "[Images of Pterosaurs: Flight in the Age of Dinosaurs]" ;
		eachLineStr = eachLineStr + "[Images of Pterosaurs: Flight in the Age of Dinosaurs]" ;
		eachLineStr = eachLineStr + "[Images of Pterosaurs: Flight in the Age of Dinosaurs]" ;
		eachLineStr = eachLineStr + "[Images of Pterosaurs: Flight in the Age of Dinosaurs]" ;
		eachLineStr = eachLineStr + "[Images of Pterosaurs: Flight in the Age of Dinosaurs]" ;
		eachLineStr = eachLineStr + "[Images of Pterosaurs: Flight in the Age of Dinosaurs]" ;
		eachLineStr = eachLineStr + "[Images of Pterosaurs: Flight in the Age of Dinosaurs]" ;
		System.out.println(skipSomeContentInPara(eachLineStr));
	}
	
	public static String timeStampToString(Timestamp t, String format) {
	    if (t != null) {
	        // The English locale keeps weekday and month names the same whatever the server's
	        // default locale is.
	        SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.ENGLISH);
	        return sdf.format(t);
	    }
	    return null;
	}
}
