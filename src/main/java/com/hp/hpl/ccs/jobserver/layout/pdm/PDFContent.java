/*
 * Builds an XML content document from a list of articles, choosing one of several layouts by the
 * prefix of templateName. A caller first fills an instance through setters, addArticle or
 * addArticles (and optionally permutateArticles), then calls toContentXML, which hands off to
 * toTDRHPDMTemplates_SP, toTDRHPDMTemplates or toTDRContentXML, or runs its own generic path. Each
 * path writes header specials (task ids plus specials built from the GenerateOptions extra map),
 * then one element per story, trimming paragraphs to per-story character limits and writing
 * embedded image bytes as jpg files under imageDir. Shared helpers filter, escape and
 * sentence-trim text and compute page ranges, and the totalCharCount field accumulates across
 * calls.
 */
package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.bean.options.DataSelectOptions;
import com.hp.hpl.ccs.bean.options.GenerateOptions;
import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.FilePathUtil;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.misc.WebServiceHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.ezmorph.bean.MorphDynaBean;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.xml.sax.InputSource;

/**
 * Instances are mutable holders filled before conversion. Only addPsMetas is synchronized; the
 * conversion methods read and write fields such as templateName, collectionName, floatingImageType
 * and totalCharCount without any locking.
 */
public class PDFContent {
    /**
     * Written as the hiddenArtAddr text of every story in the three TDR-family layouts in place of
     * the article's own URL; each article's real URL still goes to its meta url element.
     */
    private static final String AP_ARTICLE_URL = "http://www.newswire.example";

    /**
     * SectionColor fig specials whose src is not an http address are resolved to "<this
     * dir><src>.jpg", and they are emitted only when the canonical result stays inside this
     * directory.
     */
    private static final String SECTION_COLOR_SLICES_DIR =
            "/opt/install/pdmSlave2/webapps/pdmAlgorithm/WEB-INF/classes/xml/uploads/TDRHPDMTemplates_EN_2col_banner/Slices/";

    /**
     * Lookup table used by findRawKey, which falls back to the key itself when there is no entry;
     * the single entry maps a key to itself, so both routes currently give the same result. It is
     * a public mutable static, shared by all instances.
     */
    public static Map<String, String> mapping = new HashMap<String, String>();
    static {
        mapping.put("profilename", "profilename");
    }

    /**
     * Initial value of the collection attribute for the generic and legacy paths; the TDR-family
     * methods overwrite the field with "Business" before writing the root element.
     */
    public static final String DEFAULT_COLLECTION_NAME = "News";
    public static final String UNDERSCORE = "_";
    public static final String CHINESE_FLAG = "ZH";
    public static final String EN_FLAG = "EN";
    public static final String TWO_COLUMNS_FLAG = "2col";
    public static final String THREE_COLUMNS_FLAG = "3col";
    public static final String DEFAULT_COLUMN = "3";
    public static final String COLUMNS_FLAG = "col";
    public static final String BANNER_FLAG = "banner";

    private static final Log log = LogFactory.getLog(PDFContent.class);

    /**
     * If this configuration is true, then the first article we added in articles list should have image, if it has, it will be inserted to
     * the first position of the articles list, so as the favorable story
     */
    public static boolean firstArticleShouldHaveImage = ConfigProperties.getInstance().getBoolean(
            "yahooReport.firstArticleShouldHaveImage", false);

    /**
     * Public mutable static array, read and replaced only through the static accessors in this
     * class.
     */
    public static String[] templateNameList = { "USAToday.xml", "YahooFinance.xml", "YahooFinanceMeg.xml", "YahooFinanceMegMid.xml",
            "PCDLReviewTemplates.xml" };

    /**
     * Caps the number of images written per article, and only toContentXMLLegacy reads it.
     */
    private int maxImageCount;
    /**
     * Read only by toContentXMLLegacy: the first article element takes at most this many
     * paragraphs, and the rest spill into continuation article elements of the same size.
     */
    private int maxParaPerArticle;
    /**
     * Written into the root element's collection attribute by toContentXML and the TDR-family
     * methods.
     */
    private String collectionName = DEFAULT_COLLECTION_NAME;
    /**
     * Stays null until addPsMetas or setPsMetas is first called, so callers of getPsMetas must
     * handle null.
     */
    private List<PageSemanticsMeta> psMetas = null;
    /**
     * Output order follows this list. addArticle may replace it with a new list that has the
     * article prepended, and permutateArticles always replaces it, so a reference obtained earlier
     * from getArticles can go stale.
     */
    private List<PDFArticle> articles = new ArrayList<PDFArticle>();
    /**
     * Its prefix selects the conversion path in toContentXML, and its value is written verbatim
     * into the root element's library attribute.
     */
    private String templateName = "PCDLReviewTemplates.xml";

    public PDFContent(int maxImageCount, int maxParaPerArticle) {
        this.maxImageCount = maxImageCount;
        this.maxParaPerArticle = maxParaPerArticle;
    }

    private Timestamp articleDate;

    private long feedId;

    /**
     * Must be set before converting articles that carry image content or templates with
     * downloadable figs, because every generated image path is combined with it.
     */
    private String imageDir; // directory where images are written

    private String coverImageURL;

    private int imageCount = 0;

    private GenerateOptions generateOptions;

    /**
     * Dereferenced by the generic toContentXML path whenever a paragraph survives filtering, so it
     * must be set before that path runs.
     */
    private DataSelectOptions dataSelectOptions;

    /**
     * addArticle uses it, clamped to the last index, to choose which existing article to compare
     * against; permutateArticles does nothing while it is 0.
     */
    private int tryTimes; // index of the examination of # articles not having image.

    /**
     * Cleared by addArticle the first time an accepted article has a floating image. addArticles
     * and setArticles leave it alone, so it reflects only articles added one at a time.
     */
    private boolean isOnlyTextArticles = true; // flag to indicate the result of first examination of #articles not having image.

    /**
     * Becomes the type attribute of floating-image <f> elements on the generic path;
     * appendSpecialElements switches it to optional for smart-company templates before any article
     * is written.
     */
    private String floatingImageType = FLOATING_IMAGE_TYPE_REQUIRED;

    public static final String FLOATING_IMAGE_TYPE_REQUIRED = "required";

    public static final String FLOATING_IMAGE_TYPE_OPTIONAL = "optional";

    /**
     * Written as the taskInfoId special at the head of every layout; a null value is written as
     * the text "null" by string concatenation.
     */
    private String taskInfoId;

    private long resourceIdOfTaskInfo;

    private long subResourceIdOfTaskInfo;

    /**
     * Only ever added to by the conversion methods and never reset here, so converting the same
     * instance twice doubles the reported total.
     */
    private long totalCharCount = 0;

    /**
     * Holds either "min max" or a single page number as space-separated integers. The generic path
     * replaces it with calcPdmPageRanges' result, while the TDR-family paths write it unchanged.
     */
    private String pageRanges;

    /**
     * When true, the two HPDM layouts close each briefs bar as soon as its story count is reached,
     * without waiting for the bar's minimum character total.
     */
    private boolean isGeneratedForRuleEngine = false;

    /**
     * Appended raw by toTDRContentXML, without escapeXml, so it must stay free of characters such
     * as < and & that would break the XML.
     */
    private static final String COPYRIGHT = "Created and produced by PrintCo. © Newswire Agency. All rights reserved. This material may not be published, broadcast, rewritten, or redistributed. To help ensure the delivery of your printables, your printer will need to be powered on and connected to the internet. To pause: On the printer control panel, select Apps, this publication and then “Pause.” For support in North America: Visit www.printco.example/go/manageprint, call 1-800-555-0100 or e-mail printsupport@printco.example.";

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public Timestamp getArticleDate() {
        return articleDate;
    }

    public void setArticleDate(Timestamp articleDate) {
        this.articleDate = articleDate;
    }

    public void setImageDir(String imageDir) {
        this.imageDir = imageDir;
    }

    public String getImageDir() {
        return imageDir;
    }

    public int getMaxImageCount() {
        return maxImageCount;
    }

