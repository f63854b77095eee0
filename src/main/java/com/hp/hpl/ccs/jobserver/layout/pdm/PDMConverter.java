/*
 * Builds PDFContent objects from page-semantics records and provides date helpers.
 * composePDFContent puts every qualifying record into a single PDFContent, stamps it with task
 * data from the ReportComponent, and reorders its articles before returning it.
 * composePDFContentForMagazine starts a new PDFContent each time the magazine user id changes
 * between neighbouring records. The date helpers format and parse the "yyyy-MM-dd HH:mm:ss"
 * pattern in fixed time zones, and each call builds its own SimpleDateFormat. The logger is the
 * only shared state.
 */
package com.hp.hpl.ccs.jobserver.layout.pdm;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.SortByImageSize;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this class is used for covert the object class to an xml format input to the
 * PDM service
 * 
 * 
 */
public class PDMConverter {
	private static final Log log = LogFactory.getLog(PDMConverter.class);
	final static String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String composePDMContentXML(PDFContent pdf) {
		return pdf.toContentXML();
	}
	
	@SuppressWarnings("deprecation")
	public static List<PDFContent> composePDFContent(List<PageSemanticsMeta> psms, int maxImageCount, int maxParaPerArticle, int maxPageSemanticsCountPerPdf, ReportComponent reportComp) {
		log.info(":::[GenericReport-composePDFContent]composePDFContent START");

		List<PDFContent> pdfs=new ArrayList<PDFContent>();

		// A null or empty input returns an empty list.
		if (psms!=null && psms.size()>0) {
			int count=0;
			// Only this one PDFContent is ever created, so the returned list holds at most one
			// element.
			PDFContent pdf=new PDFContent(maxImageCount, maxParaPerArticle);

			pdf.setTaskInfoId(reportComp.getTaskId()+"");
			pdf.setResourceIdOfTaskInfo(reportComp.getResourceId());
			pdf.setSubResourceIdOfTaskInfo(reportComp.getSubResourceId());

			PageSemanticsVisitor visitor = null;
			for (PageSemanticsMeta ps : psms) {
				/**
				 * skip pages that have bytes but too few characters
				 */
				if (ps.getBytes()!=null && ps.getCharCount()<=ps.getMiscOptions().getMinArticleCharCount()) {
					continue;
				}

				// Zero counts as unset, so the first record with a non-zero feed id that gets past
				// the filter sets it, even if building its article then fails.
				if (pdf.getFeedId()==0) {
					pdf.setFeedId(ps.getFeedId());
				}
				if (pdf.getArticleDate()==null) {
					pdf.setArticleDate(ps.getItemDate());
				}

				try {
					log
							.info(":::[GenericReport-composePDFContent]ps.resourceId->"
									+ ps.getResourceId()
									+ ", ps.getPageSemantics()->"
									+ ps.getPageSemantics());

					// Any exception in this block is logged and the loop moves on. Steps already
					// done for this record, such as adding the article, are not undone.
					PDFArticle article = new PDFArticle(PagesemanticsUtil.getHtmlElementsFromPageSemantics(ps.getBytes()), ps.getMiscOptions(),ps.getResourceId());
					
					article.setTitle(ps.getTitle());
					article.setUrl(ps.getUrl());
					article.setLastUpdateDateTime(ps.getLastUpdateDateTime());
					article.setPublishDateTime(ps.getItemDate());
					
					pdf.setTryTimes(reportComp.getTryTimes());
					pdf.addArticle(article);
					pdf.addPsMetas(ps);
					// The image count adds up over all articles in the PDF.
					pdf.setImageCount(pdf.getImageCount()
							+ article.getImageCount());
					pdf.setGenerateOptions(reportComp.getGenerateOptions());
					pdf.setDataSelectOptions(reportComp.getDataSelectOptions());
					count++;
				} catch (Exception e) {
					log.error(":::[GenericReport-composePDFContent]msg->"
							+ e.getMessage(), e);
				}
			}

			// When every record was skipped or failed, nothing is added and the list is empty.
			if (pdf!=null && pdf.getArticles()!=null && pdf.getArticles().size()>0) {
				pdf.permutateArticles();
				log.info(":::[GenericReport-composePDFContent]add a new PDFContent.");
				pdfs.add(pdf);
			}
		}
		
		log.info(":::[GenericReport-composePDFContent]composePDFContent END. "+pdfs.size()+" PDFContent are composed.");
		return pdfs;
	}
	
