/*
 * Replaces the stored article and image records of one manual task with records built from the
 * articles a ContentRules actually uses. saveUsedArticleAndImage deletes the task's existing rows,
 * then walks the main articles and then every sidebar's articles. For each article,
 * buildTaskArticleAndImage returns a map whose "articles" and "images" lists are merged into two
 * batch lists, which are saved at the end. Deletes and saves run in one REQUIRED transaction.
 * Image metadata comes from an exact match between the used URL and an entry in the article's
 * page-semantics image list.
 */
package com.hp.hpl.ccs.jobserver.layout.service.impl;

import com.hp.hpl.ccs.dao.ITaskArticleDAO;
import com.hp.hpl.ccs.dao.ITaskImageDAO;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.service.ITaskDuplicatedArticleImageService;
import com.hp.hpl.ccs.model.TaskArticle;
import com.hp.hpl.ccs.model.TaskImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.drools.core.util.StringUtils;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class TaskDuplicatedArticleImageServiceImpl implements
	ITaskDuplicatedArticleImageService {
    private static Log log = LogFactory
	    .getLog(TaskDuplicatedArticleImageServiceImpl.class);

    @Resource(name = "taskArticleDAO")
    private ITaskArticleDAO taskArticleDAO;
    @Resource(name = "taskImageDAO")
    private ITaskImageDAO taskImageDAO;

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void saveUsedArticleAndImage(ContentRules contentRule) {
	// A null rule returns before the deletes run, so the previously stored rows remain.
	if (null == contentRule) {
	    return;
	}
	Long taskId = contentRule.getManualTaskId();
	// Delete the articles and images already stored for this task.
	taskArticleDAO.deleteExistedTaskArticleByTaskId(taskId);
	taskImageDAO.deleteExistedTaskImageByTaskId(taskId);

	// Reused first for the main articles and then for each sidebar's article list.
	List<Article> tmpArticles = new ArrayList<Article>();
	List<TaskArticle> taskArticles = new ArrayList<TaskArticle>();
	List<TaskImage> taskImages = new ArrayList<TaskImage>();
	if (contentRule.getMainArticles() != null) {
	    tmpArticles = contentRule.getMainArticles().getArticle();
	    if (null != tmpArticles && tmpArticles.size() != 0) {
		for (Article article : tmpArticles) {
		    // Both keys are always present in the returned map, so addAll never receives a missing
		    // list.
		    Map<String, List> result = this.buildTaskArticleAndImage(
			    taskId, article);
		    taskArticles.addAll(result.get("articles"));
		    taskImages.addAll(result.get("images"));
		}
	    }
	}

	// Sidebar results are appended after the main ones, so records are saved with main articles
	// first and then sidebars in list order.
	if (contentRule.getSidebars() != null) {
	    List<Sidebar> sbs = contentRule.getSidebars().getSidebar();
	    for (Sidebar sb : sbs) {
		tmpArticles = sb.getArticle();
		if (null != tmpArticles && tmpArticles.size() != 0) {
		    for (Article article : tmpArticles) {
			Map<String, List> result = this
				.buildTaskArticleAndImage(taskId, article);
			taskArticles.addAll(result.get("articles"));
			taskImages.addAll(result.get("images"));
		    }
		}
	    }
	}
	// Save them.
	taskArticleDAO.saveList(taskArticles);
	taskImageDAO.saveList(taskImages);
    }

    /**
     * Returns a map with "articles" holding zero or one TaskArticle and "images" holding zero or
     * more TaskImages; an article without page semantics yields two empty lists.
     */
    public Map<String, List> buildTaskArticleAndImage(Long taskId,
	    Article article) {
	Map<String, List> result = new HashMap<String, List>();
	List<TaskArticle> taskArticles = new ArrayList<TaskArticle>();
	List<TaskImage> taskImages = new ArrayList<TaskImage>();

	if (article.getPageSemanticsInfo() != null) {
	    ImageInfo tmpImg = null;
	    TaskArticle taskArticle = new TaskArticle();
	    taskArticle.setTaskId(taskId);
	    taskArticle.setContent(article.getPageSemanticsInfo().getContent());
	    taskArticle.setPagesemantics(article.getPageSemanticsInfo()
		    .getPageSemantics());
	    taskArticle.setFeedItemId(article.getUsedFeedItemId());
	    taskArticle.setTitle(article.getPageSemanticsInfo().getTitle());
	    // task Image
	    if (null != article.getUsedImageUrls()
		    && article.getUsedImageUrls().length > 0) {
		String[] usedImageUrls = article.getUsedImageUrls();
		// Null or empty URLs are skipped, so an article can be stored with fewer images than URLs.
		for (String usedImageUrl : usedImageUrls) {
		    if (!StringUtils.isEmpty(usedImageUrl)) {
			TaskImage taskImage = new TaskImage();
			taskImage.setTaskId(taskId);
			taskImage.setFeedItemId(article.getUsedFeedItemId());

			tmpImg = this.getImageInfoFromPagesementics(
				article.getPageSemanticsInfo(), usedImageUrl);
			// A URL with no matching ImageInfo is still stored, but only with task, feed item and
			// URL and no size or type.
			if (null == tmpImg) {
			    log.info("::: task[" + taskId + "],feedItemId["
				    + article.getUsedFeedItemId()
				    + "],usedImageUrl[" + usedImageUrl
				    + "] has not in pageSementics.");
			    taskImage.setImageUrl(usedImageUrl);
			    taskImages.add(taskImage);
			} else {
			    taskImage.setImageHeight(tmpImg.getHeight());
			    taskImage.setImageSize(tmpImg.getSize());
			    // make imageType when imageType is empty
			    if (StringUtils.isEmpty(tmpImg.getSuffix())) {
				int index = tmpImg.getSrc().lastIndexOf(".");
				log.info("::: task[" + taskId + "],feedItemId["
					+ article.getUsedFeedItemId()
					+ "],usedImageUrl[" + usedImageUrl
					+ "]");
				if (index >= 0) {
				    int endIndex = tmpImg.getSrc()
					    .lastIndexOf("?");
				    if (endIndex > index) {
					taskImage.setImageType(tmpImg.getSrc()
						.substring(index + 1, endIndex));
				    } else {
					taskImage.setImageType(tmpImg.getSrc()
						.substring(index + 1));
				    }
				}
			    } else {
				taskImage.setImageType(tmpImg.getSuffix());
			    }
			    // Equal to usedImageUrl, since the lookup matched on equals.
			    taskImage.setImageUrl(tmpImg.getSrc());
			    taskImage.setImageWHRatio((float) tmpImg.getRatio());
			    taskImage.setImageWidth(tmpImg.getWidth());
			    taskImages.add(taskImage);
			}
		    }
		}
	    }
	    // Added even when none of its image URLs was usable.
	    taskArticles.add(taskArticle); // taskArticle
	}
	result.put("articles", taskArticles);// taskArticle
	result.put("images", taskImages); // taskImages
	return result;
    }

    /**
     * Returns the first ImageInfo whose src equals url exactly, or null for an empty url, an empty
     * or null image list, or no match; semantics itself must be non-null.
     */
    private ImageInfo getImageInfoFromPagesementics(PageSemanticsInfo semantics,
	    String url) {
	if (StringUtils.isEmpty(url)) {
	    return null;
	}
	if (null != semantics.getImageList()
		&& semantics.getImageList().size() != 0) {
	    for (ImageInfo imageInfo : semantics.getImageList()) {
		if (imageInfo.getSrc().equals(url)) {
		    return imageInfo;
		}
	    }
	}
	return null;
    }

    /**
     * Runs the same type-extraction steps on a fixed URL; with no '?' present it prints "jpg".
     */
    public static void main(String[] args) {
	ImageInfo tmpImg = new ImageInfo();
	tmpImg.setSrc("http://wwww.1.com/1.jpg");
	int index = tmpImg.getSrc().lastIndexOf(".");
	if (index >= 0) {
	    int endIndex = tmpImg.getSrc().lastIndexOf("?");
	    if (endIndex > index) {
		System.out.println(tmpImg.getSrc().substring(index + 1,
			endIndex));
	    } else {
		System.out.println(tmpImg.getSrc().substring(index + 1));
	    }
	}
    }
}
