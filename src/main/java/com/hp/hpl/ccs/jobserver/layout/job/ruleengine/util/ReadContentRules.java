/*
 * Loads layout rule XML files from the classpath and turns them into a ContentRules object that
 * holds specials, main articles and sidebars. loadSystemRules and loadTdrSystemRules build a
 * resource path and pass it to readContentRules. readContentRules parses the DOM, walks the root's
 * element children, and maps attributes onto beans through initSpecial and initArticle. Its
 * page-count argument decides whether article lists are cut off at a basic count (two pages) or
 * extended with copyArticle copies of the trailing articles (more than three pages). getMinMax and
 * charToWord separately parse bracketed "min max" strings.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReadContentRules
{
    /**
     * Shared logger, written to only by loadSystemRules; readContentRules reports its errors with
     * printStackTrace instead.
     */
    public static Log log = LogFactory.getLog(ReadContentRules.class);

	/**
	 * Strips every bracket, then splits on single spaces, so "[3 8]" gives min 3 and max 8. A lone
	 * "[5]" gives min 5 and leaves max at the default: 10^10 does not fit in an int, so the cast
	 * saturates it to Integer.MAX_VALUE (2147483647). Tokens past the second are ignored. An empty
	 * token from a leading or doubled space, or a non-numeric token, throws NumberFormatException.
	 * The values go into the raw map boxed as Integer under "min" and "max".
	 */
	public static Map getMinMax(String re){
		Map map=new HashMap();
		int minValue=0;
		int maxValue=(int)Math.pow(10, 10);
		re=re.replace("[", "").replace("]", "");
		String []r=re.split(" ");
		if(r.length==1){
			minValue=Integer.parseInt(r[0]);
		}else{
			minValue=Integer.parseInt(r[0]);
		    maxValue=Integer.parseInt(r[1]);	
		}
		map.put("min", minValue);
		map.put("max", maxValue);
		return map;
	}
	/**
	 * Uses the same bracket stripping and space splitting as getMinMax, but divides each bound by
	 * 5 with integer division and returns the results as text. "[12 23]" becomes "2 4", and "[7]"
	 * becomes "1". Bounds below 5 become 0.
	 */
	public static String charToWord(String rule){
		String result="";
		int min=0;
		int max=0;
		rule=rule.replace("[", "").replace("]", "");
		String []r=rule.split(" ");
		if(r.length==1){
			min=Integer.parseInt(r[0])/5;
			result=result+min;
		}else{
			min=Integer.parseInt(r[0])/5;
			max=Integer.parseInt(r[1])/5;
			result=result+min+" "+max;
		}
		return result;
	}
	
	/**
	 * Parses one bundled rule file with page count "4", which takes the path where articles are
	 * repeated for extra pages; the result is discarded. The second assignment to name replaces
	 * the first.
	 */
	public static void main(String[] args) {
		String path="";
		String name="TopicSelector_rule.xml";
		name="systemrule/ABCHPDMTemplates_EN_2col_banner_rule.xml";
		String page="4";
		ReadContentRules.readContentRules(path+name,page);		
	}
	
	/**
	 * Reads a fixed rule resource and passes the page count through unchanged.
	 */
	public static ContentRules loadTdrSystemRules(String numpage)
	{
		return readContentRules("systemrule/TDRHPDMTemplates_rule.xml",numpage);
	}
    /**
     * Returns a ContentRules that is always non-null. When parsing fails with one of the caught
     * checked exceptions, the returned object is partly filled or empty. Unchecked exceptions,
     * such as a missing required attribute, propagate to the caller after the finally block runs.
     */
    public static ContentRules readContentRules(String fileName,String numpagex)
    {
    	// The page count defaults to 2 when the string is empty or not a number, so such callers
    	// get the two-page truncation behaviour.
    	int numpage=2;
    	if(!StringHelper.isEmpty(numpagex))
    	{
    		try
    		{
    			numpage=Integer.parseInt(numpagex);
    		}catch(Exception e)
    		{
    			
    		}
    	}
		ContentRules contentRules = new ContentRules();
		InputStream is=null;
		try {

			/*获得DocumentBuilderFactory实例  */  
	        DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();  
	        // These three features stop the parser from resolving external general entities,
	        // external parameter entities and external DTDs, so only the resource's own bytes are
	        // read.
	        domfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        domfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        domfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        /*通过它获得DocumentBuilder */  
	        DocumentBuilder dombuilder;
			dombuilder = domfac.newDocumentBuilder();

	        /*通过DocumentBuilder解析文件
	          生成Document对象 */  
	        ClassLoader classLoader = Thread.currentThread()  
	                .getContextClassLoader();  
	        /*用classloader 获得了流*/  
	        is = classLoader.getResourceAsStream(fileName);
			Document doc = dombuilder.parse(is);  
			Element root = doc.getDocumentElement();
			// getAttribute returns an empty string for a missing attribute, so the collection is
			// set only when the root actually carries a non-empty value.
			if(!StringHelper.isEmpty(root.getAttribute("collection")))
			{
				contentRules.setCollection(root.getAttribute("collection"));
			}
			// Each recognised child name is handled by its own if-block. When the same element
			// name appears twice, the later one overwrites the earlier one on contentRules.
			NodeList rules = root.getChildNodes();
			if (rules != null) {
				for (int iRule = 0; iRule < rules.getLength(); iRule++) {
					Node rule = rules.item(iRule);
					// Text, comment and whitespace nodes between elements are skipped here and in
					// every inner loop below.
					if(rule.getNodeType()!=Node.ELEMENT_NODE)
						continue;
					if (rule.getNodeName().equals("specials")) {
						// Every element child of specials becomes one Special, in document order.
						// An empty specials element yields an empty list rather than null.
						Specials specials = new Specials();
						List<Special> specialList = new ArrayList<Special>();
						for(int iSpecial=0;iSpecial<rule.getChildNodes().getLength();iSpecial++)
						{
							if(rule.getChildNodes().item(iSpecial).getNodeType()!=Node.ELEMENT_NODE)
								continue;
							Special spe = initSpecial(rule.getChildNodes().item(iSpecial));
							specialList.add(spe);								
						}
						specials.setSpecial(specialList);
						contentRules.setSpecials(specials);
					}
					if (rule.getNodeName().equals("main_articles")) {
						MainArticles mainArticles = new MainArticles();
						// num_articles and char_count are required. A missing one makes
						// getNamedItem return null, and the NullPointerException escapes the
						// method.
						mainArticles.setNum_articles(rule.getAttributes()
								.getNamedItem("num_articles").getNodeValue());
						mainArticles.setChar_count(rule.getAttributes()
								.getNamedItem("char_count").getNodeValue());
						if (rule.getAttributes().getNamedItem("library") != null
								&& rule.getAttributes().getNamedItem("library")
										.getNodeValue() != null) {
							mainArticles.setLibrary(rule.getAttributes()
									.getNamedItem("library").getNodeValue());
						}
						if (rule.getAttributes().getNamedItem(
								"basic_article_num") != null
								&& rule.getAttributes().getNamedItem(
										"basic_article_num").getNodeValue() != null) {
							mainArticles.setBasic_article_num(rule
									.getAttributes()
									.getNamedItem("basic_article_num")
									.getNodeValue());
						}
						if (rule.getAttributes().getNamedItem("order_by") != null
								&& rule.getAttributes().getNamedItem("order_by")
										.getNodeValue() != null) {
							mainArticles.setOrder_by(rule.getAttributes()
									.getNamedItem("order_by").getNodeValue());
						}
						if (rule.getAttributes().getNamedItem(
								"useCloseCharCount") != null
								&& rule.getAttributes().getNamedItem(
										"useCloseCharCount").getNodeValue() != null) {
							mainArticles.setUseCloseCharCount(rule
									.getAttributes()
									.getNamedItem("useCloseCharCount")
									.getNodeValue());
						}
						else
						{
							// When the attribute is absent the flag becomes the string "false". It
							// is later copied onto every main article read from the file, but not
							// onto repeated copies.
							mainArticles.setUseCloseCharCount("false");
						}
						
						if (rule.getAttributes().getNamedItem(
								"imageRequiredForLargestArticle") != null
								&& rule.getAttributes().getNamedItem(
										"imageRequiredForLargestArticle").getNodeValue() != null) {
							mainArticles.setImageRequiredForLargestArticle(rule
									.getAttributes()
									.getNamedItem("imageRequiredForLargestArticle")
									.getNodeValue());
						}
						
						if (rule.getAttributes().getNamedItem(
								"imageRequiredForSmallestArticle") != null
								&& rule.getAttributes().getNamedItem(
										"imageRequiredForSmallestArticle").getNodeValue() != null) {
							mainArticles.setImageRequiredForSmallestArticle(rule
									.getAttributes()
									.getNamedItem("imageRequiredForSmallestArticle")
									.getNodeValue());
						}
						
						if (rule.getAttributes().getNamedItem(
								"requiredImageWithinTheFirst") != null
								&& rule.getAttributes().getNamedItem(
										"requiredImageWithinTheFirst").getNodeValue() != null) {
							mainArticles.setRequiredImageWithinTheFirst(rule
									.getAttributes()
									.getNamedItem("requiredImageWithinTheFirst")
									.getNodeValue());
						}
						
						List<Article> articleList = new ArrayList<Article>();
						int orderArticle=1;
						
						// MAX_VALUE acts as "no basic count". The counter never reaches it, so
						// there is no truncation and no repetition. An unparsable value is treated
						// the same as an absent one.
						int basicNum=Integer.MAX_VALUE;
						if(!StringHelper.isEmpty(mainArticles.getBasic_article_num()))
						{
							try
							{
								basicNum=Integer.parseInt(mainArticles.getBasic_article_num());
							}catch(NumberFormatException e)
							{
								
							}
						}
						for (int iArticle = 0; iArticle < rule
								.getChildNodes().getLength(); iArticle++) {
							if(rule.getChildNodes().item(iArticle).getNodeType()!=Node.ELEMENT_NODE)
								continue;
							
							// initArticle reads the XML id, but that id is replaced below with a
							// sequential position.
							Article art = initArticle(rule.getChildNodes().item(iArticle));
							art.setType("main");
							art.setUseCloseCharCount(mainArticles.getUseCloseCharCount());
							
							// Main articles linked to a special are left out of the list
							// completely and do not use up a sequential id.
							if(art.getRelevantSpecialId()==null)
							{
								art.setId(orderArticle);
								articleList.add(art);
								// Only with exactly two pages does the loop stop once the basic-th
								// kept article has been added. For example, with basic 3, articles
								// 1–3 are kept and the rest are dropped. In every other case the
								// counter ends at the number of kept articles plus one, which the
								// repeat step below relies on.
								if(numpage!=2 || orderArticle!=basicNum)
								{
									orderArticle++;
								}
								else
								{
									break;
								}
							}
						}
						// for each page beyond the third, repeat the articles that follow the basic ones
						if(numpage>3 && basicNum != Integer.MAX_VALUE)
						{
							// listSize is the number of kept articles beyond the basic ones. If
							// basicNum is greater than or equal to the kept count, listSize is
							// zero or negative and no copies are made.
							int listSize = orderArticle-basicNum-1;
							// Runs once per page beyond the third. Each pass copies the article
							// listSize places from the end of the growing list, so the tail
							// pattern repeats. With five kept articles, basic 3 and five pages,
							// listSize is 2. Pass one copies articles 4 and 5 as ids 6 and 7, and
							// pass two copies those copies as ids 8 and 9.
							for(int np_addCount=0;np_addCount<(numpage-3);np_addCount++)
							{
								for(int articleCount=0;articleCount<listSize;articleCount++)
								{
									Article art = copyArticle(articleList.get(articleList.size()-listSize));
									// copyArticle does not carry relevantSpecialId over, so this
									// check looks at the copy's default value, not the source's.
									if(art.getRelevantSpecialId()==null)
									{
										art.setId(orderArticle);
										articleList.add(art);
										orderArticle++;
									}
								}
							}
						}
						mainArticles.setArticle(articleList);
						contentRules.setMainArticles(mainArticles);
					}
					
					// Each element child becomes one Sidebar. name, num_articles and char_count
					// are required, and a missing one throws NullPointerException. The other
					// attributes are copied only when they are present.
					if (rule.getNodeName().equals("sidebars")) {
						Sidebars sidebars = new Sidebars();
						List<Sidebar> sidebarList = new ArrayList<Sidebar>();
						for(int iSidebar=0;iSidebar<rule.getChildNodes().getLength();iSidebar++)
						{
							if(rule.getChildNodes().item(iSidebar).getNodeType()!=Node.ELEMENT_NODE)
								continue;
							Sidebar sidebar = new Sidebar();
							sidebar.setName(rule.getChildNodes().item(iSidebar)
									.getAttributes().getNamedItem("name")
									.getNodeValue());
							if (rule.getChildNodes().item(iSidebar).getAttributes()
									.getNamedItem("library") != null
									&& rule.getChildNodes().item(iSidebar).getAttributes()
											.getNamedItem("library").getNodeValue() != null) {
								sidebar.setLibrary(rule.getChildNodes().item(iSidebar)
										.getAttributes().getNamedItem("library")
										.getNodeValue());
							}
							if (rule.getChildNodes().item(iSidebar).getAttributes()
									.getNamedItem("basic_article_num") != null
									&& rule.getChildNodes().item(iSidebar).getAttributes()
											.getNamedItem("basic_article_num")
											.getNodeValue() != null) {
								sidebar.setBasic_article_num(rule.getChildNodes()
										.item(iSidebar).getAttributes()
										.getNamedItem("basic_article_num")
										.getNodeValue());
							}
							if (rule.getChildNodes().item(iSidebar).getAttributes()
									.getNamedItem("select_article_by_pdm") != null
									&& rule.getChildNodes().item(iSidebar).getAttributes()
											.getNamedItem("select_article_by_pdm")
											.getNodeValue() != null) {
								sidebar.setSelect_article_by_pdm(rule
										.getChildNodes().item(iSidebar)
										.getAttributes()
										.getNamedItem("select_article_by_pdm")
										.getNodeValue());
							}
							if (rule.getChildNodes().item(iSidebar).getAttributes()
									.getNamedItem("image_location_after_by_line") != null
									&& rule.getChildNodes().item(iSidebar).getAttributes()
											.getNamedItem("image_location_after_by_line")
											.getNodeValue() != null) {
								sidebar.setImage_location_after_by_line(rule
										.getChildNodes().item(iSidebar)
										.getAttributes()
										.getNamedItem("image_location_after_by_line")
										.getNodeValue());
							}
							if (rule.getChildNodes().item(iSidebar).getAttributes()
									.getNamedItem("image_type") != null
									&& rule.getChildNodes().item(iSidebar).getAttributes()
											.getNamedItem("image_type").getNodeValue() != null) {
								sidebar.setImage_type(rule.getChildNodes()
										.item(iSidebar).getAttributes()
										.getNamedItem("image_type")
										.getNodeValue());
							}
							if (rule.getChildNodes().item(iSidebar).getAttributes()
									.getNamedItem("max_article_count") != null
									&& rule.getChildNodes().item(iSidebar).getAttributes()
											.getNamedItem("max_article_count")
											.getNodeValue() != null) {
								sidebar.setMax_article_count(rule.getChildNodes()
										.item(iSidebar).getAttributes()
										.getNamedItem("max_article_count")
										.getNodeValue());
							}
							sidebar.setNum_articles(rule.getChildNodes()
									.item(iSidebar).getAttributes()
									.getNamedItem("num_articles").getNodeValue());
							sidebar.setChar_count(rule.getChildNodes()
									.item(iSidebar).getAttributes()
									.getNamedItem("char_count").getNodeValue());
							List<Article> articleList = new ArrayList<Article>();
							int orderArticle=1;
							// Same basic-count parsing as for main articles, kept separately for
							// each sidebar.
							int basicNum=Integer.MAX_VALUE;
							if(!StringHelper.isEmpty(sidebar.getBasic_article_num()))
							{
							try
							{
								basicNum=Integer.parseInt(sidebar.getBasic_article_num());
							}catch(NumberFormatException e)
							{
								
							}
							}
					
							// Unlike the main-article loop, every sidebar article is kept whatever
							// its relevantSpecialId, and none receives useCloseCharCount.
							for (int i = 0; i < rule.getChildNodes().item(iSidebar).getChildNodes().getLength(); i++) {
								if(rule.getChildNodes().item(iSidebar).getChildNodes().item(i).getNodeType()!=Node.ELEMENT_NODE)
									continue;
								Article art = initArticle(rule.getChildNodes().item(iSidebar).getChildNodes().item(i));
								art.setType("sidebar");
								art.setId(orderArticle);
								articleList.add(art);
								// Same two-page truncation rule as for main articles: with numpage
								// 2 the loop stops after the basic-th article.
								if(numpage!=2 || orderArticle!=basicNum)
								{
									orderArticle++;
								}
								else
								{
									break;
								}
							}
							// for each page beyond the third, repeat the articles that follow the basic ones
							if(numpage>3 && basicNum != Integer.MAX_VALUE)
							{
								// Same tail-repetition arithmetic as for main articles. Here each
								// copy is appended without the relevantSpecialId check.
								int listSize = orderArticle-basicNum-1;
								for(int np_addCount=0;np_addCount<(numpage-3);np_addCount++)
								{
									for(int articleCount=0;articleCount<listSize;articleCount++)
									{
										Article art = copyArticle(articleList.get(articleList.size()-listSize));
										art.setId(orderArticle);
										articleList.add(art);
										orderArticle++;
									}
								}
							}
							sidebar.setArticle(articleList);
							sidebarList.add(sidebar);
						}
						sidebars.setSidebar(sidebarList);
						contentRules.setSidebars(sidebars);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			// Parse and I/O failures are printed and swallowed, so the caller cannot tell a failed
			// read from an empty rule file.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				// Closes the resource stream whether or not parsing succeeded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        return contentRules;
    }

    /**
     * Copies each listed attribute as a string, or null when it is absent. No value is converted
     * or checked. A null node yields a blank Special.
     */
    public static Special initSpecial(Node specialNode)
    {
    	Special spe = new Special();
		if(specialNode==null)
			return spe;
		spe.setType(specialNode.getAttributes().getNamedItem("type")!=null?specialNode.getAttributes().getNamedItem("type").getNodeValue():null);
		spe.setId(specialNode.getAttributes().getNamedItem("id")!=null?specialNode.getAttributes().getNamedItem("id").getNodeValue():null);
		spe.setName(specialNode.getAttributes().getNamedItem("name")!=null?specialNode.getAttributes().getNamedItem("name").getNodeValue():null);
		spe.setLabel(specialNode.getAttributes().getNamedItem("label")!=null?specialNode.getAttributes().getNamedItem("label").getNodeValue():null);
		spe.setWidth(specialNode.getAttributes().getNamedItem("width")!=null?specialNode.getAttributes().getNamedItem("width").getNodeValue():null);
		spe.setHeight(specialNode.getAttributes().getNamedItem("height")!=null?specialNode.getAttributes().getNamedItem("height").getNodeValue():null);
		spe.setSrc(specialNode.getAttributes().getNamedItem("src")!=null?specialNode.getAttributes().getNamedItem("src").getNodeValue():null);
		spe.setDefaultSrc(specialNode.getAttributes().getNamedItem("defaultSrc")!=null?specialNode.getAttributes().getNamedItem("defaultSrc").getNodeValue():null);
		spe.setFcolor(specialNode.getAttributes().getNamedItem("fcolor")!=null?specialNode.getAttributes().getNamedItem("fcolor").getNodeValue():null);
		spe.setDefaultFcolor(specialNode.getAttributes().getNamedItem("defaultFcolor")!=null?specialNode.getAttributes().getNamedItem("defaultFcolor").getNodeValue():null);
		spe.setContent(specialNode.getAttributes().getNamedItem("content")!=null?specialNode.getAttributes().getNamedItem("content").getNodeValue():null);
		spe.setDefaultContent(specialNode.getAttributes().getNamedItem("defaultContent")!=null?specialNode.getAttributes().getNamedItem("defaultContent").getNodeValue():null);
		spe.setFrom(specialNode.getAttributes().getNamedItem("from")!=null?specialNode.getAttributes().getNamedItem("from").getNodeValue():null);
		spe.setScale(specialNode.getAttributes().getNamedItem("scale")!=null?specialNode.getAttributes().getNamedItem("scale").getNodeValue():null);
		spe.setFigSourceUrl(specialNode.getAttributes().getNamedItem("figSourceUrl")!=null?specialNode.getAttributes().getNamedItem("figSourceUrl").getNodeValue():null);
		spe.setSourceType(specialNode.getAttributes().getNamedItem("sourceType")!=null?specialNode.getAttributes().getNamedItem("sourceType").getNodeValue():null);
		spe.setColor(specialNode.getAttributes().getNamedItem("color")!=null?specialNode.getAttributes().getNamedItem("color").getNodeValue():null);
		return spe;
    }
	
    public static Article initArticle(Node articleNode)
    {
    	Article art = new Article();
		if(articleNode==null)
			return art;
		// id must be present and numeric, or this throws. char_count must be present.
		// readContentRules overwrites the id anyway.
		art.setId(Integer.parseInt(articleNode.getAttributes().getNamedItem("id").getNodeValue()));
		art.setChar_count(articleNode.getAttributes().getNamedItem("char_count").getNodeValue());
		// The three figure attributes default to "0 0" and autotrim defaults to "false"; every
		// attribute after them defaults to null.
		art.setOptional_fig(articleNode.getAttributes()
				.getNamedItem("optional_fig") != null ? articleNode
				.getAttributes().getNamedItem("optional_fig").getNodeValue()
				: "0 0");
		art.setRequired_fig(articleNode.getAttributes().getNamedItem(
				"required_fig") != null ? articleNode.getAttributes()
				.getNamedItem("required_fig").getNodeValue() : "0 0");
		art.setInline_fig(articleNode.getAttributes()
				.getNamedItem("inline_fig") != null ? articleNode
				.getAttributes().getNamedItem("inline_fig").getNodeValue()
				: "0 0");
		art.setAutotrim(articleNode.getAttributes().getNamedItem("autotrim") != null ? articleNode
				.getAttributes().getNamedItem("autotrim").getNodeValue()
				: "false");
		art.setRelevantSpecialId((articleNode.getAttributes().getNamedItem("relevantSpecialId") != null ? articleNode
				.getAttributes().getNamedItem("relevantSpecialId").getNodeValue()
				: null));
		art.setCloseCharCountRate((articleNode.getAttributes().getNamedItem("closeCharCountRate") != null ? articleNode
				.getAttributes().getNamedItem("closeCharCountRate").getNodeValue()
				: null));
		art.setAutoSetSubtitle((articleNode.getAttributes().getNamedItem("autoSetSubtitle") != null ? articleNode
				.getAttributes().getNamedItem("autoSetSubtitle").getNodeValue()
				: null));
		art.setInlineFigColumnFill((articleNode.getAttributes().getNamedItem("inlineFigColumnFill") != null ? articleNode
				.getAttributes().getNamedItem("inlineFigColumnFill").getNodeValue()
				: null));
		art.setInlineFigAlign((articleNode.getAttributes().getNamedItem("inlineFigAlign") != null ? articleNode
				.getAttributes().getNamedItem("inlineFigAlign").getNodeValue()
				: null));
		art.setUseParaSpaceTag((articleNode.getAttributes().getNamedItem("useParaSpaceTag") != null ? articleNode
				.getAttributes().getNamedItem("useParaSpaceTag").getNodeValue()
				: null));
		// The XML "type" attribute goes into articleTypeLabel, because readContentRules sets the
		// article's own type to "main" or "sidebar" itself.
		art.setArticleTypeLabel((articleNode.getAttributes().getNamedItem("type") != null ? articleNode
				.getAttributes().getNamedItem("type").getNodeValue()
				: null));
		art.setRequired((articleNode.getAttributes().getNamedItem("required") != null ? articleNode
				.getAttributes().getNamedItem("required").getNodeValue()
				: null));
		art.setImageDirection((articleNode.getAttributes().getNamedItem("imageDirection") != null ? articleNode
				.getAttributes().getNamedItem("imageDirection").getNodeValue()
				: null));
		art.setImageCaptionRequired((articleNode.getAttributes().getNamedItem("imageCaptionRequired") != null ? articleNode
				.getAttributes().getNamedItem("imageCaptionRequired").getNodeValue()
				: null));
		art.setAutoSetDay((articleNode.getAttributes().getNamedItem("autoSetDay") != null ? articleNode
				.getAttributes().getNamedItem("autoSetDay").getNodeValue()
				: null));
		art.setDayContentFormat((articleNode.getAttributes().getNamedItem("dayContentFormat") != null ? articleNode
				.getAttributes().getNamedItem("dayContentFormat").getNodeValue()
				: null));
		art.setImageColoration((articleNode.getAttributes().getNamedItem("imageColoration") != null ? articleNode
				.getAttributes().getNamedItem("imageColoration").getNodeValue()
				: null));
		art.setImageMinWidth((articleNode.getAttributes().getNamedItem("imageMinWidth") != null ? articleNode
				.getAttributes().getNamedItem("imageMinWidth").getNodeValue()
				: null));
		art.setImageMinHeight((articleNode.getAttributes().getNamedItem("imageMinHeight") != null ? articleNode
				.getAttributes().getNamedItem("imageMinHeight").getNodeValue()
				: null));
		art.setAllowParaStartWithByStr((articleNode.getAttributes().getNamedItem("allowParaStartWithByStr") != null ? articleNode
				.getAttributes().getNamedItem("allowParaStartWithByStr").getNodeValue()
				: null));
		art.setAutoSkipSubtitle((articleNode.getAttributes().getNamedItem("autoSkipSubtitle") != null ? articleNode
				.getAttributes().getNamedItem("autoSkipSubtitle").getNodeValue()
				: null));
		art.setImageCreditSetEmpty((articleNode.getAttributes().getNamedItem("imageCreditSetEmpty") != null ? articleNode
				.getAttributes().getNamedItem("imageCreditSetEmpty").getNodeValue()
				: null));
		art.setInlineFigMaxHeightProperty((articleNode.getAttributes().getNamedItem("inlineFigMaxHeightProperty") != null ? articleNode
				.getAttributes().getNamedItem("inlineFigMaxHeightProperty").getNodeValue()
				: null));
		return art;
    }
    
    /**
     * Copies only id, char_count, the three figure strings, autotrim, type and articleTypeLabel.
     * Every other attribute keeps the Article's default, so repeated articles lose settings such
     * as image requirements and useCloseCharCount. A null source yields a blank Article.
     */
    public static Article copyArticle(Article source)
    {
    	Article art = new Article();
		if(source==null)
			return art;
		art.setId(source.getId());
		art.setChar_count(source.getChar_count());
		art.setOptional_fig(source.getOptional_fig());
		art.setRequired_fig(source.getRequired_fig());
		art.setInline_fig(source.getInline_fig());
		art.setAutotrim(source.getAutotrim());
		art.setType(source.getType());
		art.setArticleTypeLabel(source.getArticleTypeLabel());
		return art;
    }

  /**
   * Builds "systemrule/<base>_rule.xml" from the template name without its ".xml" suffix. For
   * example, "ABCHPDMTemplates.xml" becomes "systemrule/ABCHPDMTemplates_EN_1col_banner_rule.xml",
   * while "ABCHPDMTemplates_EN_2col_banner.xml" keeps its base because it already contains "col_".
   * Names with other prefixes simply get "_rule.xml" appended.
   */
  public static ContentRules loadSystemRules(String templateName, String template_rule_numpage)
  {
    log.info("[autopopulate]loadSystemRules, templateName->" + templateName);
    // The lookup is case-sensitive. A name without a lowercase ".xml" makes index -1, and
    // substring throws StringIndexOutOfBoundsException.
    int index = templateName.lastIndexOf(".xml");
    String fileName = templateName.substring(0, index);
    StringBuilder sytemRulePath = new StringBuilder();
    sytemRulePath.append("systemrule/");
    // The prefix and "col_" tests ignore case, but the path keeps the original casing of fileName.
    if (templateName.toLowerCase().startsWith("abchpdmtemplates"))
    {
      if (templateName.toLowerCase().contains("col_")) {
        sytemRulePath.append(fileName);
      } else
        sytemRulePath.append(fileName).append("_EN_1col_banner");
    }
    else
    {
      sytemRulePath.append(fileName);
    }
    sytemRulePath.append("_rule.xml");
    log.info("[autopopulate]loadSystemRules, sytemRulePath->" + sytemRulePath.toString() + ", START");
    ContentRules rules = readContentRules(sytemRulePath.toString(), template_rule_numpage);
    log.info("[autopopulate]loadSystemRules, sytemRulePath->" + sytemRulePath.toString() + ", DONE");
    // Stores the name as given, with its extension, on the returned rules; this also happens when
    // the read failed and the rules are empty.
    rules.setTemplateName(templateName);
    return rules;
  }
}