	@SuppressWarnings("unused")
	@Deprecated
	private static List<ImageInfo> filterImages(List<ImageInfo> images, MiscOptions miscOptions) {
		// Set disposition as imageSize descend
		SortedSet<ImageInfo> imageInfoSet = new TreeSet<ImageInfo>(new SortByImageSize());
		List<ImageInfo> imageList = null;
		if (images != null && images.size() > 0) {
			for (int i = 0; i < images.size(); i++) {
				if (StringHelper.isEmpty(images.get(i).getAlt())
						|| !((images.get(i).getAlt().toLowerCase()
								.startsWith("http://ichart.finance.yahoo.com/t?s=")))) { // Do not use "ichart.finance.yahoo.com"
					if (images.get(i).getSize() < miscOptions.getMinImageSize()
							|| images.get(i).getSize() > miscOptions.getMaxImageSize()
							|| images.get(i).getWidth() < miscOptions.getMinImageWidth()
							|| images.get(i).getWidth() > miscOptions.getMaxImageWidth()) {

						continue;
					}
					if (imageInfoSet == null) {
						imageInfoSet = new TreeSet<ImageInfo>(new SortByImageSize());
					}
					imageInfoSet.add(images.get(i));
					
					if (imageList == null) {
						imageList = new ArrayList<ImageInfo>();
					}
					imageList.add(images.get(i));
				}
			}

		}
		return imageList;
	}
	
	@Deprecated
	private static List<ImageInfo> filterImagesToTheBiggestImage(List<ImageInfo> images) {
		List<ImageInfo> imageList = null;
		if (images != null && images.size() > 0) {
			int maxImageIndex = 0;
			long maxImageSize = 0;

			for (int i = 0; i < images.size(); i++) {
				if (StringHelper.isEmpty(images.get(i).getAlt())
						|| !((images.get(i).getAlt().toLowerCase()
								.startsWith("http://ichart.finance.yahoo.com/t?s=")))) { // Do not use "ichart.finance.yahoo.com"
					if (images.get(i).getSize() > maxImageSize) {
						maxImageIndex=i;
						maxImageSize=images.get(i).getSize();
					}
				}
			}
			
			
			if (maxImageSize>=ConfigProperties.getInstance().getLong("pdm.service.template.imageSize.min", 1024l)) {
				imageList = new ArrayList<ImageInfo>();
				imageList.add(images.get(maxImageIndex));
			}
		}
		return imageList;
	}