    public int getMaxParaPerArticle() {
        return maxParaPerArticle;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public List<PDFArticle> getArticles() {
        return articles;
    }

    /**
     * Accepts one article at a time, applying the minimum-length filter and the image-first rule
     * that addArticles skips. It reads article.getMiscOptions(), so an article without misc
     * options throws a NullPointerException here.
     */
    public void addArticle(PDFArticle article) {
        if (article == null) {
            throw new IllegalArgumentException(":::[addArticle]article is null");
        }

        boolean isAddArticle = true;
        // The comparison is <=, so an article must be strictly longer than the minimum; with a
        // minimum of 200, an article of exactly 200 characters is dropped without error, only
        // logged.
        if (article.getCharCount() <= article.getMiscOptions().getMinArticleCharCount()) {
            isAddArticle = false;
        }

        log.info("[PDFContent]article.getCharCount()->" + article.getCharCount() + " ,miscOptions.getMinArticleCharCount()->"
                + article.getMiscOptions().getMinArticleCharCount());
        log.info("[PDFContent]isAddArticle->" + isAddArticle + ", article->" + article);
        if (isAddArticle) {
            boolean isInsertFirst = false;
            // The image-first rule applies only when the configuration flag is on, the new article
            // has a floating image, and at least one article is already queued, so the first
            // article ever added is always appended.
            if (firstArticleShouldHaveImage && article.isHaveFloatingImage() && articles.size() > 0) {
                // The comparison index is tryTimes clamped to the last position. With tryTimes 5
                // and three queued articles it checks index 2; with tryTimes 0 it checks index 0.
                // If that article lacks a floating image, the new article goes to the front.
                if (!articles.get(tryTimes < articles.size() - 1 ? tryTimes : articles.size() - 1).isHaveFloatingImage()) {
                    isInsertFirst = true;
                }
            }
            if (isInsertFirst) {
                // Builds a new list instead of inserting into the old one, so the field now points
                // at a different list instance than any reference handed out earlier.
                List<PDFArticle> tmp = new ArrayList<PDFArticle>();
                tmp.add(article);
                tmp.addAll(articles);
                articles = tmp;
            } else {
                articles.add(article);
            }

            // A single accepted image article is enough to clear the flag for good; nothing in
            // addArticle sets it back to true.
            if (isOnlyTextArticles && article.isHaveFloatingImage()) {
                isOnlyTextArticles = false;
            }
        }

    }

    /**
     * On a retry pass (tryTimes not 0) where no accepted article had a floating image, it reorders
     * the list: image articles first, then text-only ones, each group shuffled randomly.
     */
    public void permutateArticles() {
        // On the first try (tryTimes 0) the list keeps its insertion order.
        if (tryTimes != 0) {
            // if only text articles is false return
            if (!isOnlyTextArticles || articles == null || articles.size() <= 0) {
                return;
            }

            log.info("[GenericReport->permutateArticles]PermuteArticles.");
            // Articles added through addArticles or setArticles may still carry floating images
            // even when isOnlyTextArticles is true, which is why the split below tests every
            // article.
            List<PDFArticle> imageArticles = new ArrayList<PDFArticle>();
            List<PDFArticle> textArticles = new ArrayList<PDFArticle>();

            for (int i = 0; i < articles.size(); i++) {
                if (articles.get(i).isHaveFloatingImage()) {
                    imageArticles.add(articles.get(i));
                } else {
                    textArticles.add(articles.get(i));
                }
            }
            // Collections.shuffle uses its default random source, so two runs over the same
            // articles generally produce different orders.
            Collections.shuffle(imageArticles);
            Collections.shuffle(textArticles);

            // Assigns a fresh list, so references obtained earlier from getArticles keep the old
            // order.
            articles = new ArrayList<PDFArticle>();
            articles.addAll(imageArticles);
            articles.addAll(textArticles);
        }
    }

    /**
     * Appends in bulk with no length filtering, no image-first insertion and no change to
     * isOnlyTextArticles; a null or empty list only logs a warning.
     */
    public void addArticles(List<PDFArticle> articles) {
        if (articles != null && articles.size() > 0) {
            this.articles.addAll(articles);
        } else {
            log.warn(":::[addArticles]articles is null, do nothing");
        }
    }

    /**
     * Takes the id from the first article in the list, which may be one that addArticle prepended;
     * returns 0 when the list is empty or its first element is null.
     */
    public long getResourceId() {
        long resourceId = 0;
        if (articles != null && articles.size() > 0) {
            PDFArticle article = articles.get(0);
            if (article != null) {
                return article.getResourceId();
            }
        }
        return resourceId;
    }

    /**
     * For example, a first article titled "Markets" gives "Markets...", and an empty list or blank
     * first title gives "PDM Article...". The ellipsis is always appended.
     */
    public String getPDFTitle() {
        String title = null;
        if (articles != null && articles.size() > 0) {
            PDFArticle article = articles.get(0);
            if (article != null && !StringHelper.isEmpty(article.getTitle())) {
                title = article.getTitle();
            }
        }

        if (StringHelper.isEmpty(title)) {
            title = "PDM Article";
        }
        return title + "...";
    }

    public List<PageSemanticsMeta> getPsMetas() {
        return psMetas;
    }

    public String getCoverImageURL() {
        return coverImageURL;
    }

    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    /**
     * The list is created lazily on the first call; the synchronized block keeps two concurrent
     * first calls from each creating a list and losing one entry.
     */
    public synchronized void addPsMetas(PageSemanticsMeta psMeta) {
        if (psMetas == null) {
            psMetas = new ArrayList<PageSemanticsMeta>();
        }
        psMetas.add(psMeta);
    }

    /**
     * Line separator appended after every element on all paths; it is public and non-final, so
     * changing it changes every output.
     */
    public static String LF = "\n";

    /**
     * Entry point for all layouts. TDR-family template names are routed to their own builders, and
     * any other name gets the generic document below, whose per-article limits come from
     * DataSelectOptions and each article's MiscOptions.
     */
    public String toContentXML() {

        // Tested before the plain TDRHPDMTemplates prefix, because any name starting with
        // "TDRHPDMTemplates_SP" also starts with "TDRHPDMTemplates" and would otherwise take the
        // English path.
        if (getTemplateName().startsWith("TDRHPDMTemplates_SP")) {
            return toTDRHPDMTemplates_SP();
        }
        if (getTemplateName().startsWith("TDRHPDMTemplates")) {
            return toTDRHPDMTemplates();
        }

        if (getTemplateName().startsWith("TDRTemplates")) {
            return toTDRContentXML();
        }

        // totalArticleNumber counts articles written so far, 1-based once the loop starts, and is
        // compared with the data-select minimum article count to decide whether trimming applies.
        long eachArticleChar = 0;
        long totalArticleNumber = 0;
        String tmpEachParaStr = "";
        ImageInfo tmpImageInfo = null;
        int overflowCharNum = 0;

        StringBuilder sb = new StringBuilder();
        StringBuilder eachLineSb = new StringBuilder();

        // Rewrites templateName itself to the configured smart-company prefix plus ".xml", so a
        // name like "<prefix>_2col" is written as "<prefix>.xml" in the root and stays changed on
        // the instance afterwards.
        if (getTemplateName().startsWith(
                ConfigProperties.getInstance().getString("pdm.service.template.smartCompany", "SmartCompanyTemplates"))) {
            setTemplateName(ConfigProperties.getInstance().getString("pdm.service.template.smartCompany", "SmartCompanyTemplates") + ".xml");
        }
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + LF);
        sb.append("<root library=\"" + getTemplateName() + "\" collection=\"" + getCollectionName() + "\">" + LF);

        // Besides returning header specials, this call sets floatingImageType to optional for
        // smart-company templates, so it must run before the article loop reads
        // getFloatingImageType.
        sb.append(appendSpecialElements());

        // article
        if (articles != null && articles.size() > 0) {
            // Shared across all articles, so image file names are numbered uniquely within one
            // call: 0-..., 1-..., and so on.
            int imageIndex = 0;
            StringBuilder byLineStr = null;
            String tType = "";
            for (PDFArticle article : articles) {
                sb.append("<article>" + LF);

                // Counted before the content is processed, so the first article is number 1 when
                // compared with the minimum total article count.
                ++totalArticleNumber;
                // A blank title is written as "N/A", so every article element has a title element.
                sb.append("<t type=\"title\">" + escapeXml((StringHelper.isEmpty(article.getTitle()) ? "N/A" : article.getTitle()))
                        + "</t>" + LF);
                sb.append("<t type=\"hiddenArtAddr\">" + escapeXml(article.getUrl()) + "</t>" + LF);
                // Smart-company templates get a separate articleDate element and a byline holding
                // only the author; the other templates combine date and author into one byline.
                if (getTemplateName().startsWith(
                        ConfigProperties.getInstance().getString("pdm.service.template.smartCompany", "SmartCompanyTemplates"))) {
                    // Prefers the page-semantics date string and falls back to the publish time
                    // formatted as yyyy-MM-dd HH:mm:ss. This branch calls getPageSemanticsInfo()
                    // without a null check, unlike the branch below.
                    sb.append("<t type=\"articleDate\">"
                            + escapeXml(StringHelper.isEmpty(article.getPageSemanticsInfo().getArticleDate()) ? DateHelper.toString(
                                    article.getPublishDateTime(), "yyyy-MM-dd HH:mm:ss") : article.getPageSemanticsInfo()
                                    .getArticleDate()) + "</t>" + LF);

                    if (!StringHelper.isEmpty(article.getPageSemanticsInfo().getAuthor())) {
                        sb.append("<t type=\"byline\">" + escapeXml(article.getPageSemanticsInfo().getAuthor()) + "</t>" + LF);
                    }
                } else {
                    // For example, a semantics date "2 days ago" and author "Staff" give the
                    // byline "2 days ago Staff"; a blank author leaves only the date.
                    byLineStr = new StringBuilder();
                    if (article.getPageSemanticsInfo() != null) {
                        byLineStr
                                .append(
                                        StringHelper.isEmpty(article.getPageSemanticsInfo().getArticleDate()) ? DateHelper.toString(
                                                article.getPublishDateTime(), "yyyy-MM-dd HH:mm:ss") : article.getPageSemanticsInfo()
                                                .getArticleDate())
                                .append(
                                        StringHelper.isEmpty(article.getPageSemanticsInfo().getAuthor()) ? "" : " "
                                                + article.getPageSemanticsInfo().getAuthor());
                    } else {
                        // Without page-semantics info the byline is just the formatted publish
                        // time.
                        byLineStr.append(DateHelper.toString(article.getPublishDateTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                    sb.append("<t type=\"byline\">" + escapeXml(byLineStr.toString()) + "</t>" + LF);
                    // Only URLs starting with "http" (case-insensitive) get a storysource element;
                    // the hiddenArtAddr above is written for every article.
                    if (!StringHelper.isEmpty(article.getUrl()) && article.getUrl().toLowerCase().startsWith("http")) {
                        sb.append("<t type=\"storysource\">" + escapeXml(article.getUrl()) + "</t>" + LF);
                    }
                }

                // Reset per article; it ends as the article's counted characters and feeds both
                // the charcount meta and totalCharCount.
                eachArticleChar = 0;
                if (article.getContents() != null && article.getContents().size() > 0) {
                    for (int i = 0; i < article.getContents().size(); i++) {
                        // Declared inside the content loop, so it starts false for every content
                        // item; setting it below affects only the paragraph being handled, and the
                        // next paragraph is tested afresh.
                        boolean isArticleCharCountEnough = false;
                        // Content type 1 becomes a para element, 4 becomes a subtitle, and 2 is
                        // image data; any other type is ignored.
                        switch (article.getContents().get(i).getContentType()) {
                            case 1:
                            case 4:
                                if (!isArticleCharCountEnough) {
                                    tType = "para";
                                    if (article.getContents().get(i).getContentType() == 1) {
                                        tType = "para";
                                    } else {
                                        tType = "subtitle";
                                    }

                                    // filter the text
                                    tmpEachParaStr = (String) article.getContents().get(i).getContent();

                                    // filterText returns an empty builder for blank text or text
                                    // starting with "by ", but the raw length is still added to
                                    // the count on the next line, so filtered paragraphs count
                                    // toward the limit.
                                    eachLineSb = filterText(tmpEachParaStr, tType);
                                    eachArticleChar += tmpEachParaStr.length();
                                    // Trimming happens only while fewer than the minimum total
                                    // article count have been written and this paragraph pushes
                                    // the article past its maximum; later articles are written in
                                    // full.
                                    if (eachLineSb.length() > 0
                                            && totalArticleNumber < getDataSelectOptions().getMinTotalArticleCount()
                                            && eachArticleChar > article.getMiscOptions().getMaxArticleCharCount()) {
                                        // Worked case: maximum 3000, previous paragraphs 2800,
                                        // this paragraph 500. The running count is 3300, so the
                                        // overflow is 300 and the count drops back to 2800 on the
                                        // next line.
                                        overflowCharNum = (int) (eachArticleChar - article.getMiscOptions().getMaxArticleCharCount());
                                        eachArticleChar -= tmpEachParaStr.length();

                                        // Continuing that case with a minimum of 2500: 2800
                                        // already meets it, so this paragraph is dropped entirely
                                        // rather than cut.
                                        if (eachArticleChar >= article.getMiscOptions().getMinArticleCharCount()) {
                                            isArticleCharCountEnough = true;
                                        }
                                        if (!isArticleCharCountEnough) {
                                            // Otherwise the paragraph is cut to its length minus
                                            // the overflow (500 - 300 = 200 characters), but never
                                            // below 2 characters, so a huge overflow still leaves
                                            // a 2-character stub.
                                            tmpEachParaStr = tmpEachParaStr.substring(0,
                                                    tmpEachParaStr.length() - overflowCharNum < 2 ? 2
                                                            : tmpEachParaStr.length() - overflowCharNum);
                                            // Then cut back to the last sentence end found by
                                            // lastIndexOfEachLine; with no sentence end it becomes
                                            // empty, filterText yields nothing, and only the count
                                            // is adjusted.
                                            tmpEachParaStr = tmpEachParaStr.substring(0, lastIndexOfEachLine(tmpEachParaStr));
                                            eachArticleChar += tmpEachParaStr.length();
                                            sb.append(filterText(tmpEachParaStr, tType));
                                        }
                                    } else {
                                        // Within limits, or when trimming does not apply, the
                                        // already filtered and escaped paragraph is appended as
                                        // is.
                                        sb.append(eachLineSb);
                                    }
                                }
                                break;
                            // Image data is always written to disk before the type is checked, so
                            // an image of an unknown type still produces a file but no element.
                            case 2:
                                log.info("[GenericReport-toContentXML]add an ImageContent");
                                tmpImageInfo = (ImageInfo) article.getContents().get(i).getContent();
                                String imagePath = null;
                                try {
                                    // The file name joins a per-call counter and the current
                                    // milliseconds, for example "3-<millis>.jpg" inside imageDir.
                                    imagePath = FileHelper.combinePath(imageDir, imageIndex++ + "-" + System.currentTimeMillis() + ".jpg");
                                    writeImage(tmpImageInfo.getData(), imagePath);
                                    if (log.isDebugEnabled()) {
                                        log.debug(":::[toContentXML]image ->" + imagePath + " - done");
                                    }
                                } catch (IOException e) {
                                    log.error(":::[toContentXML]msg->" + e.getMessage());
                                    // On a write failure the image is skipped: this break leaves
                                    // the content switch without emitting any element.
                                    break;
                                }
                                log.info("[GenericReport-toContentXML]imageType->" + tmpImageInfo.getImageType());
                                // Type 1 becomes a floating <f>/<fig> block whose type attribute
                                // comes from floatingImageType, type 2 becomes an inline figure
                                // inside a t element; credits are left empty on this path.
                                switch (tmpImageInfo.getImageType()) {
                                    case 1:
                                        log.info("[GenericReport-toContentXML]ImageType->Floating");
                                        sb.append("<f type=\"").append(getFloatingImageType()).append("\">" + LF);
                                        sb.append("<fig height=\"" + tmpImageInfo.getHeight() + "\" width=\"" + tmpImageInfo.getWidth()
                                                + "\" src=\"" + imagePath + "\" >" + LF);
                                        sb.append("<caption>").append(escapeXml(tmpImageInfo.getCaption())).append("</caption>" + LF);
                                        sb.append("<credit></credit>" + LF);
                                        sb.append("</fig>" + LF);
                                        sb.append("</f>" + LF);
                                        break;
                                    case 2:
                                        log.info("[GenericReport-toContentXML]ImageType->Inline");
                                        sb.append("<t type=\"inlinefig\" height=\"" + tmpImageInfo.getHeight() + "\" width=\""
                                                + tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" >" + LF);
                                        sb.append("<caption>").append(escapeXml(tmpImageInfo.getCaption())).append("</caption>" + LF);
                                        sb.append("<credit></credit>" + LF);
                                        sb.append("</t>" + LF);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }

                    }

                }

                // Character count, resource id and URL are written as meta elements at the end of
                // each article, after all its content.
                sb.append("<meta type=\"charcount\">" + eachArticleChar + "</meta>" + LF); // add the closing of char count
                sb.append("<meta type=\"articleId\">" + article.getResourceId() + "</meta>" + LF);
                sb.append("<meta type=\"url\">" + escapeXml(article.getUrl()) + "</meta>" + LF);

                sb.append("</article>" + LF);
                // Adds to the instance field, not a local total, so repeated conversions keep
                // accumulating.
                setTotalCharCount(getTotalCharCount() + eachArticleChar);
            }
        }

        // Written after all articles, so the total covers every article on this call plus whatever
        // the field held before.
        sb.append("<special type=\"totalCharCount\">" + getTotalCharCount() + "</special>" + LF);

        // pageRanges must already be set, because calcPdmPageRanges splits it; the recalculated
        // range replaces the field and is then written out.
        setPageRanges(calcPdmPageRanges(getTotalCharCount(), getPageRanges()));

        sb.append("<special type=\"pageRanges\">" + getPageRanges() + "</special>" + LF);

        sb.append("</root>" + LF);
        return sb.toString();
    }

    /**
     * Spanish-language layout: exactly three main stories, then a front-page briefs bar and a
     * last-page briefs bar, each a textstream special. Stories move through a small state machine,
     * MAIN to FP to LP to END, and articles left over at END are ignored. The result is parsed
     * again by sidebarImageBelowTheStory, which returns an empty string if that parse fails.
     */
    private String toTDRHPDMTemplates_SP() {
        // Overwrites the collection field on the instance as a side effect, so later generic
        // conversions also see "Business".
        setCollectionName("Business");

        // TDRHPDMTemplates_SP char limitation
        long eachMainStoryMinCharCount = 2500;
        // Base per-story limits for main stories; stories two and three get 500 less at both ends
        // (2000 to 3000), as set in the switch below.
        long eachMainStoryMaxCharCount = 3500;

        long totalMainStoryMinCharCount = 5000;
        long totalMainStoryMaxCharCount = 9500;
        // Minimum and maximum are both 3, so the main section always takes exactly three articles
        // before moving to the briefs bars, whatever their lengths.
        int minTotalMainStoryCount = 3;
        int maxTotalMainStoryCount = 3;
        int totalMainStoryCount = 0;
        long totalMainStoryCharCount = 0;
        long eachMainStoryCharCount = 0;

        // Default FP limits, used for the second and later FP stories; the first FP story is
        // overridden to 500 to 700 in the switch.
        long eachSmallStoryMinCharCountFP = 875;
        long eachSmallStoryMaxCharCountFP = 1125;

        // Only the minimum total is used: the FP bar closes once its stories reach 1475 characters
        // and at least two stories, unless the rule-engine shortcut closes it first.
        long totalSmallStoryMinCharCountFP = 1475;
        long totalSmallStoryMaxCharCountFP = 1925;
        int minTotalSmallStoryCountFP = 2;
        int maxTotalSmallStoryCountFP = 2;

        // Default LP limits apply only to the first LP story; later ones are overridden to 1000 to
        // 1200 in the switch.
        long eachSmallStoryMinCharCountLP = 750;
        long eachSmallStoryMaxCharCountLP = 900;

        // The LP bar closes, and the whole article loop ends, once its stories total at least 1750
        // characters with at least two stories.
        long totalSmallStoryMinCharCountLP = 1750;
        long totalSmallStoryMaxCharCountLP = 2100;
        int minTotalSmallStoryCountLP = 2;
        int maxTotalSmallStoryCountLP = 2;

        int totalSmallStoryCountSideBarFP = 0;
        int totalSmallStoryCountSideBarLP = 0;

        long totalSmallStoryCharCount = 0;
        long eachSmallStoryCharCount = 0;

        // State codes for the story loop; storyType only moves forward, from MAIN to FP to LP to
        // END.
        final int STORY_TYPE_MAIN = 0;
        final int STORY_TYPE_SMALL_FPBRIEFSBAR = 1;
        final int STORY_TYPE_SMALL_LPBRIEFSBAR = 2;
        int STORY_TYPE_END = 3;
        int storyType = STORY_TYPE_MAIN;// main story

        // Prefix for every t element type in the current section: empty for main stories, and
        // "FPBriefsBar_" or "LPBriefsBar_" for brief stories, giving types such as
        // "FPBriefsBar_para".
        String tagPrefix = "";
        String TAGPREFIX_MAIN = "";
        String TAGPREFIX_SMALL_FPBRIEFSBAR = "FPBriefsBar_";
        // Appended to brief-story title types from the second story of a bar onward, giving for
        // example "FPBriefsBar_title_decorated".
        String TAGSUFFIX_DECORATED = "_decorated";
        String TAGPREFIX_SMALL_LPBRIEFSBAR = "LPBriefsBar_";

        long eachArticleChar = 0;
        long totalArticleNumber = 0;
        String tmpEachParaStr = "";
        ImageInfo tmpImageInfo = null;
        int overflowCharNum = 0;

        StringBuilder sb = new StringBuilder();
        StringBuilder eachLineSb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + LF);
        sb.append("<root library=\"" + getTemplateName() + "\" collection=\"" + getCollectionName() + "\">" + LF);

        // Header specials come first, in the same order as appendSpecialElements writes them.
        sb.append("<special type=\"taskInfoId\">" + getTaskInfoId() + "</special>" + LF);
        sb.append("<special type=\"resourceId\">" + getResourceIdOfTaskInfo() + "</special>" + LF);
        sb.append("<special type=\"subResourceId\">" + getSubResourceIdOfTaskInfo() + "</special>" + LF);

        // for copy right
        sb.append("<special type=\"textstream\" name=\"Copyright\">").append(LF);
        sb.append(
                "<t type=\"Copyright_para\">Creado y producido por PrintCo. Todos los derechos reservados. Este material no puede ser publicado, transmitido, rescrito o redistribuido.</t>")
                .append(LF);
        sb.append("</special>").append(LF);

        boolean isNeedLPInfoText = false;
        boolean isNeedFPDateText = false;
        boolean isNeedLPDateText = false;
        // The extra map supplies template decorations. The loop below emits image, rectangle and
        // text specials and relies on the fixed date specials written after the loop.
        if (getGenerateOptions() != null && getGenerateOptions().getExtraMap() != null) {

            Map<String, Special> extraMap = getGenerateOptions().getExtraMap();
            Iterator<String> extraKey = extraMap.keySet().iterator();
            String mappingKey = null;
            String rawKey = null;
            Special mappingValue = null;
            int templateImageIndex = 0;
            String templateImagePath = "";
            // Iteration follows the map's own key order, so the special elements appear in
            // whatever order GenerateOptions' map yields.
            while (extraKey.hasNext()) {
                mappingKey = extraKey.next();
                // rawKey is computed here but nothing below reads it.
                rawKey = findRawKey(mappingKey);
                // Each value must be a MorphDynaBean (or null, which becomes null); a value of
                // another class throws ClassCastException during conversion.
                mappingValue = convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
                if (!StringHelper.isEmpty(mappingKey)) {
                    // getType() is called without a null check, so every entry needs a type; a fig
                    // needs a non-empty src to be considered at all.
                    if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getSrc())) {
                        boolean isDownloaded = false;
                        // A SectionColor fig with a non-http src names a slice in the local slices
                        // directory instead of something to download.
                        if (mappingValue.getName().equalsIgnoreCase("SectionColor")
                                && !mappingValue.getSrc().trim().toLowerCase().startsWith("http")) {
                            // For example, src "blue" becomes "<slices dir>blue.jpg". The src is
                            // changed on the converted Special, not in the map.
                            mappingValue.setSrc(SECTION_COLOR_SLICES_DIR + mappingValue.getSrc() + ".jpg");
                            templateImagePath = mappingValue.getSrc();
                            // The flag does not mean a download happened here: it is true only if
                            // the resolved path stays within the slices directory, so a src
                            // containing "../" that resolves elsewhere is not emitted.
                            isDownloaded = isInsideDir(SECTION_COLOR_SLICES_DIR, templateImagePath);
                        } else {
                            // Downloaded files get a per-call index plus milliseconds, followed by
                            // the file name taken from the URL, inside imageDir.
                            templateImagePath = FileHelper.combinePath(imageDir, templateImageIndex++ + "-"
                                    + System.currentTimeMillis() + FilePathUtil.getFileNameFromURL(mappingValue.getSrc()));
                            try {
                                // Only http and https addresses are fetched; anything else is
                                // logged and left with isDownloaded false, so no special is
                                // written for it.
                                if (!isHttpUrl(mappingValue.getSrc())) {
                                    log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                                } else if (ConfigProperties.enableProxy) {
                                    // Goes through the configured proxy host and port when
                                    // proxying is enabled in ConfigProperties.
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath,
                                            ConfigProperties.proxyHost, ConfigProperties.proxyPort);
                                } else {
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath);
                                }
                            } catch (Exception e) {
                                // Any exception from the download is logged and swallowed; the fig
                                // is then simply left out.
                                log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                            }
                        }
                        // A fig special is emitted only for an accepted slice path or a successful
                        // download, with src pointing at the local file.
                        if (isDownloaded) {
                            sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"")
                                    .append(mappingValue.getName()).append("\" src=\"").append(templateImagePath).append("\" />" + LF);

                        }

                    } else if (mappingValue.getType().equalsIgnoreCase("rect") && !StringHelper.isEmpty(mappingValue.getFcolor())) {
                        // The fcolor value is wrapped in square brackets, so "0 0 255" is written
                        // as fcolor="[0 0 255]".
                        sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
                                .append("\" fcolor=\"[").append(mappingValue.getFcolor()).append("]\" />" + LF);
                    } else if (!mappingValue.getType().equalsIgnoreCase("LPDateText") && !mappingValue.getType().equalsIgnoreCase("FPDateText")) {
                        // Entries typed FPDateText or LPDateText are skipped here, because fixed
                        // date specials built from GenerateOptions' date are written right after
                        // the loop and would otherwise appear twice.
                        sb.append("<special ");
                        // A blank type leaves out the type attribute; the name is always written
                        // and the content is escaped.
                        if (!StringHelper.isEmpty(mappingValue.getType()))
                            sb.append(" type=\"").append(mappingValue.getType()).append("\" ");
                        sb.append(" name=\"").append(mappingValue.getName()).append("\">")
                                .append(escapeXml(mappingValue.getContent())).append("</special>" + LF);
                    }
                }
            }
        }
        // Both date texts come from the same GenerateOptions date and are empty when options are
        // null.
        sb.append("<special type=\"FPDateText\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                + "</special>" + LF);
        sb.append("<special type=\"LPDateText\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                + "</special>" + LF);

        // article
        if (articles != null && articles.size() > 0) {
            int imageIndex = 0;
            StringBuilder byLineStr = null;
            String tType = "";

            // Articles are used in list order: the first three become main stories, then the
            // briefs bars take what follows.
            for (PDFArticle article : articles) {
                // Once the LP bar closes, the remaining articles are not written at all and add
                // nothing to totalCharCount.
                if (storyType == STORY_TYPE_END) {
                    break;
                }

                // Per-article limits are reset, then filled by the switch according to the current
                // section and the story's position within it.
                eachArticleChar = 0;
                long minTotalArticleCount = 0;
                long maxTotalArticleCount = 0;
                long maxArticleCharCount = 0;
                long minArticleCharCount = 0;

                switch (storyType) {
                    case STORY_TYPE_MAIN:
                        minTotalArticleCount = minTotalMainStoryCount;
                        maxTotalArticleCount = maxTotalMainStoryCount;
                        maxArticleCharCount = eachMainStoryMaxCharCount;
                        minArticleCharCount = eachMainStoryMinCharCount;
                        tagPrefix = TAGPREFIX_MAIN;
                        // The counter is raised before the limits are chosen, so the first main
                        // story has number 1 and keeps the base limits.
                        totalMainStoryCount++;
                        totalArticleNumber = totalMainStoryCount;

                        // Main stories two and three are trimmed to 2000 to 3000 characters
                        // instead of 2500 to 3500.
                        if (totalMainStoryCount > 1) {
                            minArticleCharCount -= 500;
                            maxArticleCharCount -= 500;
                        }
                        sb.append("<article>" + LF);

                        break;
                    case STORY_TYPE_SMALL_FPBRIEFSBAR:
                        minTotalArticleCount = minTotalSmallStoryCountFP;
                        maxTotalArticleCount = maxTotalSmallStoryCountFP;
                        maxArticleCharCount = eachSmallStoryMaxCharCountFP;
                        minArticleCharCount = eachSmallStoryMinCharCountFP;

                        totalSmallStoryCountSideBarFP++;
                        // The first FP story gets a tighter 500 to 700 window; the second and
                        // later FP stories use 875 to 1125.
                        if (totalSmallStoryCountSideBarFP == 1) {
                            minArticleCharCount = 500;
                            maxArticleCharCount = 700;
                        }

                        totalArticleNumber = totalSmallStoryCountSideBarFP;
                        tagPrefix = TAGPREFIX_SMALL_FPBRIEFSBAR;

                        // The first story of a bar opens its textstream special; that element is
                        // closed only when the bar ends, or after the loop if the articles run out
                        // first.
                        if (totalSmallStoryCountSideBarFP == 1) {
                            sb.append("<special type=\"textstream\" name=\"FPBriefsBar\">" + LF);
                        } else {
                            // Later stories are separated by spacer elements, which
                            // sidebarImageBelowTheStory later uses and then removes.
                            sb.append("<t type=\"FPBriefsBar_space\"/>" + LF);
                        }

                        break;
                    case STORY_TYPE_SMALL_LPBRIEFSBAR:
                        minTotalArticleCount = minTotalSmallStoryCountLP;
                        maxTotalArticleCount = maxTotalSmallStoryCountLP;
                        maxArticleCharCount = eachSmallStoryMaxCharCountLP;
                        minArticleCharCount = eachSmallStoryMinCharCountLP;

                        totalSmallStoryCountSideBarLP++;
                        // Here the override works the other way round: LP stories after the first
                        // use 1000 to 1200, while the first keeps 750 to 900.
                        if (totalSmallStoryCountSideBarLP != 1) {
                            minArticleCharCount = 1000;
                            maxArticleCharCount = 1200;
                        }
                        totalArticleNumber = totalSmallStoryCountSideBarLP;
                        tagPrefix = TAGPREFIX_SMALL_LPBRIEFSBAR;

                        if (totalSmallStoryCountSideBarLP == 1) {
                            sb.append("<special type=\"textstream\" name=\"LPBriefsBar\">" + LF);
                        } else {
                            sb.append("<t type=\"LPBriefsBar_space\"/>" + LF);
                        }

                        break;
                }

                // Main stories use "title"; the first brief in a bar uses "<prefix>title" and
                // later briefs add the decorated suffix.
                String articleType = tagPrefix + "title";
                if (storyType != STORY_TYPE_MAIN
                        && ((storyType == STORY_TYPE_SMALL_FPBRIEFSBAR && totalSmallStoryCountSideBarFP > 1)
                                || (storyType == STORY_TYPE_SMALL_LPBRIEFSBAR && totalSmallStoryCountSideBarLP > 1))) {
                    articleType += TAGSUFFIX_DECORATED;
                }

                // A blank title becomes "N/A"; on this path brief titles keep their original case.
                sb.append("<t type=\"" + articleType + "\">"
                        + escapeXml((StringHelper.isEmpty(article.getTitle()) ? "N/A" : article.getTitle())) + "</t>" + LF);

                // Every story gets the fixed AP_ARTICLE_URL here, not its own URL.
                sb.append("<t type=\"hiddenArtAddr\">" + escapeXml(AP_ARTICLE_URL) + "</t>" + LF);

                // Only main stories get a byline, and only when an author is present.
                if (storyType == STORY_TYPE_MAIN) {
                    byLineStr = new StringBuilder();

                    if (article.getPageSemanticsInfo() != null && !StringHelper.isEmpty(article.getPageSemanticsInfo().getAuthor())) {
                        // Adds the Spanish "Por " prefix unless the author already starts with "by
                        // " or "por " in any case, so "Ana Ruiz" becomes "Por Ana Ruiz". This
                        // changes the article's PageSemanticsInfo itself, so the prefix stays for
                        // later conversions.
                        if (!article.getPageSemanticsInfo().getAuthor().toLowerCase().startsWith("by ")
                                && !article.getPageSemanticsInfo().getAuthor().toLowerCase().startsWith("por ")) {
                            article.getPageSemanticsInfo().setAuthor("Por " + article.getPageSemanticsInfo().getAuthor());
                        }
                        sb.append("<t type=\"byline\">" + escapeXml(article.getPageSemanticsInfo().getAuthor()) + "</t>" + LF);
                    }
                }

                // Both flags last for the whole article: after an image is taken or the character
                // target is met, later images or paragraphs of the article are skipped.
                boolean isImageEnough = false;
                boolean isArticleCharCountEnough = false;

                if (article.getContents() != null && article.getContents().size() > 0) {

                    for (int i = 0; i < article.getContents().size(); i++) {
                        switch (article.getContents().get(i).getContentType()) {
                            case 1:
                            case 4:
                                if (!isArticleCharCountEnough) {
                                    tType = tagPrefix + "para";
                                    if (article.getContents().get(i).getContentType() == 1) {
                                        tType = tagPrefix + "para";
                                    } else {
                                        tType = tagPrefix + "subtitle";
                                    }

                                    // filter the text
                                    tmpEachParaStr = (String) article.getContents().get(i).getContent();

                                    // As on the generic path, the raw length is counted before the
                                    // filter result is checked, so a paragraph filtered out as a
                                    // "by " line still counts toward the limit.
                                    eachLineSb = filterText(tmpEachParaStr, tType);
                                    eachArticleChar += tmpEachParaStr.length();
                                    if (eachLineSb.length() > 0) {
                                        // Trimming applies only to stories that are not the last
                                        // allowed in their section (number below
                                        // maxTotalArticleCount); the last story uses the looser
                                        // rule further down.
                                        if (eachArticleChar > maxArticleCharCount && totalArticleNumber < maxTotalArticleCount) {
                                            // Worked case for main story 2 (2000 to 3000): prior
                                            // 2700 plus a 600-character paragraph gives 3300, an
                                            // overflow of 300, and the count returns to 2700.
                                            overflowCharNum = (int) (eachArticleChar - maxArticleCharCount);
                                            eachArticleChar -= tmpEachParaStr.length();

                                            // 2700 already meets the 2000 minimum, so the
                                            // paragraph is dropped and all later paragraphs of
                                            // this story are skipped.
                                            if (eachArticleChar >= minArticleCharCount) {
                                                isArticleCharCountEnough = true;
                                            }
                                            if (!isArticleCharCountEnough) {
                                                // Below the minimum, the paragraph is cut by the
                                                // overflow (never below 2 characters) and then back
                                                // to its last sentence end.
                                                tmpEachParaStr = tmpEachParaStr.substring(0,
                                                        tmpEachParaStr.length() - overflowCharNum < 2 ? 2
                                                                : tmpEachParaStr.length() - overflowCharNum);
                                                tmpEachParaStr = tmpEachParaStr.substring(0, lastIndexOfEachLine(tmpEachParaStr));
                                                // A remainder of 2 characters or fewer, which is
                                                // what the 2-character floor or a missing sentence
                                                // end leaves, is not written, and the story is
                                                // treated as finished.
                                                if (tmpEachParaStr.length() > 2) {
                                                    eachArticleChar += tmpEachParaStr.length();
                                                    sb.append(filterText(tmpEachParaStr, tType));
                                                    if (eachArticleChar >= minArticleCharCount) {
                                                        isArticleCharCountEnough = true;
                                                    }
                                                } else {
                                                    isArticleCharCountEnough = true;
                                                }
                                            }
                                        } else if (totalArticleNumber >= maxTotalArticleCount) {

                                            // For the last story of a section, paragraphs are
                                            // written whole until the count goes past the maximum
                                            // plus 600. For main story 3 (maximum 3000), the
                                            // paragraph that takes it past 3600 is still written,
                                            // and everything after it is skipped.
                                            sb.append(eachLineSb);

                                            if (eachArticleChar > maxArticleCharCount + 600) {
                                                isArticleCharCountEnough = true;
                                            }
                                        } else {
                                            // Within the limit, the filtered paragraph is appended
                                            // unchanged.
                                            sb.append(eachLineSb);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                // At most one image per story: once one is written, later image
                                // content in the same article is skipped.
                                if (isImageEnough) {
                                    break;
                                }
                                // Main stories accept only floating images (type 1); inline images
                                // in main stories are ignored and not written to disk.
                                if (storyType == STORY_TYPE_MAIN) {
                                    log.info("[GenericReport-toContentXML]add an ImageContent for main story");
                                    tmpImageInfo = (ImageInfo) article.getContents().get(i).getContent();
                                    log.info("[GenericReport-toContentXML]imageType->" + tmpImageInfo.getImageType());
                                    switch (tmpImageInfo.getImageType()) {
                                        case 1:
                                            log.info("[GenericReport-toContentXML]ImageType->Floating");
                                            String imagePath = null;
                                            // The file is written before any markup, and a write
                                            // failure breaks out without setting isImageEnough, so
                                            // a later image in the same article can still be used.
                                            try {
                                                imagePath =
                                                        FileHelper.combinePath(imageDir,
                                                                imageIndex++ + "-" + System.currentTimeMillis() + ".jpg");
                                                writeImage(tmpImageInfo.getData(), imagePath);
                                                if (log.isDebugEnabled()) {
                                                    log.debug(":::[toContentXML]image ->" + imagePath + " - done");
                                                }
                                            } catch (IOException e) {
                                                log.error(":::[toContentXML]msg->" + e.getMessage());
                                                break;
                                            }

                                            // Floating images are required for main stories 1 and
                                            // 2 and optional for story 3.
                                            String floatingImageType =
                                                    (totalMainStoryCount == 1 || totalMainStoryCount == 2) ? FLOATING_IMAGE_TYPE_REQUIRED
                                                            : FLOATING_IMAGE_TYPE_OPTIONAL;
                                            sb.append("<f type=\"").append(floatingImageType).append("\">" + LF);
                                            sb.append("<fig height=\"" + tmpImageInfo.getHeight() + "\" width=\""
                                                    + tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" >" + LF);
                                            log.info(":::: @@@ tmpImageInfo.getCaption() ->" + tmpImageInfo.getCaption());
                                            log.info(":::: @@@ tmpImageInfo.getCredit() ->" + tmpImageInfo.getCredit());

                                            String shortCaption = "";
                                            // The caption is cut after the first period at or
                                            // after index 30. A caption with periods at index 10
                                            // and 45 becomes its first 46 characters, and a
                                            // caption with no such period is kept whole.
                                            int index = -1;
                                            try {
                                                // A null caption makes indexOf throw; the exception
                                                // is logged, index stays -1, shortCaption becomes
                                                // null, and escapeXml then writes an empty caption.
                                                index = tmpImageInfo.getCaption().indexOf(".", 30);// find a first dot start from 30.
                                            } catch (Exception e) {
                                                log.error("@@@ short catpion error :" + e.getMessage());
                                            }
                                            if (index >= 0) {
                                                shortCaption = tmpImageInfo.getCaption().substring(0, index + 1);
                                            } else {
                                                shortCaption = tmpImageInfo.getCaption();
                                            }
                                            log.info(":::: @@@ shortCaption ->" + shortCaption);

                                            sb.append("<caption>").append(escapeXml(shortCaption)).append("</caption>" + LF);
                                            // A blank credit is replaced by the fixed agency
                                            // credit from skipAP.
                                            sb.append("<credit>").append(escapeXml(skipAP(tmpImageInfo.getCredit())))
                                                    .append("</credit>" + LF);

                                            sb.append("</fig>" + LF);
                                            sb.append("</f>" + LF);
                                            isImageEnough = true;
                                            break;
                                    }
                                } else if (storyType == STORY_TYPE_SMALL_FPBRIEFSBAR || storyType == STORY_TYPE_SMALL_LPBRIEFSBAR) {
                                    // The second story of each briefs bar never gets an image;
                                    // marking the image as taken also skips any further image
                                    // content in that article.
                                    if ((storyType == STORY_TYPE_SMALL_LPBRIEFSBAR && totalSmallStoryCountSideBarLP == 2)
                                            || (storyType == STORY_TYPE_SMALL_FPBRIEFSBAR && totalSmallStoryCountSideBarFP == 2)) {
                                        isImageEnough = true;
                                        break;
                                    }
                                    log.info("[GenericReport-toContentXML]add an ImageContent for sidebar story");
                                    tmpImageInfo = (ImageInfo) article.getContents().get(i).getContent();
                                    log.info("[GenericReport-toContentXML]imageType->" + tmpImageInfo.getImageType());
                                    // Brief stories accept both floating and inline images and
                                    // always write them as inlinefig elements;
                                    // sidebarImageBelowTheStory moves them afterwards.
                                    switch (tmpImageInfo.getImageType()) {
                                        case 1:
                                        case 2:
                                            log.info("[GenericReport-toContentXML]ImageType->Floating or Inline");
                                            String imagePath = null;
                                            try {
                                                imagePath =
                                                        FileHelper.combinePath(imageDir,
                                                                imageIndex++ + "-" + System.currentTimeMillis() + ".jpg");
                                                writeImage(tmpImageInfo.getData(), imagePath);
                                                if (log.isDebugEnabled()) {
                                                    log.debug(":::[toContentXML]image ->" + imagePath + " - done");
                                                }
                                            } catch (IOException e) {
                                                log.error(":::[toContentXML]msg->" + e.getMessage());
                                                break;
                                            }

                                            sb.append("<t type=\"inlinefig\" height=\"" + tmpImageInfo.getHeight() + "\" width=\""
                                                    + tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" >" + LF);

                                            String shortCaption = "";
                                            int index = -1;
                                            try {
                                                index = tmpImageInfo.getCaption().indexOf(".", 30);// find a first dot start from 30.
                                            } catch (Exception e) {
                                                log.error("@@@ short catpion error :" + e.getMessage());
                                            }
                                            if (index >= 0) {
                                                shortCaption = tmpImageInfo.getCaption().substring(0, index + 1);
                                            } else {
                                                shortCaption = tmpImageInfo.getCaption();
                                            }

                                            sb.append("<caption>").append(escapeXml(shortCaption)).append("</caption>" + LF);

                                            sb.append("<credit>").append(escapeXml(skipAP(tmpImageInfo.getCredit())))
                                                    .append("</credit>" + LF);
                                            sb.append("</t>" + LF);
                                            // After one sidebar image the story takes no more, the
                                            // same as a main story.
                                            isImageEnough = true;
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Meta elements close every story; for main stories they fall inside the article
                // element, and for briefs inside the bar's textstream.
                sb.append("<meta type=\"charcount\">" + eachArticleChar + "</meta>" + LF); // add the closing of char count
                sb.append("<meta type=\"articleId\">" + article.getResourceId() + "</meta>" + LF);
                sb.append("<meta type=\"url\">" + escapeXml(article.getUrl()) + "</meta>" + LF);

                // Section bookkeeping runs after each story: main stories close their article
                // element, and brief stories add to the bar's running total that decides when the
                // bar closes.
                switch (storyType) {
                    case STORY_TYPE_MAIN:
                        sb.append("</article>" + LF);
                        totalMainStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]MainStory:  totalMainStoryCharCount->" + totalMainStoryCharCount
                                + ", totalMainStoryMinCharCount->" + totalMainStoryMinCharCount);
                        log.info("[GenericReport-toContentXML]MainStory:  totalMainStoryCount->" + totalMainStoryCount
                                + ", minTotalMainStoryCount->" + minTotalMainStoryCount);
                        // With minimum and maximum both 3, the switch to the FP bar happens after
                        // exactly the third main story, whatever the character totals.
                        if (totalMainStoryCount >= maxTotalMainStoryCount) {
                            storyType = STORY_TYPE_SMALL_FPBRIEFSBAR;
                        }
                        break;
                    case STORY_TYPE_SMALL_FPBRIEFSBAR:
                        totalSmallStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]SmallStory-FP:  totalSmallStoryCharCount->" + totalSmallStoryCharCount
                                + ", totalSmallStoryMinCharCountFP->" + totalSmallStoryMinCharCountFP);
                        log.info("[GenericReport-toContentXML]SmallStory-FP:  totalSmallStoryCountSideBarFP->"
                                + totalSmallStoryCountSideBarFP + ", minTotalSmallStoryCountFP->" + minTotalSmallStoryCountFP);

                        // For rule-engine output the FP bar closes at two stories regardless of
                        // length. Otherwise two FP stories of 600 and 800 characters (1400 < 1475)
                        // keep the bar open, and a third, decorated story is added.
                        if (isGeneratedForRuleEngine() && totalSmallStoryCountSideBarFP >= minTotalSmallStoryCountFP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_SMALL_LPBRIEFSBAR;// LP
                            totalSmallStoryCharCount = 0;
                        } else if (totalSmallStoryCharCount >= totalSmallStoryMinCharCountFP
                                && totalSmallStoryCountSideBarFP >= minTotalSmallStoryCountFP) {
                            // Closing the bar resets the shared running total so the LP bar starts
                            // counting from zero.
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_SMALL_LPBRIEFSBAR;// LP
                            totalSmallStoryCharCount = 0;
                        }

                        break;
                    case STORY_TYPE_SMALL_LPBRIEFSBAR:
                        totalSmallStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]SmallStory-LP:  totalSmallStoryCharCount->" + totalSmallStoryCharCount
                                + ", totalSmallStoryMinCharCountLP->" + totalSmallStoryMinCharCountLP);
                        log.info("[GenericReport-toContentXML]SmallStory-LP:  totalSmallStoryCountSideBarLP->"
                                + totalSmallStoryCountSideBarLP + ", minTotalSmallStoryCountLP->" + minTotalSmallStoryCountLP);

                        // Same two closing rules for the LP bar, but the transition goes to END,
                        // which stops the article loop at the next iteration.
                        if (isGeneratedForRuleEngine() && totalSmallStoryCountSideBarLP >= minTotalSmallStoryCountLP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_END;// end
                            totalSmallStoryCharCount = 0;
                        } else if (totalSmallStoryCharCount >= totalSmallStoryMinCharCountLP
                                && totalSmallStoryCountSideBarLP >= minTotalSmallStoryCountLP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_END;// end
                            totalSmallStoryCharCount = 0;
                        }

                        break;
                }
                setTotalCharCount(getTotalCharCount() + eachArticleChar);
            }
        }

        // If the articles ran out while a bar was open, its textstream special is closed here so
        // the document stays well-formed; ending in MAIN or END needs nothing.
        if ((storyType == STORY_TYPE_SMALL_FPBRIEFSBAR && totalSmallStoryCountSideBarFP > 0)
                || (storyType == STORY_TYPE_SMALL_LPBRIEFSBAR && totalSmallStoryCountSideBarLP > 0)) {
            sb.append("</special>" + LF);
        }

        // As on every path, the total includes whatever totalCharCount held before this call.
        sb.append("<special type=\"totalCharCount\">" + getTotalCharCount() + "</special>" + LF);

        // Unlike the generic path, the page range is written exactly as set on the instance,
        // without recalculation.
        sb.append("<special type=\"pageRanges\">" + getPageRanges() + "</special>" + LF);

        sb.append("</root>" + LF);
        // The document is parsed and written again so that sidebar images can be moved; any XML
        // that fails to parse makes this return an empty string.
        String xmlStr = sidebarImageBelowTheStory(sb.toString());

        return xmlStr;
    }

    /**
     * Parses the content XML with JDOM, rearranges inline figures in both briefs bars through
     * PdmContentXmlUtil, deletes the spacer elements and serialises the result. Parse or I/O
     * failures print a stack trace and return an empty string instead of throwing.
     */
    public static String sidebarImageBelowTheStory(String xmlStr) {
        try {
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(new InputSource(new StringReader(xmlStr)));
            Element root = doc.getRootElement();
            // Each call gets an XPath selecting inline figures inside one named bar's textstream,
            // plus the type name of that bar's spacer elements.
            PdmContentXmlUtil.moveInlineFig(root, "//special[@name='FPBriefsBar']/t[@type='inlinefig']", "FPBriefsBar_space");// 在list 前拽一个空格
            PdmContentXmlUtil.moveInlineFig(root, "//special[@name='LPBriefsBar']/t[@type='inlinefig']", "LPBriefsBar_space");// 在list 前拽一个空格
            // The spacers are deleted only after both moves, because the moves are given the
            // spacer type names.
            PdmContentXmlUtil.removeElements(root, "//special[@name='FPBriefsBar']/t[@type='FPBriefsBar_space']");
            PdmContentXmlUtil.removeElements(root, "//special[@name='LPBriefsBar']/t[@type='LPBriefsBar_space']");

            return doc2XmlStr(doc);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs the JDOM document through an identity Transformer into a JDOMResult, then prints that
     * with XMLOutputter's default format. Any failure is only printed, and whatever reached the
     * writer so far, possibly nothing, is returned.
     */
    public static String doc2XmlStr(Document document) {
        StringWriter stringWriter = new StringWriter();
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            JDOMResult out = new JDOMResult();
            transformer.transform(new JDOMSource(document), out);
            XMLOutputter xmlOutputter = new XMLOutputter();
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
     * A null or empty credit becomes the fixed agency credit string; any other credit is returned
     * unchanged.
     */
    private static String skipAP(String credit) {
        if (StringHelper.isEmpty(credit)) {
            return "Newswire Agency";
        }
        return credit;
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved first; an
     * IOException from that resolution counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator is appended so that a sibling with the same prefix does not match:
            // with base "/a/Slices", "/a/Slices/x.jpg" is inside but "/a/SlicesX/x.jpg" is not,
            // and the base itself is not inside either.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isHttpUrl(String src) {
        try {
            String protocol = new URL(src.trim()).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * English TDR layout, built like the Spanish HPDM one but with its own limits: three to four
     * or more main stories chosen by length, an FP bar of two or more briefs and an LP bar of
     * three or more. It has no rule-engine shortcut and no image per-story cap, and the string is
     * returned without the sidebar reparse.
     */
    public String toTDRContentXML() {
        setCollectionName("Business");

        // TDRTemplates
        long eachMainStoryMinCharCount = 2000;
        // Base main-story limits; story 2 is narrowed to 1600 to 1800 in the switch, while stories
        // 1 and 3 keep 2000 to 3000.
        long eachMainStoryMaxCharCount = 3000;

        // The main section ends only after at least three stories and at least 8000 main-story
        // characters. Stories of 3000, 1800 and 3000 total 7800, so a fourth main story is taken.
        long totalMainStoryMinCharCount = 8000;
        long totalMainStoryMaxCharCount = 9000;
        int minTotalMainStoryCount = 3;
        // With a maximum of 4, stories 1 to 3 are trimmed, story 4 uses the maximum-plus-600 rule,
        // and any fifth or later main story matches neither branch and is written without a length
        // cap.
        int maxTotalMainStoryCount = 4;
        int totalMainStoryCount = 0;
        long totalMainStoryCharCount = 0;
        long eachMainStoryCharCount = 0;

        // Each FP brief gets 850 to 930 characters, and the bar closes after two stories once
        // their total reaches 1900. The second story, being the last allowed, may run past its
        // maximum, so for example 900 plus 1000 closes the bar.
        long eachSmallStoryMinCharCountFP = 850;
        long eachSmallStoryMaxCharCountFP = 930;

        long totalSmallStoryMinCharCountFP = 1900;
        long totalSmallStoryMaxCharCountFP = 4000;
        int minTotalSmallStoryCountFP = 2;
        int maxTotalSmallStoryCountFP = 2;

        // Each LP brief gets 720 to 800 characters; the first two are trimmed, the third uses the
        // maximum-plus-600 rule, and the bar ends after at least three stories totalling 2500
        // characters.
        long eachSmallStoryMinCharCountLP = 720;
        long eachSmallStoryMaxCharCountLP = 800;

        long totalSmallStoryMinCharCountLP = 2500;
        long totalSmallStoryMaxCharCountLP = 4000;
        int minTotalSmallStoryCountLP = 3;
        int maxTotalSmallStoryCountLP = 3;

        int totalSmallStoryCountSideBarFP = 0;
        int totalSmallStoryCountSideBarLP = 0;

        long totalSmallStoryCharCount = 0;
        long eachSmallStoryCharCount = 0;

        final int STORY_TYPE_MAIN = 0;
        final int STORY_TYPE_SMALL_FPBRIEFSBAR = 1;
        final int STORY_TYPE_SMALL_LPBRIEFSBAR = 2;
        int STORY_TYPE_END = 3;
        int storyType = STORY_TYPE_MAIN;// main story

        String tagPrefix = "";
        String TAGPREFIX_MAIN = "";
        String TAGPREFIX_SMALL_FPBRIEFSBAR = "FPBriefsBar_";
        String TAGPREFIX_SMALL_LPBRIEFSBAR = "LPBriefsBar_";

        long eachArticleChar = 0;
        long totalArticleNumber = 0;
        String tmpEachParaStr = "";
        ImageInfo tmpImageInfo = null;
        int overflowCharNum = 0;

        StringBuilder sb = new StringBuilder();
        StringBuilder eachLineSb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + LF);
        sb.append("<root library=\"" + getTemplateName() + "\" collection=\"" + getCollectionName() + "\">" + LF);

        // Same header specials, in the same order, as appendSpecialElements.
        sb.append("<special type=\"taskInfoId\">" + getTaskInfoId() + "</special>" + LF);
        sb.append("<special type=\"resourceId\">" + getResourceIdOfTaskInfo() + "</special>" + LF);
        sb.append("<special type=\"subResourceId\">" + getSubResourceIdOfTaskInfo() + "</special>" + LF);

        boolean isNeedLPInfoText = false;
        boolean isNeedFPDateText = false;
        boolean isNeedLPDateText = false;
        // Same extra-map handling as the Spanish layout: slice or downloaded figs, bracketed rect
        // colours, and text specials except the two date types written below.
        if (getGenerateOptions() != null && getGenerateOptions().getExtraMap() != null) {

            Map<String, Special> extraMap = getGenerateOptions().getExtraMap();
            Iterator<String> extraKey = extraMap.keySet().iterator();
            String mappingKey = null;
            String rawKey = null;
            Special mappingValue = null;
            int templateImageIndex = 0;
            String templateImagePath = "";
            while (extraKey.hasNext()) {
                mappingKey = extraKey.next();
                rawKey = findRawKey(mappingKey);
                mappingValue = convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
                if (!StringHelper.isEmpty(mappingKey)) {
                    if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getSrc())) {
                        boolean isDownloaded = false;
                        if (mappingValue.getName().equalsIgnoreCase("SectionColor")
                                && !mappingValue.getSrc().trim().toLowerCase().startsWith("http")) {
                            mappingValue.setSrc(SECTION_COLOR_SLICES_DIR + mappingValue.getSrc() + ".jpg");
                            templateImagePath = mappingValue.getSrc();
                            isDownloaded = isInsideDir(SECTION_COLOR_SLICES_DIR, templateImagePath);
                        } else {
                            templateImagePath = FileHelper.combinePath(imageDir, templateImageIndex++ + "-"
                                    + System.currentTimeMillis() + FilePathUtil.getFileNameFromURL(mappingValue.getSrc()));
                            try {
                                if (!isHttpUrl(mappingValue.getSrc())) {
                                    log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                                } else if (ConfigProperties.enableProxy) {
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath,
                                            ConfigProperties.proxyHost, ConfigProperties.proxyPort);
                                } else {
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath);
                                }
                            } catch (Exception e) {
                                log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                            }
                        }
                        if (isDownloaded) {
                            sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"")
                                    .append(mappingValue.getName()).append("\" src=\"").append(templateImagePath).append("\" />" + LF);

                        }

                    } else if (mappingValue.getType().equalsIgnoreCase("rect") && !StringHelper.isEmpty(mappingValue.getFcolor())) {
                        sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
                                .append("\" fcolor=\"[").append(mappingValue.getFcolor()).append("]\" />" + LF);
                    } else if (!mappingValue.getType().equalsIgnoreCase("LPDateText") && !mappingValue.getType().equalsIgnoreCase("FPDateText")) {
                        sb.append("<special ");
                        if (!StringHelper.isEmpty(mappingValue.getType()))
                            sb.append(" type=\"").append(mappingValue.getType()).append("\" ");
                        sb.append(" name=\"").append(mappingValue.getName()).append("\">")
                                .append(escapeXml(mappingValue.getContent())).append("</special>" + LF);
                    }
                }
            }
        }

        sb.append("<special type=\"CopyrightText\">").append(COPYRIGHT).append("</special>" + LF);
        // Unlike the HPDM layouts, these date specials also carry a name attribute equal to their
        // type.
        sb.append("<special type=\"FPDateText\" name=\"FPDateText\">"
                + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "") + "</special>" + LF);
        sb.append("<special type=\"LPDateText\"  name=\"LPDateText\">"
                + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "") + "</special>" + LF);

        // article
        if (articles != null && articles.size() > 0) {
            int imageIndex = 0;
            StringBuilder byLineStr = null;
            String tType = "";

            // Articles are used in list order through MAIN, FP and LP, and the loop stops at END.
            for (PDFArticle article : articles) {
                if (storyType == STORY_TYPE_END) {
                    break;
                }

                eachArticleChar = 0;
                long minTotalArticleCount = 0;
                long maxTotalArticleCount = 0;
                long maxArticleCharCount = 0;
                long minArticleCharCount = 0;

                switch (storyType) {
                    case STORY_TYPE_MAIN:
                        minTotalArticleCount = minTotalMainStoryCount;
                        maxTotalArticleCount = maxTotalMainStoryCount;
                        maxArticleCharCount = eachMainStoryMaxCharCount;
                        minArticleCharCount = eachMainStoryMinCharCount;
                        tagPrefix = TAGPREFIX_MAIN;

                        totalMainStoryCount++;
                        totalArticleNumber = totalMainStoryCount;

                        // Only the second main story is narrowed, to a 1600 minimum and an 1800
                        // maximum; the third returns to the 2000 to 3000 base.
                        if (totalMainStoryCount == 2) {
                            minArticleCharCount -= 400;
                            maxArticleCharCount -= 1200;// Main 2 ---> 1800, Main 3 ---> 3000
                        }
                        sb.append("<article>" + LF);

                        break;
                    case STORY_TYPE_SMALL_FPBRIEFSBAR:
                        minTotalArticleCount = minTotalSmallStoryCountFP;
                        maxTotalArticleCount = maxTotalSmallStoryCountFP;
                        maxArticleCharCount = eachSmallStoryMaxCharCountFP;
                        minArticleCharCount = eachSmallStoryMinCharCountFP;

                        totalSmallStoryCountSideBarFP++;
                        totalArticleNumber = totalSmallStoryCountSideBarFP;
                        tagPrefix = TAGPREFIX_SMALL_FPBRIEFSBAR;

                        // The first brief opens the bar's textstream and later briefs are preceded
                        // by a spacer, as in the Spanish layout; since no reparse follows, the
                        // spacers stay in the output.
                        if (totalSmallStoryCountSideBarFP == 1) {
                            sb.append("<special type=\"textstream\" name=\"FPBriefsBar\">" + LF);
                        } else {
                            sb.append("<t type=\"FPBriefsBar_space\"/>" + LF);
                        }

                        break;
                    case STORY_TYPE_SMALL_LPBRIEFSBAR:
                        minTotalArticleCount = minTotalSmallStoryCountLP;
                        maxTotalArticleCount = maxTotalSmallStoryCountLP;
                        maxArticleCharCount = eachSmallStoryMaxCharCountLP;
                        minArticleCharCount = eachSmallStoryMinCharCountLP;
                        totalSmallStoryCountSideBarLP++;
                        totalArticleNumber = totalSmallStoryCountSideBarLP;
                        tagPrefix = TAGPREFIX_SMALL_LPBRIEFSBAR;

                        if (totalSmallStoryCountSideBarLP == 1) {
                            sb.append("<special type=\"textstream\" name=\"LPBriefsBar\">" + LF);
                        } else {
                            sb.append("<t type=\"LPBriefsBar_space\"/>" + LF);
                        }

                        break;
                }

                // Brief titles are upper-cased (for example "Rates rise" becomes "RATES RISE"),
                // while main titles keep their case; there is no decorated suffix in this layout.
                sb.append("<t type=\"" + tagPrefix + "title\">"
                        + escapeXml((StringHelper.isEmpty(article.getTitle()) ? "N/A"
                                : (storyType == STORY_TYPE_MAIN ? article.getTitle() : article.getTitle().toUpperCase()))) + "</t>"
                        + LF);

                // As in the other TDR layouts, the fixed AP_ARTICLE_URL stands in for each
                // article's address.
                sb.append("<t type=\"hiddenArtAddr\">" + escapeXml(AP_ARTICLE_URL) + "</t>" + LF);

                if (storyType == STORY_TYPE_MAIN) {
                    byLineStr = new StringBuilder();

                    if (article.getPageSemanticsInfo() != null && !StringHelper.isEmpty(article.getPageSemanticsInfo().getAuthor())) {
                        if (!article.getPageSemanticsInfo().getAuthor().toLowerCase().startsWith("by ")
                                && !article.getPageSemanticsInfo().getAuthor().toLowerCase().startsWith("por ")) {
                            // Adds "By " unless the author already starts with "by " or "por ";
                            // the article's PageSemanticsInfo is changed in place, so the prefix
                            // persists.
                            article.getPageSemanticsInfo().setAuthor("By " + article.getPageSemanticsInfo().getAuthor());
                        }
                        sb.append("<t type=\"byline\">" + escapeXml(article.getPageSemanticsInfo().getAuthor()) + "</t>" + LF);
                    }
                }

                // Once set, the flag skips all later paragraphs of this article.
                boolean isArticleCharCountEnough = false;
                if (article.getContents() != null && article.getContents().size() > 0) {

                    for (int i = 0; i < article.getContents().size(); i++) {
                        switch (article.getContents().get(i).getContentType()) {
                            case 1:
                            case 4:
                                if (!isArticleCharCountEnough) {
                                    tType = tagPrefix + "para";
                                    if (article.getContents().get(i).getContentType() == 1) {
                                        tType = tagPrefix + "para";
                                    } else {
                                        tType = tagPrefix + "subtitle";
                                    }

                                    // filter the text
                                    tmpEachParaStr = (String) article.getContents().get(i).getContent();

                                    eachLineSb = filterText(tmpEachParaStr, tType);
                                    eachArticleChar += tmpEachParaStr.length();
                                    if (eachLineSb.length() > 0) {
                                        // Trimming applies only to stories numbered below the
                                        // section maximum; the worked numbers are the same as in
                                        // the Spanish layout.
                                        if (eachArticleChar > maxArticleCharCount && totalArticleNumber < maxTotalArticleCount) {
                                            overflowCharNum = (int) (eachArticleChar - maxArticleCharCount);
                                            eachArticleChar -= tmpEachParaStr.length();

                                            if (eachArticleChar >= minArticleCharCount) {
                                                isArticleCharCountEnough = true;
                                            }
                                            if (!isArticleCharCountEnough) {
                                                tmpEachParaStr = tmpEachParaStr.substring(0,
                                                        tmpEachParaStr.length() - overflowCharNum < 2 ? 2
                                                                : tmpEachParaStr.length() - overflowCharNum);
                                                tmpEachParaStr = tmpEachParaStr.substring(0, lastIndexOfEachLine(tmpEachParaStr));
                                                // A remainder of 2 characters or fewer is not
                                                // written, and the story counts as finished.
                                                if (tmpEachParaStr.length() > 2) {
                                                    eachArticleChar += tmpEachParaStr.length();
                                                    sb.append(filterText(tmpEachParaStr, tType));
                                                    if (eachArticleChar >= minArticleCharCount) {
                                                        isArticleCharCountEnough = true;
                                                    }
                                                } else {
                                                    isArticleCharCountEnough = true;
                                                }
                                            }
                                        } else if (totalArticleNumber == maxTotalArticleCount) {

                                            // Only the story whose number equals the section
                                            // maximum is written paragraph by paragraph until it
                                            // passes the maximum plus 600; stories numbered above
                                            // the maximum fall through to the unlimited branch
                                            // below.
                                            sb.append(eachLineSb);

                                            if (eachArticleChar > maxArticleCharCount + 600) {
                                                isArticleCharCountEnough = true;
                                            }
                                        } else {
                                            sb.append(eachLineSb);
                                        }
                                    }
                                }
                                break;
                            case 2:

                                // Only main stories take images, and only floating ones. There is
                                // no per-story cap here, so every floating image in a main article
                                // is written.
                                if (storyType == STORY_TYPE_MAIN) {
                                    log.info("[GenericReport-toContentXML]add an ImageContent");
                                    tmpImageInfo = (ImageInfo) article.getContents().get(i).getContent();
                                    log.info("[GenericReport-toContentXML]imageType->" + tmpImageInfo.getImageType());
                                    switch (tmpImageInfo.getImageType()) {
                                        case 1:
                                            log.info("[GenericReport-toContentXML]ImageType->Floating");
                                            String imagePath = null;
                                            try {
                                                imagePath =
                                                        FileHelper.combinePath(imageDir,
                                                                imageIndex++ + "-" + System.currentTimeMillis() + ".jpg");
                                                writeImage(tmpImageInfo.getData(), imagePath);
                                                if (log.isDebugEnabled()) {
                                                    log.debug(":::[toContentXML]image ->" + imagePath + " - done");
                                                }
                                            } catch (IOException e) {
                                                log.error(":::[toContentXML]msg->" + e.getMessage());
                                                break;
                                            }

                                            // Required for main stories 1 and 3, optional for
                                            // story 2 and for any fourth or later story.
                                            String floatingImageType =
                                                    (totalMainStoryCount == 1 || totalMainStoryCount == 3) ? FLOATING_IMAGE_TYPE_REQUIRED
                                                            : FLOATING_IMAGE_TYPE_OPTIONAL;
                                            sb.append("<f type=\"").append(floatingImageType).append("\">" + LF);
                                            sb.append("<fig height=\"" + tmpImageInfo.getHeight() + "\" width=\""
                                                    + tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" >" + LF);
                                            // The caption is written in full here, without the
                                            // 30-character short-caption cut used by the HPDM
                                            // layouts.
                                            sb.append("<caption>").append(escapeXml(tmpImageInfo.getCaption())).append("</caption>" + LF);
                                            sb.append("<credit>").append(escapeXml(skipAP(tmpImageInfo.getCredit())))
                                                    .append("</credit>" + LF);
                                            sb.append("</fig>" + LF);
                                            sb.append("</f>" + LF);
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                    }

                }
                sb.append("<meta type=\"charcount\">" + eachArticleChar + "</meta>" + LF); // add the closing of char count
                sb.append("<meta type=\"articleId\">" + article.getResourceId() + "</meta>" + LF);
                sb.append("<meta type=\"url\">" + escapeXml(article.getUrl()) + "</meta>" + LF);

                switch (storyType) {
                    case STORY_TYPE_MAIN:
                        sb.append("</article>" + LF);
                        totalMainStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]MainStory:  totalMainStoryCharCount->" + totalMainStoryCharCount
                                + ", totalMainStoryMinCharCount->" + totalMainStoryMinCharCount);
                        log.info("[GenericReport-toContentXML]MainStory:  totalMainStoryCount->" + totalMainStoryCount
                                + ", minTotalMainStoryCount->" + minTotalMainStoryCount);
                        // The main section needs both conditions, at least three stories and at
                        // least 8000 characters, unlike the HPDM layouts, which switch at exactly
                        // three stories.
                        if (totalMainStoryCount >= minTotalMainStoryCount && totalMainStoryCharCount >= totalMainStoryMinCharCount) {
                            storyType = STORY_TYPE_SMALL_FPBRIEFSBAR;
                        }
                        break;
                    case STORY_TYPE_SMALL_FPBRIEFSBAR:
                        totalSmallStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]SmallStory-FP:  totalSmallStoryCharCount->" + totalSmallStoryCharCount
                                + ", totalSmallStoryMinCharCountFP->" + totalSmallStoryMinCharCountFP);
                        log.info("[GenericReport-toContentXML]SmallStory-FP:  totalSmallStoryCountSideBarFP->"
                                + totalSmallStoryCountSideBarFP + ", minTotalSmallStoryCountFP->" + minTotalSmallStoryCountFP);

                        // The FP bar closes only on its character total and story count;
                        // isGeneratedForRuleEngine is not consulted in this layout.
                        if (totalSmallStoryCharCount >= totalSmallStoryMinCharCountFP
                                && totalSmallStoryCountSideBarFP >= minTotalSmallStoryCountFP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_SMALL_LPBRIEFSBAR;// LP
                            totalSmallStoryCharCount = 0;
                        }
                        break;
                    case STORY_TYPE_SMALL_LPBRIEFSBAR:
                        totalSmallStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]SmallStory-LP:  totalSmallStoryCharCount->" + totalSmallStoryCharCount
                                + ", totalSmallStoryMinCharCountLP->" + totalSmallStoryMinCharCountLP);
                        log.info("[GenericReport-toContentXML]SmallStory-LP:  totalSmallStoryCountSideBarLP->"
                                + totalSmallStoryCountSideBarLP + ", minTotalSmallStoryCountLP->" + minTotalSmallStoryCountLP);

                        // The LP bar needs three stories and 2500 characters; reaching END stops
                        // the loop.
                        if (totalSmallStoryCharCount >= totalSmallStoryMinCharCountLP
                                && totalSmallStoryCountSideBarLP >= minTotalSmallStoryCountLP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_END;// end
                            totalSmallStoryCharCount = 0;
                        }
                        break;
                }
                setTotalCharCount(getTotalCharCount() + eachArticleChar);
            }
        }

        // Closes a bar left open when articles ran out mid-bar, so the returned XML is
        // well-formed.
        if ((storyType == STORY_TYPE_SMALL_FPBRIEFSBAR && totalSmallStoryCountSideBarFP > 0)
                || (storyType == STORY_TYPE_SMALL_LPBRIEFSBAR && totalSmallStoryCountSideBarLP > 0)) {
            sb.append("</special>" + LF);
        }
        sb.append("<special type=\"totalCharCount\">" + getTotalCharCount() + "</special>" + LF);
        sb.append("<special type=\"pageRanges\">" + getPageRanges() + "</special>" + LF);

        sb.append("</root>" + LF);
        // Returned without the sidebarImageBelowTheStory pass, so any spacer elements remain in
        // the output.
        return sb.toString();
    }

    public String toTDRHPDMTemplates() {
        setCollectionName("Business");

        // TDRHPDMTemplates_EN char limitation
        long eachMainStoryMinCharCount = 2500;
        // Same main-story limits as the Spanish layout: story 1 gets 2500 to 3500 and stories 2
        // and 3 get 2000 to 3000, and the section always ends after exactly three stories.
        long eachMainStoryMaxCharCount = 3500;

        long totalMainStoryMinCharCount = 5000;
        long totalMainStoryMaxCharCount = 9500;
        int minTotalMainStoryCount = 3;
        int maxTotalMainStoryCount = 3;
        int totalMainStoryCount = 0;
        long totalMainStoryCharCount = 0;
        long eachMainStoryCharCount = 0;

        long eachSmallStoryMinCharCountFP = 875;
        long eachSmallStoryMaxCharCountFP = 1125;

        // The FP bar closes after two stories once they total 1750 characters, or at two stories
        // outright for rule-engine output.
        long totalSmallStoryMinCharCountFP = 1750;
        long totalSmallStoryMaxCharCountFP = 2250;
        int minTotalSmallStoryCountFP = 2;
        int maxTotalSmallStoryCountFP = 2;

        long eachSmallStoryMinCharCountLP = 750;
        long eachSmallStoryMaxCharCountLP = 900;

        // The LP bar needs three stories and 2250 characters, or just three stories for
        // rule-engine output.
        long totalSmallStoryMinCharCountLP = 2250;
        long totalSmallStoryMaxCharCountLP = 2700;
        int minTotalSmallStoryCountLP = 3;
        int maxTotalSmallStoryCountLP = 3;

        int totalSmallStoryCountSideBarFP = 0;
        int totalSmallStoryCountSideBarLP = 0;

        long totalSmallStoryCharCount = 0;
        long eachSmallStoryCharCount = 0;

        final int STORY_TYPE_MAIN = 0;
        final int STORY_TYPE_SMALL_FPBRIEFSBAR = 1;
        final int STORY_TYPE_SMALL_LPBRIEFSBAR = 2;
        int STORY_TYPE_END = 3;
        int storyType = STORY_TYPE_MAIN;// main story

        String tagPrefix = "";
        String TAGPREFIX_MAIN = "";
        String TAGPREFIX_SMALL_FPBRIEFSBAR = "FPBriefsBar_";
        String TAGSUFFIX_DECORATED = "_decorated";
        String TAGPREFIX_SMALL_LPBRIEFSBAR = "LPBriefsBar_";

        long eachArticleChar = 0;
        long totalArticleNumber = 0;
        String tmpEachParaStr = "";
        ImageInfo tmpImageInfo = null;
        int overflowCharNum = 0;

        StringBuilder sb = new StringBuilder();
        StringBuilder eachLineSb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + LF);
        sb.append("<root library=\"" + getTemplateName() + "\" collection=\"" + getCollectionName() + "\">" + LF);

        sb.append("<special type=\"taskInfoId\">" + getTaskInfoId() + "</special>" + LF);
        sb.append("<special type=\"resourceId\">" + getResourceIdOfTaskInfo() + "</special>" + LF);
        sb.append("<special type=\"subResourceId\">" + getSubResourceIdOfTaskInfo() + "</special>" + LF);

        // for copy right
        sb.append("<special type=\"textstream\" name=\"Copyright\">").append(LF);
        sb.append(
                "<t type=\"Copyright_para\">Created and produced by PrintCo. © Newswire Agency. All rights reserved. This material may not be published, broadcast, rewritten, or redistributed.</t>")
                .append(LF);
        sb.append(
                "<t type=\"Copyright_para\">To help ensure the delivery of your printables, your printer will need to be powered on and connected to the internet. To pause: On the printer control panel, </t>")
                .append(LF);
        sb.append(
                "<t type=\"Copyright_para\">select Apps, this publication and then “Pause.” For support in North America: Visit www.printco.example/go/manageprint, call 1-800-555-0100 or e-mail printsupport@printco.example.</t>")
                .append(LF);
        sb.append("</special>").append(LF);

        boolean isNeedLPInfoText = false;
        boolean isNeedFPDateText = false;
        boolean isNeedLPDateText = false;
        // Same extra-map handling as the other TDR-family layouts.
        if (getGenerateOptions() != null && getGenerateOptions().getExtraMap() != null) {

            Map<String, Special> extraMap = getGenerateOptions().getExtraMap();
            Iterator<String> extraKey = extraMap.keySet().iterator();
            String mappingKey = null;
            String rawKey = null;
            Special mappingValue = null;
            int templateImageIndex = 0;
            String templateImagePath = "";
            while (extraKey.hasNext()) {
                mappingKey = extraKey.next();
                rawKey = findRawKey(mappingKey);
                mappingValue = convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
                if (!StringHelper.isEmpty(mappingKey)) {
                    if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getSrc())) {
                        boolean isDownloaded = false;
                        if (mappingValue.getName().equalsIgnoreCase("SectionColor")
                                && !mappingValue.getSrc().trim().toLowerCase().startsWith("http")) {
                            mappingValue.setSrc(SECTION_COLOR_SLICES_DIR + mappingValue.getSrc() + ".jpg");
                            templateImagePath = mappingValue.getSrc();
                            isDownloaded = isInsideDir(SECTION_COLOR_SLICES_DIR, templateImagePath);
                        } else {
                            templateImagePath = FileHelper.combinePath(imageDir, templateImageIndex++ + "-"
                                    + System.currentTimeMillis() + FilePathUtil.getFileNameFromURL(mappingValue.getSrc()));
                            try {
                                if (!isHttpUrl(mappingValue.getSrc())) {
                                    log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                                } else if (ConfigProperties.enableProxy) {
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath,
                                            ConfigProperties.proxyHost, ConfigProperties.proxyPort);
                                } else {
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath);
                                }
                            } catch (Exception e) {
                                log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                            }
                        }
                        if (isDownloaded) {
                            sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"")
                                    .append(mappingValue.getName()).append("\" src=\"").append(templateImagePath).append("\" />" + LF);

                        }

                    } else if (mappingValue.getType().equalsIgnoreCase("rect") && !StringHelper.isEmpty(mappingValue.getFcolor())) {
                        sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
                                .append("\" fcolor=\"[").append(mappingValue.getFcolor()).append("]\" />" + LF);
                    } else if (!mappingValue.getType().equalsIgnoreCase("LPDateText") && !mappingValue.getType().equalsIgnoreCase("FPDateText")) {
                        sb.append("<special ");
                        if (!StringHelper.isEmpty(mappingValue.getType()))
                            sb.append(" type=\"").append(mappingValue.getType()).append("\" ");
                        sb.append(" name=\"").append(mappingValue.getName()).append("\">")
                                .append(escapeXml(mappingValue.getContent())).append("</special>" + LF);
                    }
                }
            }
        }
        sb.append("<special type=\"FPDateText\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                + "</special>" + LF);
        sb.append("<special type=\"LPDateText\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                + "</special>" + LF);

        // article
        if (articles != null && articles.size() > 0) {
            int imageIndex = 0;
            StringBuilder byLineStr = null;
            String tType = "";
            String articleType = "";
            for (PDFArticle article : articles) {
                if (storyType == STORY_TYPE_END) {
                    break;
                }

                eachArticleChar = 0;
                long minTotalArticleCount = 0;
                long maxTotalArticleCount = 0;
                long maxArticleCharCount = 0;
                long minArticleCharCount = 0;

                switch (storyType) {
                    case STORY_TYPE_MAIN:
                        minTotalArticleCount = minTotalMainStoryCount;
                        maxTotalArticleCount = maxTotalMainStoryCount;
                        maxArticleCharCount = eachMainStoryMaxCharCount;
                        minArticleCharCount = eachMainStoryMinCharCount;
                        tagPrefix = TAGPREFIX_MAIN;
                        totalMainStoryCount++;
                        totalArticleNumber = totalMainStoryCount;

                        if (totalMainStoryCount > 1) {
                            minArticleCharCount -= 500;
                            maxArticleCharCount -= 500;
                        }
                        sb.append("<article>" + LF);

                        break;
                    case STORY_TYPE_SMALL_FPBRIEFSBAR:
                        minTotalArticleCount = minTotalSmallStoryCountFP;
                        maxTotalArticleCount = maxTotalSmallStoryCountFP;
                        maxArticleCharCount = eachSmallStoryMaxCharCountFP;
                        minArticleCharCount = eachSmallStoryMinCharCountFP;

                        totalSmallStoryCountSideBarFP++;
                        // The first FP brief gets 600 to 800 characters; the second, being the
                        // last allowed, uses 875 to 1125 with the maximum-plus-600 rule, so it
                        // stops once past 1725.
                        if (totalSmallStoryCountSideBarFP == 1) {
                            minArticleCharCount = 600;
                            maxArticleCharCount = 800;
                        }

                        totalArticleNumber = totalSmallStoryCountSideBarFP;
                        tagPrefix = TAGPREFIX_SMALL_FPBRIEFSBAR;

                        if (totalSmallStoryCountSideBarFP == 1) {
                            sb.append("<special type=\"textstream\" name=\"FPBriefsBar\">" + LF);
                        } else {
                            sb.append("<t type=\"FPBriefsBar_space\"/>" + LF);
                        }

                        break;
                    case STORY_TYPE_SMALL_LPBRIEFSBAR:
                        minTotalArticleCount = minTotalSmallStoryCountLP;
                        maxTotalArticleCount = maxTotalSmallStoryCountLP;
                        maxArticleCharCount = eachSmallStoryMaxCharCountLP;
                        minArticleCharCount = eachSmallStoryMinCharCountLP;
                        totalSmallStoryCountSideBarLP++;
                        // LP briefs other than the third get 500 to 600; the third gets 750 to 900
                        // and, being the last allowed, may run past 1500 before stopping. A fourth
                        // LP brief again gets 500 to 600 under the looser rule.
                        if (totalSmallStoryCountSideBarLP != 3) {
                            minArticleCharCount = 500;
                            maxArticleCharCount = 600;
                        }
                        totalArticleNumber = totalSmallStoryCountSideBarLP;
                        tagPrefix = TAGPREFIX_SMALL_LPBRIEFSBAR;

                        if (totalSmallStoryCountSideBarLP == 1) {
                            sb.append("<special type=\"textstream\" name=\"LPBriefsBar\">" + LF);
                        } else {
                            sb.append("<t type=\"LPBriefsBar_space\"/>" + LF);
                        }

                        break;
                }

                // The first brief in each bar gets "<prefix>title" and later briefs get the
                // decorated suffix.
                articleType = tagPrefix + "title";
                if (storyType != STORY_TYPE_MAIN
                        && ((storyType == STORY_TYPE_SMALL_FPBRIEFSBAR && totalSmallStoryCountSideBarFP > 1)
                                || (storyType == STORY_TYPE_SMALL_LPBRIEFSBAR && totalSmallStoryCountSideBarLP > 1))) {
                    articleType += TAGSUFFIX_DECORATED;
                }

                // Brief titles are upper-cased and main titles keep their case; a blank title
                // becomes "N/A".
                sb.append("<t type=\"" + articleType + "\">"
                        + escapeXml((StringHelper.isEmpty(article.getTitle()) ? "N/A"
                                : (storyType == STORY_TYPE_MAIN ? article.getTitle() : article.getTitle().toUpperCase()))) + "</t>"
                        + LF);

                sb.append("<t type=\"hiddenArtAddr\">" + escapeXml(AP_ARTICLE_URL) + "</t>" + LF);

                if (storyType == STORY_TYPE_MAIN) {
                    byLineStr = new StringBuilder();

                    if (article.getPageSemanticsInfo() != null && !StringHelper.isEmpty(article.getPageSemanticsInfo().getAuthor())) {
                        if (!article.getPageSemanticsInfo().getAuthor().toLowerCase().startsWith("by ")
                                && !article.getPageSemanticsInfo().getAuthor().toLowerCase().startsWith("por ")) {
                            // English "By " prefix, skipped when the author already starts with
                            // "by " or "por "; the article's own author field is rewritten.
                            article.getPageSemanticsInfo().setAuthor("By " + article.getPageSemanticsInfo().getAuthor());
                        }
                        sb.append("<t type=\"byline\">" + escapeXml(article.getPageSemanticsInfo().getAuthor()) + "</t>" + LF);
                    }
                }

                boolean isArticleCharCountEnough = false;
                if (article.getContents() != null && article.getContents().size() > 0) {

                    for (int i = 0; i < article.getContents().size(); i++) {
                        switch (article.getContents().get(i).getContentType()) {
                            case 1:
                            case 4:
                                if (!isArticleCharCountEnough) {
                                    tType = tagPrefix + "para";
                                    if (article.getContents().get(i).getContentType() == 1) {
                                        tType = tagPrefix + "para";
                                    } else {
                                        tType = tagPrefix + "subtitle";
                                    }

                                    // filter the text
                                    tmpEachParaStr = (String) article.getContents().get(i).getContent();

                                    eachLineSb = filterText(tmpEachParaStr, tType);
                                    eachArticleChar += tmpEachParaStr.length();
                                    if (eachLineSb.length() > 0) {
                                        // Trimming covers stories numbered below the section
                                        // maximum; the logic is the same as in the Spanish layout.
                                        if (eachArticleChar > maxArticleCharCount && totalArticleNumber < maxTotalArticleCount) {
                                            overflowCharNum = (int) (eachArticleChar - maxArticleCharCount);
                                            eachArticleChar -= tmpEachParaStr.length();

                                            if (eachArticleChar >= minArticleCharCount) {
                                                isArticleCharCountEnough = true;
                                            }
                                            if (!isArticleCharCountEnough) {
                                                tmpEachParaStr = tmpEachParaStr.substring(0,
                                                        tmpEachParaStr.length() - overflowCharNum < 2 ? 2
                                                                : tmpEachParaStr.length() - overflowCharNum);
                                                tmpEachParaStr = tmpEachParaStr.substring(0, lastIndexOfEachLine(tmpEachParaStr));
                                                if (tmpEachParaStr.length() > 2) {
                                                    eachArticleChar += tmpEachParaStr.length();
                                                    sb.append(filterText(tmpEachParaStr, tType));
                                                    if (eachArticleChar >= minArticleCharCount) {
                                                        isArticleCharCountEnough = true;
                                                    }
                                                } else {
                                                    isArticleCharCountEnough = true;
                                                }
                                            }
                                        } else if (totalArticleNumber >= maxTotalArticleCount) {

                                            // The last allowed story, or any later one, since this
                                            // test is >=, is written whole until the count passes
                                            // the maximum plus 600.
                                            sb.append(eachLineSb);

                                            if (eachArticleChar > maxArticleCharCount + 600) {
                                                isArticleCharCountEnough = true;
                                            }
                                        } else {
                                            sb.append(eachLineSb);
                                        }
                                    }
                                }
                                break;
                            case 2:

                                // Only main stories take images, floating only, and there is no
                                // per-story cap in this layout; brief articles' images are ignored
                                // and never written to disk.
                                if (storyType == STORY_TYPE_MAIN) {
                                    log.info("[GenericReport-toContentXML]add an ImageContent");
                                    tmpImageInfo = (ImageInfo) article.getContents().get(i).getContent();
                                    log.info("[GenericReport-toContentXML]imageType->" + tmpImageInfo.getImageType());
                                    switch (tmpImageInfo.getImageType()) {
                                        case 1:
                                            log.info("[GenericReport-toContentXML]ImageType->Floating");
                                            String imagePath = null;
                                            try {
                                                imagePath =
                                                        FileHelper.combinePath(imageDir,
                                                                imageIndex++ + "-" + System.currentTimeMillis() + ".jpg");
                                                writeImage(tmpImageInfo.getData(), imagePath);
                                                if (log.isDebugEnabled()) {
                                                    log.debug(":::[toContentXML]image ->" + imagePath + " - done");
                                                }
                                            } catch (IOException e) {
                                                log.error(":::[toContentXML]msg->" + e.getMessage());
                                                break;
                                            }

                                            // Required for main stories 1 and 2, optional for
                                            // story 3.
                                            String floatingImageType =
                                                    (totalMainStoryCount == 1 || totalMainStoryCount == 2) ? FLOATING_IMAGE_TYPE_REQUIRED
                                                            : FLOATING_IMAGE_TYPE_OPTIONAL;
                                            sb.append("<f type=\"").append(floatingImageType).append("\">" + LF);
                                            sb.append("<fig height=\"" + tmpImageInfo.getHeight() + "\" width=\""
                                                    + tmpImageInfo.getWidth() + "\" src=\"" + imagePath + "\" >" + LF);
                                            log.info(":::: @@@ tmpImageInfo.getCaption() ->" + tmpImageInfo.getCaption());
                                            log.info(":::: @@@ tmpImageInfo.getCredit() ->" + tmpImageInfo.getCredit());

                                            String shortCaption = "";
                                            int index = -1;
                                            try {
                                                index = tmpImageInfo.getCaption().indexOf(".", 30);// find a first dot start from 30.
                                            } catch (Exception e) {
                                                log.error("@@@ short catpion error :" + e.getMessage());
                                            }
                                            if (index >= 0) {
                                                shortCaption = tmpImageInfo.getCaption().substring(0, index + 1);
                                            } else {
                                                shortCaption = tmpImageInfo.getCaption();
                                            }
                                            log.info(":::: @@@ shortCaption ->" + shortCaption);

                                            sb.append("<caption>").append(escapeXml(shortCaption)).append("</caption>" + LF);
                                            sb.append("<credit>").append(escapeXml(skipAP(tmpImageInfo.getCredit())))
                                                    .append("</credit>" + LF);
                                            sb.append("</fig>" + LF);
                                            sb.append("</f>" + LF);
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                sb.append("<meta type=\"charcount\">" + eachArticleChar + "</meta>" + LF); // add the closing of char count
                sb.append("<meta type=\"articleId\">" + article.getResourceId() + "</meta>" + LF);
                sb.append("<meta type=\"url\">" + escapeXml(article.getUrl()) + "</meta>" + LF);

                switch (storyType) {
                    case STORY_TYPE_MAIN:
                        sb.append("</article>" + LF);
                        totalMainStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]MainStory:  totalMainStoryCharCount->" + totalMainStoryCharCount
                                + ", totalMainStoryMinCharCount->" + totalMainStoryMinCharCount);
                        log.info("[GenericReport-toContentXML]MainStory:  totalMainStoryCount->" + totalMainStoryCount
                                + ", minTotalMainStoryCount->" + minTotalMainStoryCount);
                        // Exactly three main stories, then the FP bar.
                        if (totalMainStoryCount >= maxTotalMainStoryCount) {
                            storyType = STORY_TYPE_SMALL_FPBRIEFSBAR;
                        }
                        break;
                    case STORY_TYPE_SMALL_FPBRIEFSBAR:
                        totalSmallStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]SmallStory-FP:  totalSmallStoryCharCount->" + totalSmallStoryCharCount
                                + ", totalSmallStoryMinCharCountFP->" + totalSmallStoryMinCharCountFP);
                        log.info("[GenericReport-toContentXML]SmallStory-FP:  totalSmallStoryCountSideBarFP->"
                                + totalSmallStoryCountSideBarFP + ", minTotalSmallStoryCountFP->" + minTotalSmallStoryCountFP);

                        // Rule-engine output closes the FP bar at two stories; otherwise it also
                        // needs 1750 characters.
                        if (isGeneratedForRuleEngine() && totalSmallStoryCountSideBarFP >= minTotalSmallStoryCountFP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_SMALL_LPBRIEFSBAR;// LP
                            totalSmallStoryCharCount = 0;
                        } else if (totalSmallStoryCharCount >= totalSmallStoryMinCharCountFP
                                && totalSmallStoryCountSideBarFP >= minTotalSmallStoryCountFP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_SMALL_LPBRIEFSBAR;// LP
                            totalSmallStoryCharCount = 0;
                        }

                        break;
                    case STORY_TYPE_SMALL_LPBRIEFSBAR:
                        totalSmallStoryCharCount += eachArticleChar;
                        log.info("[GenericReport-toContentXML]SmallStory-LP:  totalSmallStoryCharCount->" + totalSmallStoryCharCount
                                + ", totalSmallStoryMinCharCountLP->" + totalSmallStoryMinCharCountLP);
                        log.info("[GenericReport-toContentXML]SmallStory-LP:  totalSmallStoryCountSideBarLP->"
                                + totalSmallStoryCountSideBarLP + ", minTotalSmallStoryCountLP->" + minTotalSmallStoryCountLP);

                        // Rule-engine output ends the LP bar at three stories; otherwise it also
                        // needs 2250 characters.
                        if (isGeneratedForRuleEngine() && totalSmallStoryCountSideBarLP >= minTotalSmallStoryCountLP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_END;// end
                            totalSmallStoryCharCount = 0;
                        } else if (totalSmallStoryCharCount >= totalSmallStoryMinCharCountLP
                                && totalSmallStoryCountSideBarLP >= minTotalSmallStoryCountLP) {
                            sb.append("</special>" + LF);
                            storyType = STORY_TYPE_END;// end
                            totalSmallStoryCharCount = 0;
                        }

                        break;
                }
                setTotalCharCount(getTotalCharCount() + eachArticleChar);
            }
        }

        // Closes a bar left open when the articles ran out.
        if ((storyType == STORY_TYPE_SMALL_FPBRIEFSBAR && totalSmallStoryCountSideBarFP > 0)
                || (storyType == STORY_TYPE_SMALL_LPBRIEFSBAR && totalSmallStoryCountSideBarLP > 0)) {
            sb.append("</special>" + LF);
        }

        sb.append("<special type=\"totalCharCount\">" + getTotalCharCount() + "</special>" + LF);

        sb.append("<special type=\"pageRanges\">" + getPageRanges() + "</special>" + LF);

        sb.append("</root>" + LF);

        // Parsed and written again to move sidebar figures and drop spacers; a parse failure
        // returns an empty string.
        return sidebarImageBelowTheStory(sb.toString());
    }

    /**
     * Intersects a page estimate from the character count with the caller's range and returns "min
     * max", or a single number when both ends agree. pageRanges must hold one or two
     * space-separated integers; null makes split throw, and a non-numeric token makes
     * Long.parseLong throw NumberFormatException.
     */
    public static String calcPdmPageRanges(long totalCharCount, String pageRanges) {
        long charCountPerPage = ConfigProperties.getInstance().getLong("pdm.pageRanges.charCountPerPage", 6000L);
        // The estimate is the quotient truncated toward zero, minus and plus one. With the default
        // 6000 characters per page, 30000 characters give 5, so the calculated range is 4 to 6;
        // 3000 characters give 0, so -1 to 1.
        long calcMinPage = (long) ((double) totalCharCount / charCountPerPage) - 1;
        long calcMaxPage = (long) ((double) totalCharCount / charCountPerPage) + 1;
        long finalMinPage = 0;
        long finalMaxPage = 0;

        long userDefinedMinPage = 0;
        long userDefinedMaxPage = 0;

        // Only the first two tokens are read, so "3 5 9" behaves like "3 5"; a string such as "3
        // 5" with a double space makes the second token empty and parseLong fails.
        String[] userDefinedPageRanges = pageRanges.split(" ");
        if (userDefinedPageRanges.length > 1) {
            userDefinedMinPage = Long.parseLong(userDefinedPageRanges[0]);
            userDefinedMaxPage = Long.parseLong(userDefinedPageRanges[1]);

            // With a calculated range of 4 to 6, the user range "2 3" ends at or below 4 and gives
            // "3", while "7 9" starts at or above 6 and gives "4 6".
            if (userDefinedMaxPage <= calcMinPage) {
                // if originalTotalPages: 10; user defined: 7-9; final use max page
                finalMinPage = userDefinedMaxPage;
                finalMaxPage = userDefinedMaxPage;
            } else if (userDefinedMinPage >= calcMaxPage) {
                // if originalTotalPages: 10; user defined: 11-13; final use calculated page
                finalMinPage = calcMinPage;
                finalMaxPage = calcMaxPage;
            } else {
                // overlapping ranges: use their intersection
                if (userDefinedMinPage >= calcMinPage) {
                    // For overlapping ranges each end is clamped to the calculated one: "5 8"
                    // against 4 to 6 gives "5 6", and "3 5" gives "4 5".
                    finalMinPage = userDefinedMinPage;
                } else {
                    finalMinPage = calcMinPage;
                }

                if (userDefinedMaxPage >= calcMaxPage) {
                    finalMaxPage = calcMaxPage;
                } else {
                    finalMaxPage = userDefinedMaxPage;
                }
            }
        } else {
            // A single number stands for both ends of the user's range.
            userDefinedMinPage = Long.parseLong(userDefinedPageRanges[0]);// this will be used both on min and max
            userDefinedMaxPage = userDefinedMinPage;

            // With a calculated range of 4 to 6, a single "8" is above 6 and gives "4 6", while
            // "5" or "2" is kept and returned as is.
            if (calcMaxPage < userDefinedMaxPage) {
                finalMinPage = calcMinPage;
                finalMaxPage = calcMaxPage;
            } else {
                finalMinPage = userDefinedMinPage;
                finalMaxPage = userDefinedMaxPage;
            }
        }

        // A minimum of zero or below, as in the 3000-character case, is raised to 1, so the result
        // never starts below page 1.
        if (finalMinPage <= 0) {
            finalMinPage = 1;
        }
        // Equal ends give a single number, for example "3"; otherwise "min max".
        if (finalMinPage == finalMaxPage) {
            return finalMinPage + "";
        }
        return finalMinPage + " " + finalMaxPage;
    }

    /**
     * Older generic converter that works on each article's plain paragraph and image lists instead
     * of typed contents, and splits long articles into several article elements. Character limits
     * apply only to the two report templates named in configuration, and only when the
     * article-limit flags are enabled there.
     */
    @Deprecated
    public String toContentXMLLegacy() {
        // With these defaults no trimming can happen: a count is never above Long.MAX_VALUE, and
        // the minimum-article test below is never true against Long.MIN_VALUE.
        long eachArticleMaxChar = Long.MAX_VALUE;
        long eachArticleMinChar = Long.MIN_VALUE;
        long eachArticleChar = 0;
        // When the minimum-article limit is off, the threshold stays Long.MIN_VALUE, so the
        // totalArticleNumber comparison never passes and no article is trimmed.
        boolean isLimitMinTotoalArticleNumber = ConfigProperties.getInstance().getBoolean("yahooReport.isLimitMinTotoalArticleNumber");
        long totoalArticleNumberMin =
                (isLimitMinTotoalArticleNumber ? ConfigProperties.getInstance().getLong("yahooReport.TotoalArticleNumber.Min",
                        Long.valueOf(Long.MIN_VALUE)).longValue() : Long.MIN_VALUE);
        long totalArticleNumber = 0;
        if (getTemplateName().equalsIgnoreCase(ConfigProperties.getInstance().getString("pdm.service.template.yahooReport.image"))
                || getTemplateName()
                        .equalsIgnoreCase(ConfigProperties.getInstance().getString("pdm.service.template.yahooReport.non-image"))) {
            if (ConfigProperties.getInstance().getBoolean("yahooReport.isLimitArticleChar")) {
                eachArticleMaxChar = ConfigProperties.getInstance().getLong("yahooReport.EachArticleMaxChar", Long.MAX_VALUE);
                eachArticleMinChar = ConfigProperties.getInstance().getLong("yahooReport.EachArticleMinChar", Long.MIN_VALUE);
            }
        }

        String tmpEachParaStr = "";
        int overflowCharNum = 0;

        StringBuilder sb = new StringBuilder();
        StringBuilder eachLineSb = new StringBuilder();

        // This local shadows the collectionName field, so the collection attribute is always the
        // default here, whatever was set on the instance.
        String collectionName = DEFAULT_COLLECTION_NAME;
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + LF);
        sb.append("<root library=\"" + getTemplateName() + "\" collection=\"" + collectionName + "\">" + LF);

        sb.append(appendSpecialElements());

        // article
        if (articles != null && articles.size() > 0) {
            int imageIndex = 0;

            for (PDFArticle article : articles) {
                sb.append("<article>" + LF);
                ++totalArticleNumber;

                sb.append("<t type=\"title\">" + escapeXml((StringHelper.isEmpty(article.getTitle()) ? "N/A" : article.getTitle()))
                        + "</t>" + LF);
                sb.append("<t type=\"storysource\">" + escapeXml(article.getUrl()) + "</t>" + LF);

                eachArticleChar = 0;
                // Articles without paragraphs still get a title, storysource, images and a zero
                // charcount.
                if (article.getParas() != null && article.getParas().size() > 0) {
                    for (int i = 0; i < article.getParas().size(); i++) {
                        // filter the text
                        tmpEachParaStr = article.getParas().get(i);

                        eachLineSb = filterPara(tmpEachParaStr);
                        eachArticleChar += tmpEachParaStr.length();
                        // Trimming applies only while fewer than the configured minimum number of
                        // articles have been written, and only to the paragraph that pushes the
                        // count past the maximum.
                        if (eachLineSb.length() > 0 && totalArticleNumber < totoalArticleNumberMin && eachArticleChar > eachArticleMaxChar) {
                            overflowCharNum = (int) (eachArticleChar - eachArticleMaxChar);
                            eachArticleChar -= tmpEachParaStr.length();

                            // Here reaching the minimum ends the whole paragraph loop at once,
                            // rather than just skipping this paragraph.
                            if (eachArticleChar >= eachArticleMinChar)
                                break; // exceed the article limit of the number of char, aka it is too huge, then drop off

                            // Otherwise the paragraph is cut by the overflow, never below 2
                            // characters, then back to its last sentence end, written, and the
                            // loop ends.
                            tmpEachParaStr = tmpEachParaStr.substring(0,
                                    tmpEachParaStr.length() - overflowCharNum < 2 ? 2
                                            : (tmpEachParaStr.length() - overflowCharNum));

                            tmpEachParaStr = tmpEachParaStr.substring(0, lastIndexOfEachLine(tmpEachParaStr));

                            eachArticleChar += tmpEachParaStr.length();
                            sb.append(filterPara(tmpEachParaStr));
                            break;
                        } else {
                            sb.append(eachLineSb);
                        }
                        // Stops after maxParaPerArticle paragraphs; with a value of 3, paragraphs
                        // 0 to 2 go into the first article element.
                        if (i >= maxParaPerArticle - 1) {
                            break;
                        }
                    }
                }

                // All images of an article share one optional <f> element, up to maxImageCount of
                // them.
                if (article.getImages() != null && article.getImages().size() > 0) {
                    sb.append("<f type=\"optional\">" + LF);
                    int count = 0;
                    for (ImageInfo ii : article.getImages()) {
                        if (count >= maxImageCount) {
                            log.info(":::[toContentXML]we still have " + (count - maxImageCount)
                                    + " images that would not be processed, the maxImageCount->" + maxImageCount);
                            break;
                        }
                        String imagePath = null;
                        try {
                            // Names are just a per-call counter, such as "0.jpg" and "1.jpg", with
                            // no timestamp, so two calls with the same imageDir overwrite each
                            // other's files.
                            imagePath = FileHelper.combinePath(imageDir, imageIndex++ + ".jpg");
                            writeImage(ii.getData(), imagePath);
                            if (log.isDebugEnabled()) {
                                log.debug(":::[toContentXML]image ->" + imagePath + " - done");
                            }
                        } catch (IOException e) {
                            log.error(":::[toContentXML]msg->" + e.getMessage());
                            // A failed write skips the image without counting it toward
                            // maxImageCount, so a later image can take its place.
                            continue;
                        }

                        sb.append("<fig height=\"" + ii.getHeight() + "\" width=\"" + ii.getWidth() + "\" src=\"" + imagePath + "\" >"
                                + LF);
                        sb.append("<caption></caption>" + LF);
                        sb.append("<credit></credit>" + LF);
                        sb.append("</fig>" + LF);
                        count++;
                    }

                    sb.append("</f>" + LF);
                }

                sb.append("<meta type=\"charcount\">" + eachArticleChar + "</meta>" + LF); // add the closing of char count

                sb.append("</article>" + LF);

                // Paragraphs beyond maxParaPerArticle continue in new article elements. getParas()
                // is called without a null check here, unlike the check above.
                if (maxParaPerArticle < article.getParas().size()) {
                    int paraCount = 0;
                    eachArticleChar = 0; // reset the number of char
                    sb.append("<article>" + LF);
                    for (int i = maxParaPerArticle; i < article.getParas().size(); i++) {
                        // Chunking example with maxParaPerArticle 3 and eight paragraphs: the
                        // first element holds 0 to 2, the first continuation holds 3 to 5, and at
                        // paragraph 6 that element is closed and another opened for 6 and 7.
                        if (paraCount >= maxParaPerArticle) {
                            sb.append("</article>" + LF);
                            sb.append("<article>" + LF);
                            ++totalArticleNumber;

                            eachArticleChar = 0; // reset the number of char
                            paraCount = 0;
                        }
                        // filter the text
                        tmpEachParaStr = article.getParas().get(i);

                        eachLineSb = filterPara(tmpEachParaStr);
                        eachArticleChar += tmpEachParaStr.length();
                        paraCount++;
                        if (eachLineSb.length() > 0 && totalArticleNumber < totoalArticleNumberMin && eachArticleChar > eachArticleMaxChar) {
                            overflowCharNum = (int) (eachArticleChar - eachArticleMaxChar);
                            eachArticleChar -= tmpEachParaStr.length();

                            if (eachArticleChar >= eachArticleMinChar)
                                break; // exceed the article limit of the number of char, aka it is too huge, then drop off

                            tmpEachParaStr = tmpEachParaStr.substring(0,
                                    tmpEachParaStr.length() - overflowCharNum < 2 ? 2
                                            : (tmpEachParaStr.length() - overflowCharNum));

                            tmpEachParaStr = tmpEachParaStr.substring(0, lastIndexOfEachLine(tmpEachParaStr));

                            eachArticleChar += tmpEachParaStr.length();
                            sb.append(filterPara(tmpEachParaStr));
                            break;
                        } else {
                            sb.append(eachLineSb);
                        }
                    }

                    // Only the last continuation element gets the charcount and feedItemId;
                    // earlier chunks are closed without them.
                    sb.append("<meta type=\"charcount\">" + eachArticleChar + "</meta>" + LF); // add the closing of char count
                    sb.append("<t type=\"feedItemId\">" + article.getResourceId() + "</t>" + LF);
                    sb.append("</article>" + LF);
                }

            }
        }

        sb.append("</root>" + LF);

        return sb.toString();
    }

    /**
     * Returns the cut position just after the last sentence-ending mark that is followed by a
     * space, or 0 when none is found. For "One. Two. Thr" the last ". " is at index 8, so it
     * returns 9 and the caller keeps "One. Two.".
     */
    protected int lastIndexOfEachLine(String tmpEachParaStr) {
        int lastIndex = -1;

        // The patterns are tried in a fixed order rather than by position: in "Wow! Yes. No! ok"
        // the ". " at index 8 wins even though "! " occurs later at 12, giving "Wow! Yes.".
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
            // The tests use > 0, so a match at index 0 does not count; with no usable match the
            // caller's substring is empty.
            lastIndex = 0;
        }

        return lastIndex;
    }

    /**
     * Drops null, empty and "by "-prefixed text (checked case-insensitively after trimming);
     * otherwise it replaces newlines and wraps the text in a para element. Callers treat an empty
     * result as a skipped paragraph.
     */
    protected StringBuilder filterPara(String eachLine) {
        StringBuilder outputStr = new StringBuilder();
        if (eachLine != null && !StringHelper.isEmpty(eachLine) && !eachLine.toLowerCase().trim().startsWith("by ")) {
            outputStr.append(escapePara(replaceLineBreakWthBlank(eachLine)));
        }
        return outputStr;
    }

    /**
     * Same filtering as filterPara, but the t element's type attribute is the given tType, for
     * example "FPBriefsBar_subtitle".
     */
    protected StringBuilder filterText(String eachLine, String tType) {
        StringBuilder outputStr = new StringBuilder();
        if (eachLine != null && !StringHelper.isEmpty(eachLine) && !eachLine.toLowerCase().trim().startsWith("by ")) {
            outputStr.append(escapeText(replaceLineBreakWthBlank(eachLine), tType));
        }
        return outputStr;
    }

    /**
     * Only "\n" is replaced, so "a\nb" becomes "a b", while a "\r" is left in place.
     */
    protected String replaceLineBreakWthBlank(String eachLine) {
        return eachLine.replace("\n", " ");
    }

    /**
     * HTML entities are decoded first, then the text is XML-escaped, which in this library also
     * turns non-ASCII characters into numeric references, and finally the non-breaking space
     * reference becomes a plain space. "A&nbsp;B &amp; C" becomes "A B &amp; C", and null becomes
     * an empty string.
     */
    protected static String escapeXml(String str) {
        return (str != null ? StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeHtml(str)).replaceAll("&#160;", " ") : "");
    }

    /**
     * tType is inserted as-is, without escaping, while the text itself goes through escapeXml.
     */
    protected StringBuilder escapePara(String eachLine) {
        StringBuilder outputStr = new StringBuilder();
        if (eachLine != null) {
            outputStr.append("<t type=\"para\">").append(escapeXml(eachLine)).append("</t>" + LF);
        }
        return outputStr;
    }

    protected StringBuilder escapeText(String eachLine, String tType) {
        StringBuilder outputStr = new StringBuilder();
        if (eachLine != null) {
            outputStr.append("<t type=\"").append(tType).append("\">").append(escapeXml(eachLine)).append("</t>" + LF);
        }
        return outputStr;
    }

    /**
     * Returns the mapped name when the static mapping has one, otherwise the key unchanged; a null
     * key is looked up like any other.
     */
    public static String findRawKey(String mappingKey) {
        if (PDFContent.mapping.containsKey(mappingKey)) {
            return PDFContent.mapping.get(mappingKey);
        } else {
            return mappingKey;
        }
    }

    /**
     * Builds the header specials shared by the generic and legacy paths: task ids, extra-map
     * specials, then fixed specials for particular template families. For smart-company templates
     * it also sets floatingImageType to optional, which later floating images on the generic path
     * rely on.
     */
    protected StringBuffer appendSpecialElements() {
        StringBuffer sb = new StringBuffer();

        sb.append("<special type=\"taskInfoId\">" + getTaskInfoId() + "</special>" + LF);
        sb.append("<special type=\"resourceId\">" + getResourceIdOfTaskInfo() + "</special>" + LF);
        sb.append("<special type=\"subResourceId\">" + getSubResourceIdOfTaskInfo() + "</special>" + LF);

        if (getGenerateOptions() != null && getGenerateOptions().getExtraMap() != null) {
            Map<String, Special> extraMap = getGenerateOptions().getExtraMap();
            Iterator<String> extraKey = extraMap.keySet().iterator();
            String mappingKey = null;
            String rawKey = null;
            Special mappingValue = null;
            int templateImageIndex = 0;
            String templateImagePath = "";
            while (extraKey.hasNext()) {
                mappingKey = extraKey.next();
                rawKey = findRawKey(mappingKey);
                mappingValue = convertMorphDynaBeanToSpecial(extraMap.get(mappingKey));
                if (!StringHelper.isEmpty(mappingKey)) {
                    // Figs and rects are handled as in the TDR-family layouts, but every other
                    // entry is emitted as a text special; date-typed entries are not filtered out
                    // here.
                    if (mappingValue.getType().equalsIgnoreCase("fig") && !StringHelper.isEmpty(mappingValue.getSrc())) {
                        boolean isDownloaded = false;
                        if (mappingValue.getName().equalsIgnoreCase("SectionColor")
                                && !mappingValue.getSrc().trim().toLowerCase().startsWith("http")) {
                            mappingValue.setSrc(SECTION_COLOR_SLICES_DIR + mappingValue.getSrc() + ".jpg");
                            templateImagePath = mappingValue.getSrc();
                            isDownloaded = isInsideDir(SECTION_COLOR_SLICES_DIR, templateImagePath);
                        } else {
                            templateImagePath = FileHelper.combinePath(imageDir, templateImageIndex++ + "-"
                                    + System.currentTimeMillis() + FilePathUtil.getFileNameFromURL(mappingValue.getSrc()));
                            try {
                                if (!isHttpUrl(mappingValue.getSrc())) {
                                    log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                                } else if (ConfigProperties.enableProxy) {
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath,
                                            ConfigProperties.proxyHost, ConfigProperties.proxyPort);
                                } else {
                                    isDownloaded = WebServiceHelper.download(mappingValue.getSrc(), templateImagePath);
                                }
                            } catch (Exception e) {
                                log.info("[GenericReport-toTDRHPDMTemplates]fail to download image ->" + mappingValue.getSrc());
                            }
                        }
                        if (isDownloaded) {
                            sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"")
                                    .append(mappingValue.getName()).append("\" src=\"").append(templateImagePath).append("\" />" + LF);
                        }
                    } else if (mappingValue.getType().equalsIgnoreCase("rect") && !StringHelper.isEmpty(mappingValue.getFcolor())) {
                        sb.append("<special type=\"").append(mappingValue.getType()).append("\" name=\"").append(mappingValue.getName())
                                .append("\" fcolor=\"[").append(mappingValue.getFcolor()).append("]\" />" + LF);
                    } else {
                        sb.append("<special ");
                        if (!StringHelper.isEmpty(mappingValue.getType()))
                            sb.append(" type=\"").append(mappingValue.getType()).append("\" ");

                        sb.append(" name=\"").append(mappingValue.getName()).append("\">")
                                .append(escapeXml(mappingValue.getContent())).append("</special>" + LF);
                    }
                }
            }
        }

        // For template PCDLReviewTemplates.xml
        if (getTemplateName().equalsIgnoreCase("PCDLReviewTemplates.xml")) {

            // The PCDL review template gets the first article's title (see getPDFTitle) and the
            // current date formatted with "E,MMM d,yyyy": abbreviated weekday and month, day and
            // year.
            sb.append("<special type=\"text\">" + escapeXml(getPDFTitle()) + "</special>" + LF);
            sb.append("<special type=\"date\">" + DateHelper.toString(System.currentTimeMillis(), "E,MMM d,yyyy") + "</special>" + LF);
        }

        // stock report templates
        if (getTemplateName().equalsIgnoreCase(ConfigProperties.getInstance().getString("pdm.service.template.yahooReport.image"))
                || getTemplateName()
                        .equalsIgnoreCase(ConfigProperties.getInstance().getString("pdm.service.template.yahooReport.non-image"))) {
            sb.append("<special type=\"StockTitleFP\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getTitle()) : "") + "</special>" + LF);

            sb.append("<special type=\"StockTitleLP\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getTitle()) : "") + "</special>" + LF);

            sb.append("<special type=\"MarketIndicatorsFP\">MARKET INDICATORS</special>" + LF);

            sb.append("<special type=\"StockInfoLP\">COMPANY STOCK INFORMATION</special>" + LF);

            sb.append("<special type=\"SectionNameFP\">FINANCE</special>" + LF);
            sb.append("<special type=\"SectionNameLP\">FINANCE</special>" + LF);

            sb.append("<special type=\"pageNumberFP\">. PAGE 1</special>" + LF);
            sb.append("<special type=\"pageNumberLP\">. PAGE 2</special>" + LF);

            sb.append("<special type=\"dateTextLP\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                    + "</special>" + LF);
            sb.append("<special type=\"dateTextFP\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                    + "</special>" + LF);
            sb.append("<special type=\"footerLP\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getCopyright()) : "") + "</special>" + LF);
            sb.append("<special type=\"footerFP\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getCopyright()) : "") + "</special>" + LF);
        }

        // if utilize /template/TopicSelector.xml
        if (getTemplateName()
                .startsWith(ConfigProperties.getInstance().getString("pdm.service.template.topicSelect", "TopicSelector"))) {
            // Topic-selector templates, matched by the configured prefix, reuse the title for
            // greeting, info and banner text.
            sb.append("<special type=\"greetingText\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getTitle()) : "") + "</special>" + LF);

            sb.append("<special type=\"infoText\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getTitle()) : "") + "</special>" + LF);

            sb.append("<special type=\"bannerText\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getTitle()) : "") + "</special>" + LF);

            sb.append("<special type=\"dateTextFP\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                    + "</special>" + LF);
            sb.append("<special type=\"dateTextLP\">" + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "")
                    + "</special>" + LF);
        }

        // if utilize /template/SmartCompanyTemplates.xml
        if (getTemplateName().startsWith(
                ConfigProperties.getInstance().getString("pdm.service.template.smartCompany", "SmartCompanyTemplates"))) {
            // Changes instance state as a side effect; toContentXML reads floatingImageType only
            // after this method has returned.
            this.setFloatingImageType(FLOATING_IMAGE_TYPE_OPTIONAL);
            sb.append("<special type=\"infoText\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getTitle()) : "") + "</special>" + LF);
            // The first-page date text here is filled from the title, while the last-page date
            // text uses the date.
            sb.append("<special type=\"dateTextFirstPage\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getTitle()) : "") + "</special>" + LF);
            sb.append("<special type=\"dateTextLastPage\">"
                    + (getGenerateOptions() != null ? escapeXml(getGenerateOptions().getDate()) : "") + "</special>" + LF);

            sb.append("<special type=\"sidebarTitle\">" + escapeXml("NEWS  BRIEFS") + "</special>" + LF);
        }

        return sb;
    }

    /**
     * Writes the whole byte array to filePath, replacing any existing file, after FileHelper makes
     * sure the parent directory exists. The stream is closed only on the success path.
     */
    public static void writeImage(byte[] data, String filePath) throws IOException {
        File f = new File(filePath);
        FileHelper.makeSureDirExist(filePath);
        OutputStream fos = new FileOutputStream(f);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        bos.write(data);
        bos.close();
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public GenerateOptions getGenerateOptions() {
        return generateOptions;
    }

    public void setGenerateOptions(GenerateOptions generateOptions) {
        this.generateOptions = generateOptions;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    public void setTryTimes(int tryTimes) {
        this.tryTimes = tryTimes;
    }

    public boolean isOnlyTextArticles() {
        return isOnlyTextArticles;
    }

    public void setOnlyTextArticles(boolean isOnlyTextArticles) {
        this.isOnlyTextArticles = isOnlyTextArticles;
    }

    public static String[] getTemplateNameList() {
        return templateNameList;
    }

    public static void setTemplateNameList(String[] templateNameList) {
        PDFContent.templateNameList = templateNameList;
    }

    public DataSelectOptions getDataSelectOptions() {
        return dataSelectOptions;
    }

    public void setDataSelectOptions(DataSelectOptions dataSelectOptions) {
        this.dataSelectOptions = dataSelectOptions;
    }

    public void setPsMetas(List<PageSemanticsMeta> psMetas) {
        this.psMetas = psMetas;
    }

    public void setArticles(List<PDFArticle> articles) {
        this.articles = articles;

    }

    public void setMaxImageCount(int maxImageCount) {
        this.maxImageCount = maxImageCount;
    }

    public void setMaxParaPerArticle(int maxParaPerArticle) {
        this.maxParaPerArticle = maxParaPerArticle;
    }

    public String getTaskInfoId() {
        return taskInfoId;
    }

    public void setTaskInfoId(String taskInfoId) {
        this.taskInfoId = taskInfoId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public long getResourceIdOfTaskInfo() {
        return resourceIdOfTaskInfo;
    }

    public void setResourceIdOfTaskInfo(long resourceIdOfTaskInfo) {
        this.resourceIdOfTaskInfo = resourceIdOfTaskInfo;
    }

    public long getSubResourceIdOfTaskInfo() {
        return subResourceIdOfTaskInfo;
    }

    public void setSubResourceIdOfTaskInfo(long subResourceIdOfTaskInfo) {
        this.subResourceIdOfTaskInfo = subResourceIdOfTaskInfo;
    }

    /**
     * Prints escapeXml's result for a sample caption containing an &nbsp; entity, showing that it
     * comes out as a plain space.
     */
    public static void main(String[] args) {
        System.out.println(escapeXml("PLAYFULLSCREENZOOMSHARE THIS SLIDE&nbsp;Photo: THE EXAMPLE AGENCY/Jane Doe"));
    }

    public String getFloatingImageType() {
        return floatingImageType;
    }

    public void setFloatingImageType(String floatingImageType) {
        this.floatingImageType = floatingImageType;
    }

    public long getTotalCharCount() {
        return totalCharCount;
    }

    public void setTotalCharCount(long totalCharCount) {
        this.totalCharCount = totalCharCount;
    }

    public String getPageRanges() {
        return pageRanges;
    }

    public void setPageRanges(String pageRanges) {
        this.pageRanges = pageRanges;
    }

    public boolean isGeneratedForRuleEngine() {
        return isGeneratedForRuleEngine;
    }

    public void setGeneratedForRuleEngine(boolean isGeneratedForRuleEngine) {
        this.isGeneratedForRuleEngine = isGeneratedForRuleEngine;
    }

    /**
     * Copies the known properties from a MorphDynaBean into a new Special, casting each to String;
     * null input returns null. Input of another class, or a property holding a non-String value,
     * throws ClassCastException.
     */
    public static Special convertMorphDynaBeanToSpecial(Object rawSpecial) {
        if (rawSpecial != null) {
            MorphDynaBean mapValue = (MorphDynaBean) rawSpecial;
            Special special = new Special();
            special.setId((String) mapValue.get("id"));
            special.setType((String) mapValue.get("type"));
            special.setContent((String) mapValue.get("content"));
            special.setName((String) mapValue.get("name"));

            special.setWidth((String) mapValue.get("width"));
            special.setHeight((String) mapValue.get("height"));
            special.setSrc((String) mapValue.get("src"));
            special.setDefaultSrc((String) mapValue.get("defaultSrc"));
            special.setFcolor((String) mapValue.get("fcolor"));
            special.setDefaultFcolor((String) mapValue.get("defaultFcolor"));
            special.setDefaultContent((String) mapValue.get("defaultContent"));
            special.setLabel((String) mapValue.get("label"));
            special.setFrom((String) mapValue.get("from"));
            return special;
        }
        return null;
    }
}
