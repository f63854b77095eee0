package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.helper.ZipUtil;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.layout.bean.ArticleSelectionStepVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemVOv2;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskArticleVO;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskImageVO;
import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.util.TextSimilarityUtil;
import com.hp.hpl.ccs.jobserver.util.CloudUtil;
import com.hp.hpl.ccs.model.TaskInfo;
import com.hp.hpl.ccs.util.ConverterHelper;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;
import com.hp.hpl.helper.resource.FileHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FeedItemDAOv8 extends FeedItemDAO {

	/**
	 * While false, generateZipUrl returns "" without writing any file.
	 */
	public static boolean IS_NEED_GENERATE_ZIPFILE = false;

	/**
	 * Builds a placeholder sidebar article marked as selected by PDM. The figure range is "0 "
	 * plus the maximum, so 3 gives "0 3". The image type is matched ignoring case, an empty type
	 * defaults to inline, and any other type sets no figure field.
	 */
	private Article initialFakeSidebarArticle(int articleIndex, 
			Sidebar sidebar, 
			int maxSideBarArticleCount){
		Article fakeSidebarArticle = new Article();
		fakeSidebarArticle.setSelectByPDM(true);
		fakeSidebarArticle.setType("sidebar");
		fakeSidebarArticle.setId(articleIndex);
		fakeSidebarArticle.setMaxArticleCount(maxSideBarArticleCount);
		
		String figNumber = "0 "+maxSideBarArticleCount;
		if(!StringHelper.isEmpty(sidebar.getImage_type())){
			if(sidebar.getImage_type().equalsIgnoreCase("required_fig")){
				fakeSidebarArticle.setRequired_fig(figNumber);
			}else if(sidebar.getImage_type().equalsIgnoreCase("optional_fig")){
				fakeSidebarArticle.setOptional_fig(figNumber);
			}else if(sidebar.getImage_type().equalsIgnoreCase("inline_fig")){
				fakeSidebarArticle.setInline_fig(figNumber);
			}
		}else{
			fakeSidebarArticle.setInline_fig(figNumber);
		}

		return fakeSidebarArticle;
	}



	/**
	 * Runs findBestSelection with isLooseRule true, after writing a banner to the selection log.
	 */
	private boolean executeLooseRule(Map<Long, Article> ruleMap,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			ReportComponent reportComponent,
			ContentRules systemRule,
			Map<Long, FeedItemVOv2> candidateArticleStatusMap,
			Map<String, Boolean> similarityMap, 
			Map<Long, List<FeedItemVOv2>> rawCandidateArticleMap, 
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			Map<Long, List<FeedItemImageVO>> feedItemImageMap, 
			StringBuilder selectionProcessDesc) throws DBException {

		boolean isLooseRule =true;
		selectionProcessDesc.append("=======================================\n");
		selectionProcessDesc.append("=======\tLoose Rule Selection\n");
		selectionProcessDesc.append("=======================================\n\n");
		return findBestSelection(ruleMap, 
				finalSelectionArticleMap, 
				finalSelectionImageMap, 
				rawCandidateArticleMap,
				candidateImageMap,
				reportComponent, 
				null, 
				feedItemImageMap,
				true, systemRule, 
				similarityMap,
				candidateArticleStatusMap, 
				isLooseRule,
				selectionProcessDesc);

	}



	/**
	 * Picks sidebar articles that do not repeat the already selected main/sidebar articles, writes
	 * the reasoning to selectionProcessDesc and stores one step record. It returns an empty list,
	 * never null, when there are no candidates. Candidates are visited in the candidate map's key
	 * order, and an accepted one blocks any later candidate that duplicates it.
	 */
	public static List<FeedItemVOv2> findNonDuplicatesForSidebar(Map<Long, FeedItemVOv2> candidateArticleStatusMapForSidebarArticles,
			Map<Long, FeedItemVOv2> finalSelectionArticleMap,
			Map<Long, List<FeedItemImageVO>> finalSelectionImageMap,
			Map<String, List<FeedItemImageVO>> candidateImageMap,
			ReportComponent reportComponent, 
			Map<String, Boolean> similarityMap, 
			Map<Long, FeedItemVOv2> candidateArticleStatusMapForAll,
			boolean isLooseRule,
			StringBuilder selectionProcessDesc) throws DBException {

		selectionProcessDesc.append("\nSelect non-Duplicates for Sidebar\n\n")
		.append("The amount of candidate articles for Sidebar ")
		.append(candidateArticleStatusMapForSidebarArticles != null? candidateArticleStatusMapForSidebarArticles.size():0)
		.append("\n");

		selectionProcessDesc.append("The candidate articles for Sidebar are ");

		List<FeedItemVOv2> selectedSidebarArticleList = new ArrayList<FeedItemVOv2>();

		if(candidateArticleStatusMapForSidebarArticles==null||
				candidateArticleStatusMapForSidebarArticles.size()<=0){
			selectionProcessDesc.append("None\n");
			return selectedSidebarArticleList;
		}
		selectionProcessDesc.append(getIds(new ArrayList<FeedItemVOv2>(candidateArticleStatusMapForSidebarArticles.values())))
		.append("\n");
		
		
		//for recording step info
		ArticleSelectionStepVO stepVo = new ArticleSelectionStepVO();
		stepVo.setStartTime(System.currentTimeMillis());	

		Iterator<Long> candidateArticleStatusMapKeyItForSidebar =candidateArticleStatusMapForSidebarArticles.keySet().iterator();
		StringBuffer taskArticleIdStr = new StringBuffer();
		Long key;
		FeedItemVOv2 existArticle;

		//将主文章中已经选择出来的文章放在List列表中
		Iterator<Long> selectedArticleIt = finalSelectionArticleMap.keySet().iterator();
		List<FeedItemVOv2> selectedArticles = null;
		if(finalSelectionArticleMap == null|| finalSelectionArticleMap.isEmpty()){
			selectedArticles = new ArrayList<FeedItemVOv2>();
		}else{
			// A copy, so adding sidebar picks below leaves finalSelectionArticleMap unchanged.
			selectedArticles = new ArrayList<FeedItemVOv2>(finalSelectionArticleMap.values());
		}

		StringBuilder selectionids = new StringBuilder();
		for(int i=0;i<selectedArticles.size();i++){
			selectionids.append(selectedArticles.get(i).getFeedItemId());
			if(i!=selectedArticles.size()-1){
				selectionids.append(",");
			}
		}
		selectionProcessDesc.append("Selected Main/Sidebar Articles->").append(selectionids).append("\n");
		while(selectedArticleIt.hasNext()){
			key = selectedArticleIt.next();
			existArticle = finalSelectionArticleMap.get(key);
			taskArticleIdStr.append(existArticle.getFeedItemId()).append(",");
		}

		int duplicateCount = 0; 
		Long feedItemId;
		FeedItemVOv2 feedItem;
		FeedItemVOv2 vo;
		while(candidateArticleStatusMapKeyItForSidebar.hasNext()){
			feedItemId = candidateArticleStatusMapKeyItForSidebar.next();
			feedItem = 	candidateArticleStatusMapForSidebarArticles.get(feedItemId);		

			//将此文章与每个选中的文章进行比较，发生重复，不选。
			if(!isLooseRule){
				boolean isDuplicateWithOtherCandidates = isDuplicate(similarityMap, feedItem, selectedArticles);
				if(isDuplicateWithOtherCandidates)
					feedItem.setDuplicateWithOtherCandidates(true);
			}

			selectionProcessDesc.append("Sidebar candidate->").append(feedItem.getFeedItemId());

			if(feedItem.isDuplicateWithOtherCandidates()){
				selectionProcessDesc.append(" is DUPLICATE with selected articles.\n");
				continue;
			}else{
				// A candidate with no entry in candidateArticleStatusMapForAll is skipped without
				// finishing its log line.
				vo = candidateArticleStatusMapForAll.get(feedItem.getFeedItemId());
				if(vo!=null){
					boolean isDuplicate = false;
					boolean isValidDuplicate = false;
					if(!isLooseRule && vo.isDuplicateWithOldTaskArticles())
						isDuplicate = true;
					if(!isLooseRule && vo.isDuplicateWithRelevantSubresourceTaskArticles())
						isDuplicate = true; 

					// Same id or same trimmed, case-insensitive title always rejects, even under
					// the loose rule.
					if(isDuplicate(similarityMap, feedItem, selectedArticles, true)){
						isDuplicate = true;
					}else if(!isLooseRule&&reportComponent.isAllowGroupDuplicate()&& 
							reportComponent.getGroupAllowExceedNum()>duplicateCount&&
							vo.isDuplicateWithRelevantSubresourceTaskArticles()){
						duplicateCount++;
						isDuplicate = true;
						isValidDuplicate = true;
					}

					if(isDuplicate && !isValidDuplicate){
						selectionProcessDesc.append(" is Duplicate with old/relevant/selected articles.\n");
						continue;
					}


					//将候选文章与已选文章进行比较，发生重复，不选
					if(!isLooseRule&&isDuplicate(similarityMap, vo,
							selectedArticles)){
						continue;	
					}

					selectedSidebarArticleList.add(feedItem);
					taskArticleIdStr.append(feedItemId).append(",");
					// Added to the working list so later candidates are compared against it too.
					selectedArticles.add(feedItem);
					selectionProcessDesc.append(" is selected.\n");
				}
			}
		}
		

		selectionids = new StringBuilder();

		for(int i=0;i<selectedArticles.size();i++){
			selectionids.append(selectedArticles.get(i).getFeedItemId());
			if(i!=selectedArticles.size()-1){
				selectionids.append(",");
			}
		}

		selectionProcessDesc.append("\nFinal Selected Main/Sidebar Articles->").append(selectionids).append("\n");
		//record the STEP OF CONTENT SELECTION
		List<FeedItemVOv2> articleIn = new ArrayList<FeedItemVOv2>(candidateArticleStatusMapForSidebarArticles.values()) ;
		List<FeedItemVOv2> articleOut = selectedSidebarArticleList;
		stepVo.setTaskId(reportComponent.getTaskId());
		stepVo.setStepType(ArticleSelectionStepVO.STEP_TYPE_ARTICLE_CONTENT);
		stepVo.setPublication(reportComponent.getGenerateOptions().getTitle()+
					" (templateName: "+reportComponent.getGenerateOptions().getTemplateName()+")");
		stepVo.setClientId(reportComponent.getClientId());
		stepVo.setResourceId((reportComponent.getResourceId()) + "");
		stepVo.setCreateDatetime(DateHelper.now());

		stepVo.setEndTime(System.currentTimeMillis());
		stepVo.setDuration(stepVo.getEndTime()-stepVo.getStartTime());

		String algorithm = "";

		if(reportComponent.isUseTextSimilarityCalc()){
			if(TextSimilarityUtil.IS_USE_TOPIC){
				algorithm = "Topic Similarity";
			}else{
				algorithm = "Term Similarity";
			}
		}else{
			algorithm = "Check SameTitle";
		}
		algorithm += "(within edition) for Sidebar articles";
		
		// The loose rule replaces the whole description, including the suffix added above.
		if(isLooseRule)
			algorithm = "Loose Rule(only check the same title with each other)";
		// An encoding failure is only printed. The step is still inserted with whatever fields
		// were set before it.
		try {
			stepVo.setArticleFilter(algorithm.getBytes(ConfigProperties.charset));

			stepVo.setParameters(("isUseTextSimilarityCalc: "+reportComponent.isUseTextSimilarityCalc()+"\n"+
					"Threshold: "+(reportComponent.getTodayThreshold()!=null?reportComponent.getTodayThreshold():"")+"\n"+
					"isCheckSameArticleTitle: "+reportComponent.isCheckSameArticleTitle()+"\n").getBytes(ConfigProperties.charset));
			stepVo.setArticleIn(getIds(articleIn).getBytes(ConfigProperties.charset));
			stepVo.setArticleOut(getIds(articleOut).getBytes(ConfigProperties.charset));
			stepVo.setStepComments(algorithm.getBytes(ConfigProperties.charset));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DataHelper2.insertArticleSelectionStepToDB(stepVo);
		//end of inserting the step record

		return selectedSidebarArticleList;
	}



	/**
	 * Returns "" when the flag is off, the list is empty or the upload fails. Texts go to
	 * <feedItemId>.txt in the base dir, so repeated ids share one file, listed once, with the
	 * later text kept. All temporary files are deleted whether or not zipping succeeded.
	 */
	private static String generateZipUrl(List<FeedItemVOv2> candidateArticles){
		if(!IS_NEED_GENERATE_ZIPFILE)
			return "";
		String zipUrl = "";
		if(candidateArticles!=null&&candidateArticles.size()>0){
			String[] fileContents = new String[candidateArticles.size()];
			String[] filePaths = new String[candidateArticles.size()];
			List<String> filesList = new ArrayList<String>();
			String zipFilePath =  FileHelper.combinePath(ResourceHelper.getBaseDir(), "text-"+UUID.randomUUID()+".zip");
			
			for(int i=0;i<candidateArticles.size();i++){	
				fileContents[i] = candidateArticles.get(i).getTextNode();
				filePaths[i] = FileHelper.combinePath(ResourceHelper.getBaseDir(), candidateArticles.get(i).getFeedItemId()+".txt");
				if(IS_NEED_GENERATE_ZIPFILE)
					ConverterHelper.writeFile(fileContents[i], filePaths[i]);
				if(!filesList.contains(filePaths[i])){
					filesList.add(filePaths[i]);
				}	
			}
			boolean isZipFileReady = false;
			isZipFileReady = ZipUtil.generateZip(filesList, zipFilePath, null);
			if(isZipFileReady){	
				int expiredMilliseconds = -1702967296;
				try {
					zipUrl = CloudUtil.uploadFileToCloud(zipFilePath, ResourceHelper.getDefaultBucket(), ResourceHelper.getS3ContentXmlDir(), expiredMilliseconds, "application/zip");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			for(int i=0;i<filePaths.length;i++){
				File file = new File(filePaths[i]);
				if (file.exists()) {
					file.delete();
				}
			}
			File file = new File(zipFilePath);
			if (file.exists()) {
				file.delete();	
			}	
		}
		return zipUrl;

	}
	/**
	 * Builds comma-separated unique ids in first-seen order, for example [5, 3, 5] gives "5,3".
	 * Nulls, null ids and unlisted types are skipped. A null or empty list gives "".
	 */
	private static String getIds(List list){
		StringBuilder ids = new StringBuilder();
		HashMap<Long,Long> idMap = new HashMap<Long,Long>();
		if(list!=null&&list.size()>0){
			Long id = null;
			for(int i=0;i<list.size();i++){
				id = null;
				if(list.get(i) instanceof TaskImageVO){
					id = ((TaskImageVO)list.get(i)).getTaskImageId();
				}else if(list.get(i) instanceof TaskArticleVO){
					id = ((TaskArticleVO)list.get(i)).getTaskArticleId();
				}else if(list.get(i) instanceof FeedItemImageVO){
					id = ((FeedItemImageVO)list.get(i)).getFeedItemImageId();
				}else if(list.get(i) instanceof TaskInfo){
					id = ((TaskInfo)list.get(i)).getTaskId();
				}else if(list.get(i) instanceof FeedItemVOv2){
					id = ((FeedItemVOv2)list.get(i)).getFeedItemId();
				}else if(list.get(i) instanceof Long){
					id = (Long)list.get(i);
				}

				if(id!=null&&!idMap.containsKey(id)){
					idMap.put(id, id);
					ids.append(id).append(",");
				}
			}
		}

		if(ids.toString().endsWith(",")){
			return ids.substring(0, ids.length()-1);
		}

		return ids.toString();
	}

	private static boolean isDuplicate(Map<String, Boolean> similarityMap, FeedItemVOv2 vo,
			List<FeedItemVOv2> selectedArticles){
		// Defaults to the full check, similarity included.
		return isDuplicate(similarityMap, vo, selectedArticles, false);
	}


	/**
	 * A candidate is a duplicate when any selected article has the same id or an equal trimmed
	 * headline, ignoring case. The pairwise similarity check runs only when
	 * onlyCheckSameTitleForTodayEditon is false. A null similarityMap, null candidate or empty
	 * selection gives false.
	 */
	private static boolean isDuplicate(Map<String, Boolean> similarityMap, FeedItemVOv2 vo,
			List<FeedItemVOv2> selectedArticles, boolean onlyCheckSameTitleForTodayEditon) {
		//将此候选文章与已选文章进行比较，发生重复，不选
		FeedItemVOv2 selectedArticle;
		boolean isDuplicate = false;
		if(similarityMap!=null&&
				vo!=null&&
				selectedArticles!=null&&
				selectedArticles.size()>0){
			for(int i=0;i<selectedArticles.size();i++){
				selectedArticle = selectedArticles.get(i);
				if(selectedArticle.getFeedItemId().longValue() == vo.getFeedItemId().longValue() || 
						selectedArticle.getFeedItemHeadline().toLowerCase().trim().
						equalsIgnoreCase(vo.getFeedItemHeadline().toLowerCase().trim())){ 
					isDuplicate = true;
					break;
				}
				if(!onlyCheckSameTitleForTodayEditon){
					isDuplicate = isDuplicate(similarityMap, vo, selectedArticle);
					if(isDuplicate)
						break;
				}
			}
		}	
		return isDuplicate;
	}
}
