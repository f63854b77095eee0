package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.ReportCalcLogVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.pdm.ArticleOrderByCharCountComparable;
import com.hp.hpl.ccs.jobserver.layout.pdm.ArticleOrderByClosestCharCountComparable;
import com.hp.hpl.ccs.jobserver.layout.pdm.FeedItemOrderByCharCountComparable;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanUtils;

/**
 * Best selection in this version fills the main article rules first. It then expands a
 * PDM-selected sidebar prototype into one rule per chosen sidebar article.
 */
public class FeedItemDAOv8 extends FeedItemDAO {
	
	private static final Log log = LogFactory.getLog(FeedItemDAOv8.class);
	
	/**
	 * Static and shared by all instances. While true, the sidebar duplicate-image check runs
	 * regardless of the sub resource.
	 */
	private static boolean mustChkImag = true;

	
	// Builds the candidate lists for the main articles, runs the proper-article search,
	// selects the non-duplicate sidebar articles and their images, and fills in the article rules.
	public boolean findBestSelection(Map<Long, Article> ruleMap, 
									 Map<Long, FeedItemVOv2> finalSelectionArticleMap, 
									 Map<Long, List<FeedItemImageVO>> finalSelectionImageMap, 
									 Map<Long, List<FeedItemVOv2>> candidateArticleMap,
									 Map<String, List<FeedItemImageVO>> candidateImageMap, 
									 ReportComponent reportComponent,
									 List<TaskImageVO> oldTaskImages,
									 Map<Long, List<FeedItemImageVO>> feedItemImageMap,
									 boolean isAllowDuplicate,
									 ContentRules systemRule,
									 Map<String, Boolean> similarityMap,
									 Map<Long, FeedItemVOv2> candidateArticleStatusMap,
									 boolean isLooseRule,
									 StringBuilder selectionProcessDesc) throws DBException {
		
		boolean isFoundMatchedArticles = true;
		
		// These start values never change in this method, so the first search and every retry
		// begin at rule 0.
		Long articleRuleIndex = 0L;
		int candidateArticleIndexOfHigh = -1;
		int candidateArticleIndexOfLow = 0;
		// Shared by the first search and every retry below.
		Map<Long, Integer> articleRuleSelectedIndexMap = new HashMap<Long, Integer>();
		
		selectionProcessDesc.append("TaskId->").append(reportComponent.getTaskId()).append("\n").append("pdmOptionClippingFlag->" + reportComponent.isPdmOptionContentClippingFlag() + "\n\n");
	
		Map<Long, List<FeedItemImageVO>> nonUsedValidFeedItemImagesMap = new HashMap<Long, List<FeedItemImageVO>>();
		
		// get the fake sidebar, which must be the last article rule
		Article fakeSidebarArticle = null;
		// The sidebar prototype is taken to be the rule at key size-1, which assumes rule keys run
		// 0..n-1. When it is PDM-selected, it and its candidates are pulled out so the main
		// selection never tries to fill it. Both are put back after the main selection.
		Long fakeSidebarArticleIndex = -1L;
		List<FeedItemVOv2> candidatesForSidebar = null;
		if (ruleMap != null && ruleMap.size() > 0) {
			
			fakeSidebarArticleIndex = new Long((long) (ruleMap.size() - 1));
			fakeSidebarArticle = ruleMap.get(fakeSidebarArticleIndex);
			
			log.info("===================== fakeSidebarArticleIndex =====step 1=======" + fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
			
			if (fakeSidebarArticle != null) {
				if (fakeSidebarArticle.isSelectByPDM()) {
					ruleMap.remove(fakeSidebarArticleIndex);
					
					candidatesForSidebar = candidateArticleMap.get(fakeSidebarArticleIndex);
					candidateArticleMap.remove(fakeSidebarArticleIndex);
				} else {
					// A last rule that is not PDM-selected stays in ruleMap and is treated as an
					// ordinary main rule.
					fakeSidebarArticle = null;
				}
			}
		}
		
		/////////////////////////////////////////////////////////////////////////
		
		Map<Long, List<FeedItemVOv2>> newCandidateArticleMap = new HashMap<Long, List<FeedItemVOv2>>();
		
		if (ruleMap != null && ruleMap.size() > 0) {
			
			// Step 1 : process the candidate articles
			if (!StringHelper.isEmpty(reportComponent.getSystemRules().getMainArticles().getUseCloseCharCount()) && reportComponent.getSystemRules().getMainArticles().getUseCloseCharCount().equalsIgnoreCase("true")) {
				// Sort by closest char count; candidates with a qualifying image come first as image-required copies, followed by all candidates
				
				for (int i = 0; i < ruleMap.size(); i++) {
					Long articleIndex = new Long((long) i);
					
					if (candidateArticleMap.containsKey(articleIndex)) {
						List<FeedItemVOv2> rawCandidateArticles = candidateArticleMap.get(articleIndex);
						List<FeedItemVOv2> newCandidateArticles = new ArrayList<FeedItemVOv2>();
						
						// Sorts the caller's candidate list in place.
						Collections.sort(rawCandidateArticles, new ArticleOrderByClosestCharCountComparable());
						
						// Every candidate that has images and passes the rate check appears twice:
						// first as an image-required copy at the front, then in its plain form
						// from the raw list. For raw [A, B, C] where A and C qualify, the result
						// is [A*, C*, A, B, C].
						if (ruleMap.get(articleIndex).getTotalMaxFigCount().intValue() > 0) {
							
							for (int j = 0; j < rawCandidateArticles.size(); j++) {
								if (rawCandidateArticles.get(j) == null) {
									continue;
								}
								
								boolean isValidCandidateWithImage = false;
								String imageMapKey = articleIndex + "-" + rawCandidateArticles.get(j).getFeedItemId();
								if ((candidateImageMap.containsKey(imageMapKey)) &&
								    (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									
									// check the char count range
									if (rawCandidateArticles.get(j).getCloseCharCountRate() != null) {
										// With a max rate set, both bounds are compared, so such a
										// rule must also carry a min rate. With the max unset, a
										// min alone acts as a lower bound, and no bounds at all
										// accept any rate. A candidate without a rate never gets
										// an image-required copy.
										if (ruleMap.get(articleIndex).getMaxCloseCharCountRate() == null) {
											// example [null, 0.25] or [0.25, null]
											if (ruleMap.get(articleIndex).getMinCloseCharCountRate() != null && 
												rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) { // [0.25, null] 
												isValidCandidateWithImage = true;
											} else if (ruleMap.get(articleIndex).getMinCloseCharCountRate() == null) { // [null, 0.25]
												isValidCandidateWithImage = true;
											}
										} else { // example [0.25, 0.25]
											if ((rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) && 
											    (rawCandidateArticles.get(j).getCloseCharCountRate() <= ruleMap.get(articleIndex).getMaxCloseCharCountRate())) {
												isValidCandidateWithImage = true;
											}
										}
									}
								} 
								
								if (isValidCandidateWithImage) {
									FeedItemVOv2 candidateWithRequireImage = new FeedItemVOv2();
		    						// Spring's copyProperties makes a shallow copy, so the
		    						// imageRequired flag is set only on the copy and the raw
		    						// candidate keeps its own value.
		    						BeanUtils.copyProperties(rawCandidateArticles.get(j), candidateWithRequireImage);
		    						candidateWithRequireImage.setImageRequired(true);
		    						newCandidateArticles.add(candidateWithRequireImage);
								}
							}
						}
						
						newCandidateArticles.addAll(rawCandidateArticles);
						newCandidateArticleMap.put(articleIndex, newCandidateArticles);
						
						// Add selection process description
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("targetCharCount->").append(ruleMap.get(articleIndex).getMiddleCharCount()).append(", ").append("autoTrim->").append(ruleMap.get(articleIndex).isTrimContentInJobserver()).append(", ");
						if (!ruleMap.get(articleIndex).isTrimContentInJobserver()) {
							// The printed upper bound is the middle count times (1 + the report's
							// max rate). A middle count of 1000 with a max rate of 0.25 prints
							// 1250.0.
							selectionProcessDesc.append("closetCharCount rate->[").append(ruleMap.get(articleIndex).getCloseCharCountRate()).append("]").append(",").append(ruleMap.get(articleIndex).getMiddleCharCount().intValue() * (1.0 + reportComponent.getMaxCloseCharCountRate().doubleValue())).append("]\n");
						}
						
						if (newCandidateArticles != null && newCandidateArticles.size() > 0 ) {
							selectionProcessDesc.append(newCandidateArticles.size()).append(" candidate articles found.\n").append("The new sequence->");
							for (int m = 0; m < newCandidateArticles.size(); m++) {
								selectionProcessDesc.append(newCandidateArticles.get(m).getFeedItemId()).append("(").append(newCandidateArticles.get(m).getCharCount()).append("[").append(newCandidateArticles.get(m).getCloseCharCount()).append(", ").append(newCandidateArticles.get(m).getCloseCharCountRate()).append("]");
								
								String imageMapKey = articleIndex + "-" + newCandidateArticles.get(m).getFeedItemId();
								if (candidateImageMap.containsKey(imageMapKey) && (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									selectionProcessDesc.append(", pic");
								}
								selectionProcessDesc.append(")");
								if (m != (newCandidateArticles.size() -1)) {
									selectionProcessDesc.append(",");
								}
							}
							selectionProcessDesc.append("\n\n");
						} else {
							selectionProcessDesc.append(" no candidate articles found\n\n");
						}
					} else {
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("no candidate articles found\n\n");
					}
				}
				
			} else {
				// In this branch the raw candidate order is kept; no sort is applied.
				for (int i = 0; i < ruleMap.size(); i++) {
					Long articleIndex = new Long((long) i);
					if (candidateArticleMap.containsKey(articleIndex)) {
						List<FeedItemVOv2> rawCandidateArticles = candidateArticleMap.get(articleIndex);
						List<FeedItemVOv2> newCandidateArticles = new ArrayList<FeedItemVOv2>();
						
						if (ruleMap.get(articleIndex).getTotalMaxFigCount().intValue() > 0) {
							
							for (int j = 0; j < rawCandidateArticles.size(); j++) {
								if (rawCandidateArticles.get(j) == null) {
									continue;
								}
								
								boolean isValidCandidateWithImage = false;
								String imageMapKey = articleIndex + "-" + rawCandidateArticles.get(j).getFeedItemId();
								if ((candidateImageMap.containsKey(imageMapKey)) &&
								    (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									
									// Rules trimmed in the jobserver accept any candidate with
									// images, whatever its close char count rate.
									if (ruleMap.get(articleIndex).isTrimContentInJobserver()) { // ignore char count range
										isValidCandidateWithImage = true;
									} else {
										// check the char count range
										if (rawCandidateArticles.get(j).getCloseCharCountRate() != null) {
											if (ruleMap.get(articleIndex).getMaxCloseCharCountRate() == null) {
												// example [null, 0.25] or [0.25, null]
												if (ruleMap.get(articleIndex).getMinCloseCharCountRate() != null && 
													rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) { // [0.25, null] 
													isValidCandidateWithImage = true;
												} else if (ruleMap.get(articleIndex).getMinCloseCharCountRate() == null) { // [null, 0.25]
													isValidCandidateWithImage = true;
												}
											} else { // example [0.25, 0.25]
												if ((rawCandidateArticles.get(j).getCloseCharCountRate() >= ruleMap.get(articleIndex).getMinCloseCharCountRate()) && 
												    (rawCandidateArticles.get(j).getCloseCharCountRate() <= ruleMap.get(articleIndex).getMaxCloseCharCountRate())) {
													isValidCandidateWithImage = true;
												}
											}
										}
									}
								} 
								
								if (isValidCandidateWithImage) {
									FeedItemVOv2 candidateWithRequireImage = new FeedItemVOv2();
		    						BeanUtils.copyProperties(rawCandidateArticles.get(j), candidateWithRequireImage);
		    						candidateWithRequireImage.setImageRequired(true);
		    						newCandidateArticles.add(candidateWithRequireImage);
								}
							}
						}
						
						newCandidateArticles.addAll(rawCandidateArticles);
						newCandidateArticleMap.put(articleIndex, newCandidateArticles);
						
						// Add selection process description
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("targetCharCount->").append(ruleMap.get(articleIndex).getMiddleCharCount()).append(", ").append("autoTrim->").append(ruleMap.get(articleIndex).isTrimContentInJobserver()).append(", ");
						if (!ruleMap.get(articleIndex).isTrimContentInJobserver()) {
							selectionProcessDesc.append("closetCharCount rate->[").append(ruleMap.get(articleIndex).getCloseCharCountRate()).append("]").append(",").append(ruleMap.get(articleIndex).getMiddleCharCount().intValue() * (1.0 + reportComponent.getMaxCloseCharCountRate().doubleValue())).append("]\n");
						}
						
						if (newCandidateArticles != null && newCandidateArticles.size() > 0 ) {
							selectionProcessDesc.append(newCandidateArticles.size()).append(" candidate articles found.\n").append("The new sequence->");
							for (int m = 0; m < newCandidateArticles.size(); m++) {
								selectionProcessDesc.append(newCandidateArticles.get(m).getFeedItemId()).append("(").append(newCandidateArticles.get(m).getCharCount()).append("[").append(newCandidateArticles.get(m).getCloseCharCount()).append(", ").append(newCandidateArticles.get(m).getCloseCharCountRate()).append("]");
								
								String imageMapKey = articleIndex + "-" + newCandidateArticles.get(m).getFeedItemId();
								if (candidateImageMap.containsKey(imageMapKey) && (candidateImageMap.get(imageMapKey) != null && candidateImageMap.get(imageMapKey).size() > 0)) {
									selectionProcessDesc.append(", pic");
								}
								selectionProcessDesc.append(")");
								if (m != (newCandidateArticles.size() -1)) {
									selectionProcessDesc.append(",");
								}
							}
							selectionProcessDesc.append("\n\n");
						} else {
							selectionProcessDesc.append(" no candidate articles found\n\n");
						}
					} else {
						selectionProcessDesc.append("articleIndex->" + articleIndex).append(", ").append("no candidate articles found\n\n");
					}
				}
			}
		} else {
			selectionProcessDesc.append("No valid candidate articles found\n\n");
		}
		
		/////////////////////////////////////////////////////////////////////////////
		
		// Step 2 : article selection
		selectionProcessDesc.append("============================================================\n");
		
		findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh,
				          ruleMap, finalSelectionArticleMap, finalSelectionImageMap, 
				          newCandidateArticleMap, candidateImageMap, 
				          articleRuleSelectedIndexMap, 
				          nonUsedValidFeedItemImagesMap, reportComponent, 
				          oldTaskImages, feedItemImageMap, isAllowDuplicate, 
				          similarityMap, candidateArticleStatusMap, isLooseRule,
				          selectionProcessDesc);
		
		// 3. step 3: check the status
		boolean isNotSelected = false;
		// Success needs a non-null selection for every key from 0 to size-1, and any size mismatch
		// counts as failure. This assumes the rule keys run contiguously from 0.
		if (ruleMap.size() == finalSelectionArticleMap.size()) {
			for (int i = 0; i < ruleMap.size(); i++) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(new Long((long) i));
				if (feedItem == null) {
					isNotSelected = true;
					break;
				}
			}
		} else {
			isNotSelected = true;
		}
		
		selectionProcessDesc.append("\n").append("Main Article Selection ").append((isNotSelected ? "fails" : "succeeds")).append("\n").append("=============================").append("\n\n");
	    // Each retry removes the highest-numbered rule for good and runs the search again, so the
	    // caller's ruleMap shrinks. Dropping stops at a rule marked needPopulate or when no rules
	    // remain, and the result then stays a failure.
	    if (isNotSelected) {
	    	// drop the last rule set
	        while (isNotSelected) {
	        	
	        	if (ruleMap == null || ruleMap.size() <= 0) {
					break;
				}
	        	
	        	Long lastArticleIndex = new Long((long)(ruleMap.size() - 1));
	        	
	        	if (ruleMap.get(lastArticleIndex).isNeedPopulate()) {
	        		break;
	        	}
	        	
	        	ruleMap.remove(lastArticleIndex);
		        
	        	selectionProcessDesc.append("============================================================\n");
	        	
		        // The same start indices, index map, image map and selection maps as the first
		        // attempt are passed again; none of them is reset between retries.
		        findProperArticle(articleRuleIndex, candidateArticleIndexOfLow, candidateArticleIndexOfHigh,
			        			  ruleMap, finalSelectionArticleMap, finalSelectionImageMap, 
					              newCandidateArticleMap, candidateImageMap, 
					              articleRuleSelectedIndexMap, 
					              nonUsedValidFeedItemImagesMap, reportComponent, 
					              oldTaskImages, feedItemImageMap, isAllowDuplicate, 
					              similarityMap, candidateArticleStatusMap, isLooseRule,
					              selectionProcessDesc);
		        
		        isNotSelected = false;
		        if (ruleMap.size() == finalSelectionArticleMap.size()) {
		    		for (int i = 0; i < ruleMap.size(); i++) {
		    			FeedItemVOv2 feedItem = finalSelectionArticleMap.get(new Long((long) i));
		    			if (feedItem == null) {
		    				isNotSelected = true;
		    				break;
		    			}
		    		}
		    	} else {
		    		isNotSelected = true;
		    	}

		    	selectionProcessDesc.append("\n").append("Main Article Selection ").append((isNotSelected ? "fails" : "succeeds")).append("\n").append("=============================").append("\n\n");
	        }
	    }
	    
	    // Log Selection Process Desc
	    
	    ReportCalcLogVO logVo = new ReportCalcLogVO();
		logVo.setTaskId(reportComponent.getTaskId());
		logVo.setClientId(reportComponent.getClientId());
		logVo.setResourceId(reportComponent.getResourceId() + "");
		
		// Ids come out in HashMap order, not in rule order.
		List<FeedItemVOv2> selectionList = new ArrayList<FeedItemVOv2>(finalSelectionArticleMap.values());
		StringBuilder selectionids = new StringBuilder();
		for (int i = 0; i < selectionList.size(); i++) {
			selectionids.append(selectionList.get(i).getFeedItemId());
			
			if (i != (selectionList.size() -1)) {
				selectionids.append(",");
			}
		}
		
		try {
			// An encoding failure only prints the stack trace. The row is still inserted, without
			// step comments.
			logVo.setStepComments(((isLooseRule ? "Loose Rule, " : "") + "Select the non-duplicates for main articles. The feeditem ids are " + (StringHelper.isEmpty(selectionids.toString()) ? "none" : selectionids.toString()) + ". " 
			+ "isUseTextSimilarityCalc: " + reportComponent.isUseTextSimilarityCalc() + "\n"
			+ "Threshold: " + (reportComponent.getTodayThreshold() != null ? reportComponent.getTodayThreshold() : "") + "\n"
			+ "isCheckSameArticleTitle: " + reportComponent.isCheckSameArticleTitle() + "\n"
			+ selectionProcessDesc.toString()
			+ "").getBytes(ConfigProperties.charset));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		logVo.setCreateDatetime(DateHelper.now());
		// Written whether the selection succeeded or failed.
		DataHelper2.insertReportCalcLogToDB(logVo);
	    
	    // ------------------------------------ Start - Add the sidebar --------------------------------------
	    
	    if (fakeSidebarArticle != null ) {
	    	// Restored whether or not the main selection succeeded. If the sidebar is then not
	    	// filled, the prototype has no selection and the final pass reports a failed match.
	    	ruleMap.put(fakeSidebarArticleIndex, fakeSidebarArticle);
	    	candidateArticleMap.put(fakeSidebarArticleIndex, candidatesForSidebar);
	    }
	    // Under the loose rule the sidebar is filled even if the main article selection failed
	    if ((isLooseRule || !isNotSelected) && fakeSidebarArticle != null) {
	    
	    	// 1. re-add the prototype : added if sidebar rule is available
	    	ruleMap.put(new Long(fakeSidebarArticleIndex), fakeSidebarArticle);
	    	
	    	log.info("===================== fakeSidebarArticleIndex ======step 2=======" + fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
	    	
	    	List<FeedItemVOv2> candidateSidebarArticles = candidateArticleMap.get(fakeSidebarArticleIndex);
	    	Map<Long, FeedItemVOv2> candidateArticleStatusMapForSidebarArticles = new HashMap<Long, FeedItemVOv2>();
	    	if (candidateSidebarArticles != null && candidateSidebarArticles.size() > 0) {
	    		// Duplicate feedItemIds are collapsed, and the first occurrence is kept.
	    		for (FeedItemVOv2 element : candidateSidebarArticles) {
	    			if (!candidateArticleStatusMapForSidebarArticles.containsKey(element.getFeedItemId())) {
	    				candidateArticleStatusMapForSidebarArticles.put(element.getFeedItemId(), element);
	    			}
	    		}
	    		
	    		// 2. keep the sidebar candidates that are not duplicates
	    		List<FeedItemVOv2> selectedSidebarArticleList = findNonDuplicatesForSidebar(candidateArticleStatusMapForSidebarArticles, 
		    		        														 		finalSelectionArticleMap, finalSelectionImageMap, 
		    		        														 		candidateImageMap, reportComponent, 
		    		        														 		similarityMap, candidateArticleStatusMap, isLooseRule,
		    		        														 		selectionProcessDesc);
		    	
	    		// The first getMaxArticleCount articles in this order are the ones placed below.
	    		Collections.sort(selectedSidebarArticleList, new FeedItemOrderByCharCountComparable());
	    		
	    		logVo = new ReportCalcLogVO();
	    		logVo.setTaskId(reportComponent.getTaskId());
	    		logVo.setClientId(reportComponent.getClientId());
	    		logVo.setResourceId(reportComponent.getResourceId() + "");
	    		
	    		StringBuilder ids = new StringBuilder();
	    		
	    		if (selectedSidebarArticleList != null && selectedSidebarArticleList.size() > 0) {
	    			for (int i = 0; i < selectedSidebarArticleList.size(); i++) {
	    				ids.append(selectedSidebarArticleList.get(i).getFeedItemId());
	    				if (i != (selectedSidebarArticleList.size() -1)) {
	    					ids.append(",");
	    				}
	    			}
	    		}
	    		
	    		try {
		    			logVo.setStepComments(((isLooseRule ? "Loose Rule, " : "") + "Select the non-duplicates for sidebar candidate articles. The feeditem ids are " + (StringHelper.isEmpty(ids.toString()) ? "none" : ids.toString()) + ". "
		    			+ "isUseTextSimilarityCalc: " + reportComponent.isUseTextSimilarityCalc() + "\n"
						+ "Threshold: " + (reportComponent.getTodayThreshold() != null ? reportComponent.getTodayThreshold() : "") + "\n"
						+ "isCheckSameArticleTitle: " + reportComponent.isCheckSameArticleTitle() + "\n"
		    			+ "").getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
	    		
		    	// 3. add all selected sidebar articles to candidateArticleMap
				candidateArticleMap.put(new Long(ruleMap.size()), selectedSidebarArticleList);
			 	
	    		// 4. log: the actual candidate articles for sidebar
			 	logVo = new ReportCalcLogVO();
				logVo.setTaskId(reportComponent.getTaskId());
				logVo.setClientId(reportComponent.getClientId());
				logVo.setResourceId(reportComponent.getResourceId() + "");
				
				try {
					logVo.setStepComments(((isLooseRule ? "Loose Rule, " : "") + "Sidebar Articles" + ". Best Selection->Actual candidate articles - " + ids.toString()).getBytes(ConfigProperties.charset));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				logVo.setCreateDatetime(DateHelper.now());
				DataHelper2.insertReportCalcLogToDB(logVo);
		    	
	    	// 5. get the candidate images of the sidebar articles
	    	
	    	List<FeedItemImageVO> uniqueImageList = new ArrayList<FeedItemImageVO>(); 
	    	Map<FeedItemImageVO, FeedItemImageVO> jnaDuplicateSelectedImageMap = new HashMap<FeedItemImageVO, FeedItemImageVO>();
	    	Map<FeedItemImageVO, TaskImageVO> jnaDuplicateTaskImageMap = new HashMap<FeedItemImageVO, TaskImageVO>();
	    	
	    	// get the first qualified images for each sidebar article
			List<FeedItemImageVO> sidebarCanidateImages = new ArrayList<FeedItemImageVO>();
			
			for (int i = 0; i < selectedSidebarArticleList.size(); i++) {

				// Sidebar images are looked up under the prototype's index, in the same
				// "ruleIndex-feedItemId" key format used for main candidates.
				List<FeedItemImageVO> candidateImagesForEachSidebarArticle = candidateImageMap.get(fakeSidebarArticleIndex + "-" + selectedSidebarArticleList.get(i).getFeedItemId());
				if (candidateImagesForEachSidebarArticle != null && candidateImagesForEachSidebarArticle.size() > 0) {
					
					for (int j = 0; j < candidateImagesForEachSidebarArticle.size(); j++) {
						// only images larger than 100 x 100 qualify
						if (candidateImagesForEachSidebarArticle.get(j).getImageHeight().intValue() > 100L && candidateImagesForEachSidebarArticle.get(j).getImageWidth().intValue() > 100L) {
							
							sidebarCanidateImages.add(candidateImagesForEachSidebarArticle.get(j));
							
							// keep only the first qualified image of each article
							break;
							
						}
				    }
				}
			}
			
			// 1. describe the candidate images
			StringBuilder sidebarCandidateImageIds = getFeedItemImageInfo(sidebarCanidateImages);
			selectionProcessDesc.append("SidebarCandidateImage Count->").append(sidebarCanidateImages.size()).append(", ").append("They are ").append(sidebarCandidateImageIds.toString()).append("\n\n");
			
			// duplicate images are checked only for these sub resources
			boolean isNeedChkDupImage = true;
			// Only these four sub resource ids turn the check on; a null sub resource id turns it
			// off.
			if (null == reportComponent.getSubResourceId() || reportComponent.getSubResourceId().longValue() != 1055L && reportComponent.getSubResourceId().longValue() != 1053L && reportComponent.getSubResourceId().longValue() != 1070L && reportComponent.getSubResourceId().longValue() != 1071L) {
				isNeedChkDupImage = false;
			}
			
			//--------------------------------------------------------------------------------------------------------------------------------------------------------------

			if (mustChkImag || isNeedChkDupImage) {

				// 2. Find the unique images( compare with old task and selected main article)
				checkDuplicateImagesForFakeSidebar(oldTaskImages, finalSelectionImageMap, sidebarCanidateImages, jnaDuplicateTaskImageMap, jnaDuplicateSelectedImageMap, uniqueImageList, reportComponent);
				
				selectionProcessDesc.append("Image Checking(sidebar images) via MAP with oldTaskImage and selected main articles' images, ").
				append("oldTaskImagesCount->").append(oldTaskImages != null && oldTaskImages.size() > 0 ? oldTaskImages.size() : 0).
				append(", finalSelectionImageCount->").append(!finalSelectionImageMap.isEmpty() ? finalSelectionImageMap.size() : 0).
				append(", sidebarCanidateImagesCount->").append(sidebarCanidateImages != null && sidebarCanidateImages.size() > 0 ? sidebarCanidateImages.size() : 0).
				append(", jnaDuplicateImageMapCount->").append(jnaDuplicateTaskImageMap != null ? jnaDuplicateTaskImageMap.size() : 0).append(", ").
				append("uniqueImageListCount->").append(uniqueImageList != null ? uniqueImageList.size() : 0).append(".\n");
			
				if (sidebarCanidateImages != null && sidebarCanidateImages.size() > 0) {
					
					// PRINT ALL RELEVANT INFO
					selectionProcessDesc.append("The old/relevant task images->").append((oldTaskImages != null && oldTaskImages.size() > 0 ? "\n" : "")).append(getTaskImageInfo(oldTaskImages)).append("\n\n").
						append("Current Selection Images->").append(getFeedItemImageInfo(finalSelectionImageMap)).append("\n\n").
						append("Candidate Images(sidebar)->").append(getFeedItemImageInfo(sidebarCanidateImages)).append("\n\n").
						append("Duplicate Images with old/relevant task images(sidebar article)->").append(getDuplicateImageInfo(jnaDuplicateTaskImageMap)).append("\n\n").
						append("Duplicate Images with selected images(sidebar article)->").append(getDuplicateImageInfoWithSelectedImages(jnaDuplicateSelectedImageMap)).append("\n\n").
						append("Found Unique Images(sidebar)->").append(getFeedItemImageInfo(uniqueImageList)).append("\n\n");
				} else {
					selectionProcessDesc.append("\n\n");
				}
				
				selectionProcessDesc.append("After Comparing Image with MAP\n");
			} else {
				// The same list object is used, not a copy.
				uniqueImageList = sidebarCanidateImages;
				selectionProcessDesc.append("Not Image Checking(Use the current images), ").append("uniqueImageListCount->").append(uniqueImageList != null ? uniqueImageList.size() : 0).append("\n");
			}
			
			StringBuilder uniqueSidebarImageIds = getFeedItemImageInfo(uniqueImageList);
			selectionProcessDesc.append("Selected Sidebar Images Count->").append(uniqueImageList.size()).append(", ").append("They are ").append(uniqueSidebarImageIds.toString()).append("\n\n");
			
				// 3. make the unique images map
				Map<Long, FeedItemImageVO> uniqueSidebarImagesMap = new HashMap<Long, FeedItemImageVO>();
				if (uniqueImageList != null && uniqueImageList.size() > 0) {
					for (int i = 0; i < uniqueImageList.size(); i++) {
						// Keyed by feedItemId. Each sidebar article contributes at most one image,
						// so no entry is overwritten.
						uniqueSidebarImagesMap.put(uniqueImageList.get(i).getFeedItemId(), uniqueImageList.get(i));
					}
				}

		   	// candidate article to selected article
			// use the max sidebar count
		   	Long ruleIndex = new Long(fakeSidebarArticleIndex);
		   	
	    	log.info("===================== fakeSidebarArticleIndex ====step 3=========" + fakeSidebarArticleIndex + ", taskId->" + reportComponent.getTaskId());
			
		   	// When no sidebar article survives, nothing replaces the prototype. It then stays in
		   	// ruleMap without a selection, and the final pass reports a failed match.
		   	for (int m = 0; m < selectedSidebarArticleList.size() && m < fakeSidebarArticle.getMaxArticleCount(); m++) {
				
				// clone the prototype then put it to ruleMap
				Article newArticleRule = copyFakeSidebarArticle(ruleIndex, fakeSidebarArticle);
				newArticleRule.setUsedFeedItemId(selectedSidebarArticleList.get(m).getFeedItemId());
				
				// Sidebar articles are recorded under the cloned rule's index, after the main
				// articles.
				finalSelectionArticleMap.put(ruleIndex, selectedSidebarArticleList.get(m));
				
				if (uniqueSidebarImagesMap.containsKey(selectedSidebarArticleList.get(m).getFeedItemId())) {
					
					newArticleRule.setUsedImageUrls(new String[] {uniqueSidebarImagesMap.get(selectedSidebarArticleList.get(m).getFeedItemId()).getImageUrl()});
					
					List<FeedItemImageVO> selectedImages = new ArrayList<FeedItemImageVO>();
					selectedImages.add(uniqueSidebarImagesMap.get(selectedSidebarArticleList.get(m).getFeedItemId()));
					
					// add image to finalSelectionImageMap
					finalSelectionImageMap.put(selectedSidebarArticleList.get(m).getFeedItemId(), selectedImages);
				}
				
				// add the new article to ruleMap
				ruleMap.put(ruleIndex, newArticleRule);
				
				ruleIndex = ruleIndex + 1;
			}
	    }
	    }
	    // ------------------------------------ End - Add the sidebar --------------------------------------
	    
		// final : set the final main article
		
		Iterator<Long> ruleMapKeyIterator = ruleMap.keySet().iterator();
		while (ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem != null) {
					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						
						// use the local path where the image has no url
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = StringHelper.isEmpty(image.getImageUrl()) ? image.getImageLocalPath() : image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i += 1;
						}
						
						articleRule.setUsedImageUrls(usedImageUrls);
					}
					
	    	        log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: " + "articleRuleIndex->" + ruleMapKey + ", feeditemId->" + articleRule.getUsedFeedItemId() + ", images->" + (articleRule.getUsedImageUrls() != null && articleRule.getUsedImageUrls().length > 0 ? articleRule.getUsedImageUrls()[0] : "") + ", title->" + articleRule.getUsedArticleTitle());
				} else {
					log.info("[BestSelection-findProperArticle]taskId->" + reportComponent.getTaskId() + ", finalSelection: " + "articleRuleIndex->" + ruleMapKey + ", proper article not found.");
				}
			}
		}
		
		List<Article> selectedMainArticles = new ArrayList<Article>();   // For checking if the largest or smallest article image is required
		
		ruleMapKeyIterator = ruleMap.keySet().iterator();
		while (ruleMapKeyIterator.hasNext()) {
			Long ruleMapKey = ruleMapKeyIterator.next();
			
			Article articleRule = ruleMap.get(ruleMapKey);
			if (finalSelectionArticleMap.containsKey(ruleMapKey)) {
				FeedItemVOv2 feedItem = finalSelectionArticleMap.get(ruleMapKey);
				if (feedItem != null) {

					articleRule.setUsedFeedItemId(feedItem.getFeedItemId());
					articleRule.setUsedArticleCharCount(feedItem.getCharCount().intValue());
					articleRule.setUsedArticleWordCount(feedItem.getWordCount().intValue());
					articleRule.setUsedArticleTitle(feedItem.getFeedItemHeadline());
					// Stored both as a "yyyy-MM-dd HH:mm:ss" string and as the raw datetime.
					articleRule.setPublishDateStr(DateHelper.toString(feedItem.getPublishDatetime(), "yyyy-MM-dd HH:mm:ss"));
					articleRule.setPublishDatetime(feedItem.getPublishDatetime());
					articleRule.setPageSemanticsInfo(PagesemanticsUtil.getHtmlElementsFromPageSemantics(feedItem.getFeedItemData()));
					articleRule.getPageSemanticsInfo().setContent(feedItem.getTextNodeData());
					
					// set the page semantics
					articleRule.getPageSemanticsInfo().setPageSemantics(feedItem.getFeedItemData());
					articleRule.setFound(true);
					// ------------------------------------- PRODUCT CANDIDATE ARTICLES META ---------------------------------------------
					PageSemanticsMeta psm = new PageSemanticsMeta(feedItem.getFeedItemId(), feedItem.getFeedItemData());
				
					psm.setCharCount(feedItem.getCharCount());
					psm.setMiscOptions(new MiscOptions());
					psm.setTitle(feedItem.getFeedItemHeadline());
					psm.setItemDate(feedItem.getPublishDatetime());
					psm.setUrl(feedItem.getFeedItemUrl());
					// feedId falls back to 0 when the item has no feed info.
					psm.setFeedId(feedItem.getFeedInfo() != null ? feedItem.getFeedInfo().getFeedId() : 0L);
					psm.setLastUpdateDateTime(feedItem.getLastUpdateDatetime());
					psm.setWordCount(feedItem.getWordCount());
							
					articleRule.setPsm(psm);
					// -------------------------------------------------------------------------------------------------
				} else {
					isFoundMatchedArticles = false;
				}
				
				if (feedItem != null && finalSelectionImageMap.containsKey(feedItem.getFeedItemId())) { 
					int articleRuleMaxRequiredFigCount = articleRule.getMaxRequiredFig() != null ? articleRule.getMaxRequiredFig().intValue() : 0;
					int articleRuleMaxOptionalFigCount = articleRule.getMaxOptionalFig() != null ? articleRule.getMaxOptionalFig().intValue() : 0;
					int articleRuleMaxInlineFigCount = articleRule.getMaxInlineFig() != null ? articleRule.getMaxInlineFig().intValue() : 0;
					
					int articleRuleMinRequiredFigCount = articleRule.getMinRequiredFig() != null ? articleRule.getMinRequiredFig().intValue() : 0;
					int articleRuleMinOptionalFigCount = articleRule.getMinOptionalFig() != null ? articleRule.getMinOptionalFig().intValue() : 0;
					int articleRuleMinInlineFigCount = articleRule.getMinInlineFig() != null ? articleRule.getMinInlineFig().intValue() : 0;
					
					int requiredFigCount = 0;
					int optionalFigCount = 0;
					int inlineFigCount = 0;
					
					List<FeedItemImageVO> selectedImages = finalSelectionImageMap.get(feedItem.getFeedItemId());
					if (selectedImages != null && selectedImages.size() > 0) {
						Map<String, FeedItemImageVO> selectedImageMap = new HashMap<String, FeedItemImageVO>();
						String[] usedImageUrls = new String[selectedImages.size()];
						int i = 0;
						for (FeedItemImageVO image : selectedImages) {
							usedImageUrls[i] = image.getImageUrl();
							selectedImageMap.put(usedImageUrls[i], image);
							i += 1;
						}
						
						articleRule.setUsedImageUrls(usedImageUrls);
						
						List<ImageInfo> selectedImageInfoList = new ArrayList<ImageInfo>();
						
						// Page images are matched to selected images by comparing src with the
						// selected imageUrl. Page images that were not selected are dropped when
						// the list is replaced below.
						for (ImageInfo imageInfo : articleRule.getPageSemanticsInfo().getImageList()) {
							if (selectedImageMap.containsKey(imageInfo.getSrc())) {
								// For PDM rules every matched image gets the same type. It is
								// taken from the first of the required, optional and inline figure
								// specs that is non-empty and not "0 0". No count limit applies,
								// and when all three are empty the image is still kept with its
								// type unchanged.
								if (articleRule.isSelectByPDM()) {
									if (!StringHelper.isEmpty(articleRule.getRequired_fig()) && !articleRule.getRequired_fig().equalsIgnoreCase("0 0")) {
										imageInfo.setImageType(1); // Floating Image
										imageInfo.setFloatingImageType("required");
										requiredFigCount += 1;
									} else if (!StringHelper.isEmpty(articleRule.getOptional_fig()) && !articleRule.getOptional_fig().equalsIgnoreCase("0 0")) {
										imageInfo.setImageType(1); // Floating Image
										imageInfo.setFloatingImageType("optional");
										optionalFigCount += 1;
									} else if (!StringHelper.isEmpty(articleRule.getInline_fig()) && !articleRule.getInline_fig().equalsIgnoreCase("0 0")) {
										imageInfo.setImageType(2); // Inline Image
										inlineFigCount += 1;
									}
									selectedImageInfoList.add(imageInfo);
								} else {
									// Non-PDM rules fill required slots first, then optional, then
									// inline. While required slots remain, an image whose
									// width/height ratio is below floatFigWHRatioValue is skipped
									// outright rather than falling through to optional or inline.
									if (articleRuleMaxRequiredFigCount > requiredFigCount) { 
										if (imageInfo.getRatio() >= articleRule.getFloatFigWHRatioValue()) {
											imageInfo.setImageType(1); // Floating Image
											imageInfo.setFloatingImageType("required");
											selectedImageInfoList.add(imageInfo);
											requiredFigCount += 1;
										}
									} else if (articleRuleMaxOptionalFigCount > optionalFigCount) {
										imageInfo.setImageType(1); // Floating Image
										imageInfo.setFloatingImageType("optional");
										selectedImageInfoList.add(imageInfo);
										optionalFigCount += 1;
									} else if (articleRuleMaxInlineFigCount > inlineFigCount) { 
										imageInfo.setImageType(2); // Inline Image
										imageInfo.setFloatingImageType("");
										selectedImageInfoList.add(imageInfo);
										inlineFigCount += 1;
									}
								}
							}
						}
						
						articleRule.getPageSemanticsInfo().setImageList(selectedImageInfoList);
					
						if (selectedImageInfoList != null && selectedImageInfoList.size() > 0) {
							// Only main rules with images are gathered, and only when the
							// largest-article or smallest-article flag is on.
							if (articleRule.getType() == "main") {
								if ((!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForLargestArticle()) &&  systemRule.getMainArticles().getImageRequiredForLargestArticle().trim().equalsIgnoreCase("true")) || (!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForSmallestArticle()) && systemRule.getMainArticles().getImageRequiredForSmallestArticle().trim().equalsIgnoreCase("true"))) {
									selectedMainArticles.add(articleRule);
								}	
							}
						}

						// Images info log
						log.info("taskId->" + reportComponent.getTaskId() + ", articleRule-index -> " + articleRule.getId() + ", image count->" + selectedImageInfoList.size());
						
						// Too few images makes the whole result false but keeps this rule's
						// selection. With minimums of 1 required, 1 optional and 0 inline, a rule
						// with one image fails.
						if (selectedImageInfoList.size() < articleRuleMinRequiredFigCount + articleRuleMinOptionalFigCount + articleRuleMinInlineFigCount) { 
							isFoundMatchedArticles = false;
						}
					}
				} else {
					
					// Clears the page images so an article without selected images carries none
					// forward. pageSemanticsInfo can be null when the rule has no selection.
					if (articleRule.getPageSemanticsInfo() != null) {
						articleRule.getPageSemanticsInfo().setImageList(new ArrayList<ImageInfo>());
					}
				}
				
			} else {
				isFoundMatchedArticles = false;
			}
		}
		
		// Check image: if largest article image is required?
		if (selectedMainArticles != null && selectedMainArticles.size() > 0) {
			// After sorting, index 0 is treated as the smallest article and the last as the
			// largest. When both flags are on and only one article was gathered, that article gets
			// both.
			Collections.sort(selectedMainArticles, new ArticleOrderByCharCountComparable());
			
			if (!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForLargestArticle()) && systemRule.getMainArticles().getImageRequiredForLargestArticle().trim().equalsIgnoreCase("true")) {
				// Mark the floating images of the largest article as required
				List<ImageInfo> imageList = selectedMainArticles.get(selectedMainArticles.size() - 1).getPageSemanticsInfo().getImageList();
				
				if (imageList != null && imageList.size() > 0) {
					for (ImageInfo imageInfo : imageList) {
						// Only floating images (type 1) are promoted; inline images keep their
						// type.
						if (imageInfo.getImageType() == 1) {
							imageInfo.setFloatingImageType("required");
						}	
					}
				}
			}
			
			if (!StringHelper.isEmpty(systemRule.getMainArticles().getImageRequiredForSmallestArticle()) && systemRule.getMainArticles().getImageRequiredForSmallestArticle().trim().equalsIgnoreCase("true")) {
				// Mark the floating images of the smallest article as required
				List<ImageInfo> imageList = selectedMainArticles.get(0).getPageSemanticsInfo().getImageList();
				
				if (imageList != null && imageList.size() > 0) {
					for (ImageInfo imageInfo : imageList) {
						if (imageInfo.getImageType() == 1) {
							imageInfo.setFloatingImageType("required");
						}	
					}
				}
			}
		}
		
		// The sidebar rules, from the prototype's index up to size-1, are handed to the first
		// sidebar of the system rule, and only when every rule matched.
		if (isFoundMatchedArticles && fakeSidebarArticle != null) {
			
			List<Article> fakeSidebarArticles = new ArrayList<Article>();
			Long ruleIndex = new Long(fakeSidebarArticleIndex);
			while (ruleIndex < ruleMap.size()) {
				fakeSidebarArticles.add(ruleMap.get(ruleIndex));
				ruleIndex = ruleIndex + 1;
			}
			
			((Sidebar) systemRule.getSidebars().getSidebar().get(0)).setArticle(fakeSidebarArticles);
		}
		
		// True only when every rule in ruleMap has a selection and enough images. The rule map and
		// selection maps are filled either way.
		return isFoundMatchedArticles;
	}
}