	@SuppressWarnings("unused")
	public static List<PDFContent> composePDFContentForMagazine(List<PageSemanticsMeta> pageSemanticsMetaList, int maxImageCount, int maxParaPerArticle){
		List<PDFContent> pdfContentList=new ArrayList<PDFContent>();
		
		if (pageSemanticsMetaList!=null && pageSemanticsMetaList.size()>0){
			PageSemanticsVisitor visitor = null;
			PDFContent pdfContent = new PDFContent(maxImageCount, maxParaPerArticle);
			for (int i=0; i<pageSemanticsMetaList.size(); i++){
				PageSemanticsMeta pageSemanticsMeta = pageSemanticsMetaList.get(i);
				// If it is not for the same user
				if (i>0 && pageSemanticsMeta.getUserIdForMagazine()!=pageSemanticsMetaList.get(i-1).getUserIdForMagazine()){
					// A group that gained no article is dropped when its user changes.
					if (pdfContent.getPsMetas()!=null && pdfContent.getArticles().size()>0){
						pdfContentList.add(pdfContent);
					}
					// Create a new one
					pdfContent = new PDFContent(maxImageCount, maxParaPerArticle);
				}
				
				// If the byte array is present but the char count is small, skip it; otherwise do composition
				if (pageSemanticsMeta.getBytes()!=null && pageSemanticsMeta.getCharCount()<=ConfigProperties.getInstance().getInt("pdf.process.minPageSemantics", 4096)){
					// do nothing
				}else{
					visitor = new PageSemanticsVisitor();
					try {
						// A throw from the traversal or from building the article skips only this
						// record.
						pageSemanticsMeta.getPageSemantics().accept(visitor);
						PDFArticle pdfArticle = new PDFArticle(PagesemanticsUtil.getHtmlElementsFromPageSemantics(pageSemanticsMeta.getBytes()), pageSemanticsMeta.getMiscOptions(),pageSemanticsMeta.getResourceId());
						pdfArticle.setTitle(pageSemanticsMeta.getTitle());
						pdfArticle.setUrl(pageSemanticsMeta.getUrl());
						
						
						pdfContent.addArticle(pdfArticle);
						pdfContent.addPsMetas(pageSemanticsMeta);
						
						// The article date depends only on the current time, not on the record,
						// and it is reset on every added article.
						pdfContent.setArticleDate(DateHelper.dayStart(ConverterHelper.getSomeday(System.currentTimeMillis(), -1)));
						
						pdfContent.setFeedId(pageSemanticsMeta.getUserIdForMagazine());
						// The first non-empty first-image of a group becomes its cover.
						if (StringHelper.isEmpty(pdfContent.getCoverImageURL())){
							pdfContent.setCoverImageURL(pageSemanticsMeta.getFirstImage());
						}
					} catch (Exception e) {
						log.error(":::[composePDFContentForMagazine]msg->"
								+ e.getMessage(), e);
					}
				}
			}
			
			// Flushes the last group, which the user-change check never reaches.
			if (pdfContent!=null && pdfContent.getArticles().size()>0){
				pdfContentList.add(pdfContent);
			}
		}
		return pdfContentList;
	}


	/**
	 * Formats in GMT. A null calendar gives null.
	 */
	public static String formatCalendar(Calendar calendar) {
		String strdate = null;
		final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (calendar != null)
			strdate = sdf.format(calendar.getTime());
		return strdate;
	}

	/**
	 * Formats the current time in UTC and parses it back in UTC, which gives now truncated to
	 * whole seconds. A ParseException prints a stack trace and returns null.
	 */
	public static Date GetUTCdatetimeAsDate() {
		// note: doesn't check for null
		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return sdf.parse(GetUTCdatetimeAsString());
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String GetUTCdatetimeAsString() {
		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf.format(new Date());

		return utcTime;
	}

	/**
	 * Formats epoch milliseconds in UTC.
	 */
	public static String GetUTCdatetimeAsString(long longvalue) {

		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		final String utcTime = sdf.format(new Date(longvalue));

		return utcTime;
	}
	
		/**
		 * Uses the America/New_York zone, so the offset follows daylight saving time and the
		 * result is local time there.
		 */
		public static String GetEDTdatetimeAsString(long longvalue) {
		//EDT
		final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		final String utcTime = sdf.format(new Date(longvalue));

		return utcTime;
	}
		
	/**
	 * No zone is set, so the text is read in the JVM default zone, unlike the UTC formatters. Text
	 * that fails to parse prints a trace and returns null.
	 */
	public static Date StringDateToDate(String StrDate)
	{
		Date dateToReturn = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);

		try
		{
			dateToReturn = dateFormat.parse(StrDate);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return dateToReturn;
	}
	
	
	/**
	 * Prints sample outputs of the helpers for a manual check.
	 */
	public static void main(String[] args){
		System.out.println(GetUTCdatetimeAsDate());
		System.out.println(GetUTCdatetimeAsString(1335153600000l));
		System.out.println(GetEDTdatetimeAsString(1335153600000l));
	}
}
