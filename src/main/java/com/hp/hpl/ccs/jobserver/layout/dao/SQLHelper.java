/*
 * Builds MySQL statement text for the job server's task, subtask, feed item, image and log tables.
 * Every method is static and returns a string that a caller prepares and binds, so nothing here
 * touches a connection. Many statements splice comma-separated id lists, optional filters or
 * configuration values into the text, and that changes how many placeholders exist and in what
 * order they must be bound. Several statements work together around TASK_INFO's RESOURCE_STATUS
 * and PDM_PROCESS_FLAG columns. Tasks with both at 0 are picked for processing, a retry resets
 * both to 0, and the result update only changes rows still at status 0.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.helper.misc.StringHelper;

/**
 * The Class SQLHelper.
 *
 */
public class SQLHelper {

	/** The Constant STATUS_INITIAL. */
	public final static int STATUS_INITIAL=-1;
	
	/** The Constant STATUS_SUCCESS. */
	public final static int STATUS_SUCCESS=1;
	
	/** The Constant STATUS_FAILED. */
	public final static int STATUS_FAILED=-2;
	
	/** The Constant FEED_ID_CLAUSE. */
	private final static String FEED_ID_CLAUSE = " FEED_ID in (select FEED_ID from SUBTASK_INFO where CLIENT_ID = ? and TASK_ID = ? )";
	
	/** The Constant INCLUDE_TEXT_NODE. */
	private final static String INCLUDE_TEXT_NODE = "NODE_FLAG in ("
			+ CoreConsts.NODE_FLAG.TEXT_ONLY.v() + "," 
			+ CoreConsts.NODE_FLAG.IMAGE_TEXT_MIXED.v() + ")";

	/**
	 * Gets the need process task id sql.
	 *
	 * @param taskIds the task ids
	 * @param resourceType the resource type
	 * @return the need process task id sql
	 */
	public static String getNeedProcessTaskIdSQL(String taskIds,int resourceType) {
		// Builds the pending-task query, and the bind order depends on resourceType. When it is
		// non-zero, the first placeholder is the resource type and the second is the TIMEDIFF
		// threshold; otherwise the threshold is the only placeholder.
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append("SELECT TASK_NO, TASK_ID, RESOURCE_URL, RESOURCE_GEN_DATETIME, RESOURCE_STATUS, CLIENT_ID, GENERATE_OPTIONS, TRY_TIMES, DATA_SELECT_OPTIONS, CREATE_DATETIME, SUBRESOURCE_ID, RESOURCE_ID, RELEVANT_SUBRESOURCE_ID, OLD_ARTICLES_THRESHOLD, TODAY_THRESHOLD, GROUP_THRESHOLD, COMPARE_BACKDAYS, GROUP_ALLOW_EXCEED_NUM, TITLE_EXCLUSION_KEYWORDS FROM TASK_INFO WHERE ");
		// When StringHelper.isEmpty reports the list empty, the TASK_ID filter is left out and all
		// tasks qualify. Otherwise the comma-separated ids are spliced in as given, e.g. "5,7"
		// gives TASK_ID IN (5,7).
		if (!StringHelper.isEmpty(taskIds)){
			sqlStr.append("  TASK_ID IN ("+taskIds+")  AND ");
		}
		// Only rows with both RESOURCE_STATUS and PDM_PROCESS_FLAG at 0 are picked, which is the
		// same pair of columns that the retry statement further down sets back to 0.
		sqlStr.append(" RESOURCE_STATUS = 0 AND ");
		sqlStr.append(" PDM_PROCESS_FLAG = 0 AND ");
		
		// A resourceType of 0 adds no type filter and no placeholder.
		if (resourceType != 0){
			sqlStr.append(" RESOURCE_TYPE = ? AND ");
		}
		// Every earlier fragment ends in AND, so this clause must stay last to close the chain.
		// TIMEDIFF compares each task's age with the bound threshold, and PRIORITY desc puts the
		// highest-priority tasks first in the batch.
		sqlStr.append(" TIMEDIFF(NOW(), TASK_INFO.CREATE_DATETIME)> ? order by PRIORITY desc");
		// The row cap comes from the configuration key jobserver.monitor.job.batchSize, defaulting
		// to "10", which gives e.g. "... order by PRIORITY desc  LIMIT 10".
		sqlStr.append("  LIMIT ").append(ConfigProperties.getInstance().getString("jobserver.monitor.job.batchSize", "10"));
		return sqlStr.toString();
	}
	
	
	/**
	 * Update task.
	 *
	 * @param taskIds the task ids
	 * @return the string
	 */
	public static String updateTask(String taskIds) {
		// Resets the tasks in taskIds (comma-separated, spliced as given) for another run. Four
		// placeholders are bound in order: status, try count, query flag, process flag. Generated
		// output columns are cleared or zeroed, and TRIGGER_DATETIME takes the database clock.
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(" UPDATE TASK_INFO SET ");
		sqlStr.append(" RESOURCE_STATUS = ? ");
		sqlStr.append(" , TRY_TIMES = ?  ");
		sqlStr.append(" , QUERY_FLAG = ? ");
		sqlStr.append(" , PDM_PROCESS_FLAG = ? ");
		sqlStr.append(" , RESOURCE_URL = NULL ");
		sqlStr.append(" , RESOURCE_SIZE = 0 ");
		sqlStr.append(" , RESOURCE_GEN_DATETIME = NULL ");
		sqlStr.append(" , PDM_STARTTIME = NULL ");
		sqlStr.append(" , PDM_ENDTIME = NULL ");
		sqlStr.append(" , CONTENT_XML_URL = NULL ");
		sqlStr.append(" , TRIGGER_DATETIME = NOW() ");
		sqlStr.append("  WHERE  TASK_ID IN (").append(taskIds).append(")  ");
		return sqlStr.toString();
	}
	
	/**
	 * Update task on pdm process flag.
	 *
	 * @param taskIds the task ids
	 * @return the string
	 */
	public static String updateTaskOnPDMProcessFlag(String taskIds) {
		// One placeholder, the new process flag, applied to every id in the spliced
		// comma-separated list.
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(" UPDATE TASK_INFO SET ");
		sqlStr.append("  PDM_PROCESS_FLAG = ? ");
		sqlStr.append("  WHERE  TASK_ID IN (").append(taskIds).append(")  ");
		return sqlStr.toString();
	}

	/**
	 * Update task on content xml url and process flag.
	 *
	 * @return the string
	 */
	public static String updateTaskOnContentXmlUrlAndProcessFlag() {
		// Six placeholders are bound in order: process flag, content XML URL, request data,
		// message, try count, then the single task id.
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(" UPDATE TASK_INFO SET ");
		sqlStr.append("  PDM_PROCESS_FLAG = ?, ");
		sqlStr.append("  CONTENT_XML_URL = ?, ");
		sqlStr.append("  REQ_DATA = ? ,");
		sqlStr.append("  MESSAGE = ?, ");
		sqlStr.append("  TRY_TIMES = ? ");
		sqlStr.append("  WHERE  TASK_ID = ? ");
		return sqlStr.toString();
	}
	
	
	/*****************************SUB_TASK_INFO**************************************/
	/**
	 * Gets the need process sub task sql.
	 *
	 * @return the need process sub task sql
	 */
	public static String getNeedProcessSubTaskSQL() {
		// The \t sequences put tab characters between column names, which SQL treats as
		// whitespace. The one placeholder is the task id.
		return "SELECT \tSUBTASK_ID, TASK_ID, CLIENT_ID,"
				+ "\tFEED_ID, FEED_TYPE, FEED_URL, REGION_OPTIONS,"
				+ "\tWEBKIT_OPTIONS,"
				+ "\tMISC_OPTIONS, TEXT_FILTER_OPTIONS FROM SUBTASK_INFO WHERE TASK_ID =  ? ";
	}
	
	
	/***********************FEED_ITEM********************************/

	/**
	 * Gets the successful clipping chart sql by feed id.
	 *
	 * @return the successful clipping chart sql by feed id
	 */
	public static String getSuccessfulClippingChartSQLByFeedId() {
		// One placeholder, the feed id. It keeps items whose PROCESS_FLAG is set, REVIEW_FLAG is
		// above 0 and DELETE_FLAG is -1.
		return "SELECT FEED_ITEM_ID, IMAGE_NODE, FEED_ITEM_TYPE FROM FEED_ITEM WHERE PROCESS_FLAG IS NOT NULL  AND FEED_ID =  ? AND REVIEW_FLAG > 0 AND DELETE_FLAG = -1 ";
	}
	
	/**
	 * Check RSS feed in progress sql by feed id.
	 *
	 * @return the string
	 */
	public static String checkRssFeedInProgressSQLByFeedId() {
		// Counts one feed's items still at PROCESS_FLAG 'N' inside a publish window. Placeholders
		// are feed id, start, end, and BETWEEN includes both ends.
		return "SELECT COUNT(*) FROM FEED_ITEM WHERE PROCESS_FLAG = 'N' AND FEED_ID =  ? AND (PUBLISH_DATETIME BETWEEN ? AND ?) ";
	}

	/**
	 * Gets the complete feed items sql by feed id.
	 *
	 * @param isLimitEachPageSemanticsSize the is limit each page semantics size
	 * @param isOnlyLoadArticleWithImage the is only load article with image
	 * @return the complete feed items sql by feed id
	 */
	public static String getCompleteFeedItemsSQLByFeedId(boolean isLimitEachPageSemanticsSize, final boolean isOnlyLoadArticleWithImage) {
		// Placeholders are feed id, window start, window end, then a minimum CHAR_COUNT only when
		// isLimitEachPageSemanticsSize is true. NODE_FLAG is always fixed at 3 here, and the
		// highest ids come first.
		return new StringBuilder().append("SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME  FROM FEED_ITEM WHERE    FEED_ID = ?  AND REVIEW_FLAG > 0 AND DELETE_FLAG = -1   AND PROCESS_FLAG = 'AS' AND (PUBLISH_DATETIME between ? and ? )")
				.append(isLimitEachPageSemanticsSize ? "  AND CHAR_COUNT >= ? " : "")
				.append(" AND  NODE_FLAG = 3 ")
				.append("  ORDER BY FEED_ITEM_ID DESC ").toString();
	}

	/**
	 * Check if feed items complete.
	 *
	 * @return the string
	 */
	public static String checkIfFeedItemsComplete() {
		// Walks TASK_INFO to SUBTASK_INFO to FEED_INFO to FEED_ITEM through inner joins, so a feed
		// with no FEED_INFO row adds nothing to the count. It counts the task's items still at 'N'
		// in the window. Placeholders are task id, start, end.
		return "SELECT COUNT(FEED_ITEM.FEED_ITEM_ID) FROM TASK_INFO INNER Join SUBTASK_INFO ON SUBTASK_INFO.TASK_ID = TASK_INFO.TASK_ID INNER Join FEED_INFO ON SUBTASK_INFO.FEED_ID = FEED_INFO.FEED_ID INNER Join FEED_ITEM ON FEED_INFO.FEED_ID = FEED_ITEM.FEED_ID WHERE TASK_INFO.TASK_ID =  ?  AND FEED_ITEM.PUBLISH_DATETIME BETWEEN ? AND ? AND FEED_ITEM.PROCESS_FLAG = 'N'";
	}
	
	/**
	 * Gets the feed items group count sql for yahoo report.
	 *
	 * @return the feed items group count sql for yahoo report
	 */
	public static String getFeedItemsGroupCountSQLForYahooReport() {		
		// Uses the same subquery as FEED_ID_CLAUSE. Placeholders are client id, task id, start,
		// end. In MySQL LIKE only % and _ are wildcards, so this excludes headlines that begin
		// with the literal text [$$].
		return "SELECT  COUNT(*)  FROM FEED_ITEM WHERE PROCESS_FLAG='N' AND  FEED_ID in (select FEED_ID from SUBTASK_INFO where CLIENT_ID = ? and TASK_ID = ? ) AND (PUBLISH_DATETIME between ? and ? )   AND FEED_ITEM_HEADLINE NOT LIKE '[$$]%' ";
	}
	
	/**
	 * Gets the successful feed items sql for generic report.
	 *
	 * @return the successful feed items sql for generic report
	 */
	public static String getSuccessfulFeedItemsSQLForGenericReport() {
		// Placeholders are client id, task id, start, end. Unlike the per-feed queries it applies
		// no REVIEW_FLAG or DELETE_FLAG test.
		return "SELECT FEED_ITEM_ID, FEED_ITEM_DATA,FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID  FROM FEED_ITEM WHERE   FEED_ID in (select FEED_ID from SUBTASK_INFO where CLIENT_ID = ? and TASK_ID = ? ) and PROCESS_FLAG = 'AS' AND (PUBLISH_DATETIME between ? and ? )  ORDER BY FEED_ITEM_ID DESC ";
	}

	/**
	 * Gets the successful feed items sql for yahoo report.
	 *
	 * @param isLimitEachPageSemanticsSize the is limit each page semantics size
	 * @param isOnlyLoadArticleWithImage the is only load article with image
	 * @return the successful feed items sql for yahoo report
	 */
	public static String getSuccessfulFeedItemsSQLForYahooReport(boolean isLimitEachPageSemanticsSize, final boolean isOnlyLoadArticleWithImage) {
		// isOnlyLoadArticleWithImage narrows NODE_FLAG to 3 instead of 2 or 3. Placeholders are
		// client id, task id, start, end, then an optional minimum data length. MySQL LENGTH
		// counts bytes rather than characters. At most 30 rows are returned, highest ids first.
		return new StringBuilder()
				.append("SELECT FEED_ITEM_ID, FEED_ITEM_DATA,FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID  FROM FEED_ITEM WHERE  ")
				.append(isOnlyLoadArticleWithImage ? "  NODE_FLAG = 3 and " : " NODE_FLAG in (2,3) and ")
				.append(" FEED_ID in (select FEED_ID from SUBTASK_INFO where CLIENT_ID = ? and TASK_ID = ? )")
				.append(" and PROCESS_FLAG = 'AS' AND (PUBLISH_DATETIME between ? and ? )")
				.append("  AND  FEED_ITEM_HEADLINE NOT LIKE '[$$]%' ")
				.append(isLimitEachPageSemanticsSize ? "  AND LENGTH(FEED_ITEM_DATA) >= ? " : "").append("  ORDER BY FEED_ITEM_ID DESC LIMIT 30 ").toString();
	}

	/**
	 * Gets the successful feed items sql for yahoo report general story.
	 *
	 * @param feedIds the feed ids
	 * @param isLimitEachPageSemanticsSize the is limit each page semantics size
	 * @param isOnlyLoadArticleWithImage the is only load article with image
	 * @return the successful feed items sql for yahoo report general story
	 */
	public static String getSuccessfulFeedItemsSQLForYahooReportGeneralStory(String feedIds, boolean isLimitEachPageSemanticsSize, final boolean isOnlyLoadArticleWithImage) {
		// A null or empty feedIds adds no feed filter. Otherwise the ids are spliced as given into
		// an IN list.
		String additionalCond = null;
		if(feedIds == null||"".equals(feedIds)){
			additionalCond = "";
		}else{
			additionalCond = " and FEED_ID in ("+feedIds+")";
		}
		// PROCESS_FLAG is the first placeholder, followed by the optional minimum length. "limit
		// 0, 50" skips no rows and returns at most 50.
		return "SELECT FEED_ITEM_ID, FEED_ITEM_DATA,FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID  FROM FEED_ITEM WHERE   (PROCESS_FLAG = ? ) "+additionalCond
				+ (isLimitEachPageSemanticsSize ? "  AND LENGTH(FEED_ITEM_DATA) >= ? " : "")
				+ "  ORDER BY  FEED_ITEM_ID DESC limit 0, 50 ";
	}	
	
	/**
	 * Gets the successful yahoo chart sql by task id.
	 *
	 * @return the successful yahoo chart sql by task id
	 */
	public static String getSuccessfulYahooChartSQLByTaskId() {	
		System.out.println("SELECT FEED_ITEM_ID, IMAGE_NODE, FEED_ITEM_TYPE FROM FEED_ITEM WHERE  FEED_ID in (select FEED_ID from SUBTASK_INFO where CLIENT_ID = ? and TASK_ID = ? ) AND FEED_ITEM_TYPE IN ("
                + CommonConsts.SOURCE_TYPE.CLIPPING_C.v() + ", "
                + CommonConsts.SOURCE_TYPE.CLIPPING_M.v()
                + ") AND IMAGE_NODE IS NOT NULL ");
		// The FEED_ITEM_TYPE list is built on each call from the two CommonConsts.SOURCE_TYPE
		// clipping values. Placeholders are client id and task id, and only items with IMAGE_NODE
		// set are returned.
		return "SELECT FEED_ITEM_ID, IMAGE_NODE, FEED_ITEM_TYPE FROM FEED_ITEM WHERE  FEED_ID in (select FEED_ID from SUBTASK_INFO where CLIENT_ID = ? and TASK_ID = ? ) AND FEED_ITEM_TYPE IN ("
				+ CommonConsts.SOURCE_TYPE.CLIPPING_C.v() + ", "
				+ CommonConsts.SOURCE_TYPE.CLIPPING_M.v()
				+ ") AND IMAGE_NODE IS NOT NULL ";
	}
	
	/**
	 * Gets the successful chart sub task sql by task id.
	 *
	 * @return the successful chart sub task sql by task id
	 */
	public static String getSuccessfulChartSubTaskSQLByTaskId() {	
	    // Counts the task's subtasks whose FEED_TYPE is one of the same two clipping source types.
	    // Placeholders are client id, task id.
	    return "select count(FEED_ID) from SUBTASK_INFO where CLIENT_ID = ? and TASK_ID = ? " 
	            + " AND FEED_TYPE IN ("
	            + CommonConsts.SOURCE_TYPE.CLIPPING_C.v() + ", "
	            + CommonConsts.SOURCE_TYPE.CLIPPING_M.v()
	            +") ";
	}
	
	/**
	 * Update resource url by task id sql.
	 *
	 * @return the string
	 */
	public static String updateResourceURLByTaskIdSQL() {
		// Binds 19 placeholders. Each of the first three columns takes four: a try ceiling, the
		// value to write once TRY_TIMES+1 reaches it, a flag compared with 1, and the value to
		// write when that flag is 1. Any other flag gives NULL URL, status 0 and NULL datetime.
		// MySQL applies single-table SET assignments left to right, so these IFs see TRY_TIMES
		// before its increment. For example, with TRY_TIMES 2 and ceiling 3, 2+1 >= 3 so the
		// second value wins. The RESOURCE_STATUS = 0 guard leaves tasks already moved off 0
		// untouched.
		return "update TASK_INFO set " 
				+ "  RESOURCE_URL= IF ((TRY_TIMES+1) >= ?,  ?, IF(? <>1, NULL, ? )), "
				+ "  RESOURCE_STATUS= IF ((TRY_TIMES+1) >= ?,  ?, IF(?<>1, 0, ?)), "
				+ "  RESOURCE_GEN_DATETIME =IF ((TRY_TIMES+1) >= ?,  ?, IF(?<>1, NULL, ?)), "
				+ "  TRY_TIMES = (TRY_TIMES+1), "
				+ "  PDM_STARTTIME = ?, "
				+ "  PDM_ENDTIME = ? , RESOURCE_SIZE = ? , PDM_PROCESS_FLAG = ?, METADATA =?, MESSAGE=? "
				+ " where TASK_ID =? "
				+ " AND RESOURCE_STATUS = 0 ";
	}

	/**
	 * Count from task info by task i d.
	 *
	 * @return the string
	 */
	public static String countFromTaskInfoByTaskID() {
		// The publish window is read from DATA_SELECT_OPTIONS itself. LOCATE finds 'startDatetime'
		// (13 characters) and the substring starts 15 positions later, 2 past the key's end. Ten
		// characters are taken and passed to from_unixtime as seconds, and 'endDatetime' (11
		// characters, +13) works the same way. If a key is absent LOCATE gives 0, so the read
		// starts at position 15 or 13. One placeholder, the task id.
		return "SELECT COUNT(*) FROM TASK_INFO INNER JOIN SUBTASK_INFO ON SUBTASK_INFO.TASK_ID = TASK_INFO.TASK_ID INNER JOIN FEED_INFO ON SUBTASK_INFO.FEED_ID = FEED_INFO.FEED_ID INNER JOIN FEED_ITEM ON FEED_INFO.FEED_ID = FEED_ITEM.FEED_ID WHERE TASK_INFO.TASK_ID = ? AND FEED_ITEM.PROCESS_FLAG = 'AS' AND FEED_ITEM.PUBLISH_DATETIME BETWEEN from_unixtime( substring(TASK_INFO.DATA_SELECT_OPTIONS, LOCATE('startDatetime',TASK_INFO.DATA_SELECT_OPTIONS)+15,10))  AND  from_unixtime(substring(TASK_INFO.DATA_SELECT_OPTIONS, LOCATE('endDatetime',TASK_INFO.DATA_SELECT_OPTIONS)+13,10) )";
	}
	
	/**
	 * Prepare2 retry task by yahoo report id.
	 *
	 * @return the string
	 */
	public static String prepare2RetryTaskByYahooReportId() {
		// Setting both columns to 0 makes the task match the pending-task filter of
		// getNeedProcessTaskIdSQL again and pass the RESOURCE_STATUS = 0 guard of
		// updateResourceURLByTaskIdSQL. One placeholder, the task id.
		return "update TASK_INFO set " 
				+   "RESOURCE_STATUS = 0 "
				+  ",PDM_PROCESS_FLAG = 0 "
				+ "where TASK_ID =? ";
	}
	
	/**
	 * Gets the task try times and max try times sql.
	 *
	 * @return the task try times and max try times sql
	 */
	public static String getTaskTryTimesAndMaxTryTimesSQL() {
		// One placeholder, the task id, and it returns the current and maximum try counts
		// together.
		return "SELECT TRY_TIMES , MAX_TRY_TIMES FROM TASK_INFO WHERE TASK_ID = ?";
	}

	
	/**
	 * Gets the inserted id sql.
	 *
	 * @return the inserted id sql
	 */
	public static String getInsertedIDSQL() {
		// In MySQL LAST_INSERT_ID is kept per connection, so this must run on the same connection
		// as the insert whose generated key is wanted.
		return "select LAST_INSERT_ID()";
	}
	
	/**
	 * Gets the find feed info sql.
	 *
	 * @param feedIds the feed ids
	 * @return the find feed info sql
	 */
	public static String getFindFeedInfoSQL(String feedIds) {
		return "SELECT CONTENT_PROFILE_ITEM_ID FROM CONTENT_PROFILE_ITEM where CONTENT_PROFILE_ITEM_ID";
	}
		
	/**
	 * Update feed item image node sql.
	 *
	 * @return the string
	 */
	public static String updateFeedItemImageNodeSQL() {
		// Placeholders are the new image node value, then the feed item id.
		return "UPDATE FEED_ITEM SET IMAGE_NODE = ? WHERE FEED_ITEM_ID = ?";
	}
	
    /**
     * Update pdfurl by feed item id sql.
     *
     * @return the string
     */
    public static String updatePDFURLByFeedItemIdSQL() {
        // Five placeholders in order: PDF URL, created time, last update time, generate status,
        // feed item id.
        return "update FEED_ITEM set PDF_URL=?, PDF_CREATED_DATETIME =?, LAST_UPDATE_DATETIME =?, PDF_GENERATE_STATUS=? where FEED_ITEM_ID =? ";
    }
	
    /**
     * Update zip url by feed item id sql.
     *
     * @return the string
     */
    public static String updateZipURLByFeedItemIdSQL() {
        // Placeholders are the ZIP URL, then the feed item id.
        return "update FEED_ITEM set ZIP_URL=? where FEED_ITEM_ID =? ";
    }
	

    /**
     * Update zip url by magazine id sql.
     *
     * @return the string
     */
    public static String updateZipURLByMagazineIdSQL() {
        // Placeholders are the ZIP URL, then the magazine id.
        return "update MAGAZINE set ZIP_URL=? where MAGAZINE_ID =? ";
    }
    
    /**
     * Update pdfurl by magazine id sql.
     *
     * @return the string
     */
    public static String updatePDFURLByMagazineIdSQL() {
        // Placeholders in order: PDF URL, generate status, magazine id.
        return "update MAGAZINE set PDF_URL=?, GENERATE_STATUS =? where MAGAZINE_ID =? ";
    }
	
    /**
     * Find feed item topics sql.
     *
     * @return the string
     */
    public static String findFeedItemTopicsSQL() {
        // One placeholder, the feed item id.
        return "SELECT TOPIC FROM FEED_ITEM WHERE FEED_ITEM_ID = ?";
    }
    
    
    /**
     * Gets the feed item head line.
     *
     * @return the feed item head line
     */
    public static String getFeedItemHeadLine() {
        // Returns each headline once among items published at or after the bound time.
        return "SELECT DISTINCT FEED_ITEM_HEADLINE FROM FEED_ITEM WHERE PUBLISH_DATETIME >= ? ";
    }
    
    /**
     * Gets the task summary.
     *
     * @return the task summary
     */
    public static String getTaskSummary() {
        // Counts tasks created after the bound time, grouped by type, status, process flag and
        // query flag, with the count under the alias cnt.
        StringBuffer sb = new StringBuffer(" SELECT TASK_INFO.RESOURCE_TYPE,TASK_INFO.RESOURCE_STATUS,TASK_INFO.PDM_PROCESS_FLAG,TASK_INFO.QUERY_FLAG,count(*) cnt ");
        sb.append(" FROM TASK_INFO WHERE TASK_INFO.CREATE_DATETIME > ?");
        sb.append(" GROUP BY TASK_INFO.RESOURCE_TYPE, TASK_INFO.RESOURCE_STATUS,TASK_INFO.PDM_PROCESS_FLAG,TASK_INFO.QUERY_FLAG ");
        return sb.toString();
    }
    
    /**
     * Find articles.
     *
     * @param feedInfoIds the feed info ids
     * @param articleTitlesb the article titlesb
     * @param targetArticle the target article
     * @return the string
     */
    public static String findArticles(String feedInfoIds, StringBuilder articleTitlesb, Article targetArticle) {
        
        // Returns at most one row, the most recently published match. Placeholders in order are
        // window start, window end, then minimum and maximum CHAR_COUNT.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append("SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME, WORD_COUNT  FROM FEED_ITEM    FORCE INDEX(IDX_ID_FLAG_DATETIME2)     WHERE   ");
        
        // Feed ids are spliced as given, and an empty list drops the feed filter.
        if (!StringHelper.isEmpty(feedInfoIds)) {
            sqlStr.append("  FEED_ID IN (" + feedInfoIds + ")  AND ");
        }
        
        sqlStr.append(" FEED_ITEM.PROCESS_FLAG = 'AS'       AND 			");
        sqlStr.append(" FEED_ITEM.DELETE_FLAG =  -1        AND           ");
        sqlStr.append(" FEED_ITEM.REVIEW_FLAG >  0         AND           ");
        sqlStr.append("  (PUBLISH_DATETIME between ? and ? ) AND ");
        // When the target Article reports isNeedImage, only NODE_FLAG 3 or 1 rows qualify.
        if (targetArticle.isNeedImage()) {
            sqlStr.append("   ( FEED_ITEM.NODE_FLAG = 3 OR  FEED_ITEM.NODE_FLAG = 1) AND  ");
        }
        sqlStr.append("   CHAR_COUNT BETWEEN ? AND ? AND");
        sqlStr.append("   FEED_ITEM_HEADLINE NOT LIKE '[$$]%' ");

        // articleTitlesb must hold SQL literals, each followed by a comma, because the last
        // character is cut off. For example, "'A','B'," becomes NOT IN ('A','B'). An empty builder
        // adds no exclusion.
        if (!StringHelper.isEmpty(articleTitlesb.toString())) {
            sqlStr.append("  AND FEED_ITEM_HEADLINE NOT IN (" + articleTitlesb.substring(0, articleTitlesb.length() - 1) + ")  "); //cut off the last ','
        }

        sqlStr.append(" ORDER BY PUBLISH_DATETIME DESC ");
        sqlStr.append("  LIMIT 1 ");
        
        return sqlStr.toString();
    }
    
    /**
     * Gets the complete ftp feed items sql by feed id.
     *
     * @return the complete ftp feed items sql by feed id
     */
    public static String getCompleteFtpFeedItemsSQLByFeedId() {
        // Picks the single newest item in the window whose data ends in .pdf; LOWER makes the
        // suffix test ignore case. Placeholders are feed id, start, end.
        return "SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME  FROM FEED_ITEM WHERE    FEED_ID = ?  AND REVIEW_FLAG > 0 AND DELETE_FLAG = -1   AND PROCESS_FLAG = 'AS' AND (PUBLISH_DATETIME between ? and ? )  AND LOWER(FEED_ITEM_DATA) LIKE '%.pdf'   ORDER BY PUBLISH_DATETIME DESC LIMIT 1";
    }
    
    /**
     * The main method.
     *
     * @param args the arguments
     */
    public static void main(String[] args) {
        // Prints the FTP query text to standard output.
        System.out.println(getCompleteFtpFeedItemsSQLByFeedId());
    }

    /**
     * Find relevant tasks.
     *
     * @return the string
     */
    public static String findRelevantTasks() {
    	// Five placeholders in order: client id, a task id to exclude, subresource id, and the
    	// CREATE_DATETIME window start and end, both inclusive.
    	StringBuilder sqlStr = new StringBuilder();
    	sqlStr.append("SELECT TASK_ID, RESOURCE_ID, SUBRESOURCE_ID, CREATE_DATETIME FROM TASK_INFO ");
    	sqlStr.append(" WHERE CLIENT_ID = ? ");
        sqlStr.append(" AND TASK_ID != ?  ");
    	sqlStr.append(" AND SUBRESOURCE_ID = ?  ");
    	sqlStr.append(" AND CREATE_DATETIME >=  ? "); //datetime
    	sqlStr.append(" AND CREATE_DATETIME <= ? ");   //datetime
    	
        return sqlStr.toString();
    }
    
    /**
     * Find relevant task articles.
     *
     * @param relevantTaskIds the relevant task ids
     * @return the string
     */
    public static String findRelevantTaskArticles(final StringBuilder relevantTaskIds) {
    	// relevantTaskIds is appended as is and must be a non-empty comma-separated list, since
    	// MySQL rejects an empty IN ().
    	StringBuilder sqlStr = new StringBuilder();
    	sqlStr.append(" SELECT TASK_ARTICLE_ID, TASK_ID,  PAGESEMANTICS_URL,  CONTENT,  PAGESEMANTICS, TITLE, CREATE_DATETIME, LAST_UPDATE_DATETIME, FEED_ITEM_ID FROM TASK_ARTICLE ");
    	sqlStr.append("  WHERE TASK_ID IN (").append(relevantTaskIds).append(") ");
    	
        return sqlStr.toString();
    }
    
    /**
     * Find relevant task images.
     *
     * @param relevantTaskIds the relevant task ids
     * @return the string
     */
    public static String findRelevantTaskImages(final StringBuilder relevantTaskIds) {
    	// Same id-list rule as the article lookup: the builder's text goes straight into the IN
    	// list.
    	StringBuilder sqlStr = new StringBuilder();
    	sqlStr.append(" SELECT TASK_IMAGE_ID,  TASK_ID, FEED_ITEM_ID, IMAGE_URL, IMAGE_WIDTH, IMAGE_HEIGHT, IMAGE_WH_RATIO, IMAGE_SIZE, IMAGE_TYPE, ");
    	sqlStr.append(" IMAGE_DATA, CREATE_DATETIME, LAST_UPDATE_DATETIME FROM TASK_IMAGE  ");
    	sqlStr.append(" WHERE TASK_ID IN (").append(relevantTaskIds).append(") ");
    	
        return sqlStr.toString();
    }
    
    /**
     * Find candidate articles.
     *
     * @param feedInfoIds the feed info ids
     * @param targetArticle the target article
     * @param isSkipCharCountRange the is skip char count range
     * @param limit the limit
     * @return the string
     */
    public static String findCandidateArticles(String feedInfoIds, Article targetArticle, boolean isSkipCharCountRange, final int limit) {
        
        // Candidate pool query. The optional fragments each end with AND, and the fixed CHAR_COUNT
        // >= 0 clause closes the chain.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME, WORD_COUNT, TEXT_NODE  ");
        sqlStr.append(", CATEGORY ");
        sqlStr.append(" FROM FEED_ITEM    FORCE INDEX(IDX_ID_FLAG_DATETIME2)    ");
        sqlStr.append("        WHERE   ");
        
        if (!StringHelper.isEmpty(feedInfoIds)) {
            sqlStr.append("  FEED_ID IN (" + feedInfoIds + ")  AND ");
        }
        
        sqlStr.append(" FEED_ITEM.PROCESS_FLAG = 'AS'       AND 			");
        sqlStr.append(" FEED_ITEM.DELETE_FLAG =  -1        AND           ");
        sqlStr.append(" FEED_ITEM.REVIEW_FLAG >  0         AND           ");
        // substring(?,1,10) keeps the first 10 characters of each bound value as Unix seconds. A
        // 13-digit millisecond value loses its last three digits, and a 10-digit value passes
        // unchanged.
        sqlStr.append("  (FEED_ITEM.PUBLISH_DATETIME BETWEEN FROM_UNIXTIME(substring(?,1,10)) AND FROM_UNIXTIME(substring(?,1,10)))  ");
        sqlStr.append("  AND");
        // isNeedImage on the target Article limits rows to NODE_FLAG 3 or 1.
        if (targetArticle.isNeedImage()) {
            sqlStr.append("   ( FEED_ITEM.NODE_FLAG = 3 OR  FEED_ITEM.NODE_FLAG = 1) AND  ");
        }
        // When isSkipCharCountRange is true, the two CHAR_COUNT bounds and their placeholders are
        // left out, so only the window start and end are bound.
        if(!isSkipCharCountRange ){
            sqlStr.append("   CHAR_COUNT BETWEEN ? AND ? AND");
        }
        sqlStr.append("   FEED_ITEM_HEADLINE NOT LIKE '[$$]%' AND ");
        sqlStr.append("   CHAR_COUNT >= 0 ");
        // Rows are sorted by NODE_FLAG first, then by longest text, then by newest, so LIMIT keeps
        // the top of that order.
        sqlStr.append(" ORDER BY FEED_ITEM.NODE_FLAG DESC, CHAR_COUNT DESC,  PUBLISH_DATETIME DESC ");
        // A limit of 0 takes jobserver.pdf.CandidateArticles.limit from configuration, or " 100"
        // when that key is empty. Any other value is written as is.
        if(limit == 0){
            sqlStr.append(" LIMIT  ").append(StringHelper.isEmpty(ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"))? " 100" : ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"));
        }else{
            sqlStr.append(" LIMIT  ").append(limit);
        }
        
        return sqlStr.toString();
    }
    
    
    /**
     * Find candidate articles with char count close.
     *
     * @param feedInfoIds the feed info ids
     * @param targetArticle the target article
     * @param closeCharCount the close char count
     * @return the string
     */
    public static String findCandidateArticlesWithCharCountClose(String feedInfoIds, Article targetArticle, Integer closeCharCount) {
        
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME, WORD_COUNT, TEXT_NODE ");
        // A null or zero closeCharCount adds no distance columns, which also keeps the division
        // from having 0 as its divisor. With 800, a row of 650 characters gets closeCharCount 150
        // and closeCharCountRate -0.1875.
        if (closeCharCount !=null && closeCharCount != 0)
            sqlStr.append(", ABS( CHAR_COUNT - "+closeCharCount+") AS closeCharCount,  (CHAR_COUNT - "+closeCharCount+")/"+closeCharCount+" AS closeCharCountRate");
        sqlStr.append(", CATEGORY ");
        sqlStr.append(" FROM FEED_ITEM    FORCE INDEX(IDX_ID_FLAG_DATETIME2)    ");
        sqlStr.append("        WHERE   ");
        
        if (!StringHelper.isEmpty(feedInfoIds)) {
            sqlStr.append("  FEED_ID IN (" + feedInfoIds + ")  AND ");
        }
        
        sqlStr.append(" FEED_ITEM.PROCESS_FLAG = 'AS'       AND 			");
        sqlStr.append(" FEED_ITEM.DELETE_FLAG =  -1        AND           ");
        sqlStr.append(" FEED_ITEM.REVIEW_FLAG >  0         AND           ");
        sqlStr.append("  (FEED_ITEM.PUBLISH_DATETIME BETWEEN FROM_UNIXTIME(substring(?,1,10)) AND FROM_UNIXTIME(substring(?,1,10)))  AND");
        if (targetArticle.isNeedImage()) {
            sqlStr.append("   ( FEED_ITEM.NODE_FLAG = 3 OR  FEED_ITEM.NODE_FLAG = 1) AND  ");
        }
        sqlStr.append("   FEED_ITEM_HEADLINE NOT LIKE '[$$]%' AND ");
        // Requires CHAR_COUNT above 0, which is stricter than the >= 0 used in
        // findCandidateArticles. Only the two window placeholders are bound.
        sqlStr.append("   CHAR_COUNT > 0 ");
        // With a target count, the rows nearest in length come first and ties go to the newest.
        // Otherwise the newest come first.
        if (closeCharCount !=null && closeCharCount != 0)
            sqlStr.append(" ORDER BY closeCharCount, ");
        else
            sqlStr.append(" ORDER BY ");
        sqlStr.append("  PUBLISH_DATETIME DESC ");
        // The row cap is the configured candidate limit, or 100 when the key is empty.
        sqlStr.append(" LIMIT  ").append(StringHelper.isEmpty(ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"))? " 100" : ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"));
        
        return sqlStr.toString();
    }
    
    /**
     * Find candidate images.
     *
     * @param ids the ids
     * @param figSourceColoration the fig source coloration
     * @return the string
     */
    public static String findCandidateImages(StringBuilder ids, int figSourceColoration) {
        // ids is spliced as a comma-separated list of feed item ids.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" SELECT FEED_ITEM_IMAGE_ID, FEED_ITEM_ID, IMAGE_URL, IMAGE_WIDTH, IMAGE_HEIGHT, ASPECT_RATIO, IMAGE_SIZE, IMAGE_TYPE,  ");
        sqlStr.append(" IMAGE_DATA, CREATE_DATETIME, LAST_UPDATE_DATETIME, COLORATION, IMAGE_CAPTION  ");
        sqlStr.append(" FROM FEED_ITEM_IMAGE  ");
        sqlStr.append(" WHERE FEED_ITEM_ID IN (").append(ids).append(") ");
        
        // A figSourceColoration of 0 adds no coloration filter. Any other value adds one
        // placeholder, bound by the caller.
        if (figSourceColoration != 0) {
            sqlStr.append(" and COLORATION = ? ");
        }
        return sqlStr.toString();
    }
    
    /**
     * Insert text similar log.
     *
     * @return the string
     */
    public static String insertTextSimilarLog() {
        // Seven placeholders, bound in the same order as the column list.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" INSERT INTO TEXT_SIMILARITY_LOG ");
        sqlStr.append(" (TASK_ID, CLIENT_ID, RESOURCE_ID, FEED_ITEM_ID_LIST, SCORE, CREATE_DATETIME, DURATION) ");
        sqlStr.append(" values (?, ?, ?, ?, ?, ?, ?)");
        return sqlStr.toString();
    }
    
    /**
     * Insert report calc log to db.
     *
     * @return the string
     */
    public static String insertReportCalcLogToDB() {
        // Five placeholders, bound in column order, for the table named REPORT_CLAC_LOG.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" INSERT INTO REPORT_CLAC_LOG ");
        sqlStr.append(" (TASK_ID, CLIENT_ID, RESOURCE_ID, STEP_COMMENTS, CREATE_DATETIME) ");
        sqlStr.append(" values (?, ?, ?, ?, ?)");
        return sqlStr.toString();
    }
    
    /**
     * Insert image check log.
     *
     * @return the string
     */
    public static String insertImageCheckLog() {
        // Eight placeholders, bound in column order, ending with COMMENTS.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" INSERT INTO IMAGE_CHECK_LOG ");
        sqlStr.append(" (TASK_ID, CLIENT_ID, RESOURCE_ID, SRC_SIZE, DST_SIZE, DURATION, CREATE_DATETIME, COMMENTS) ");
        sqlStr.append(" values (?, ?, ?, ?, ?, ?, ?, ?)");
        return sqlStr.toString();
    }
    
    /**
     * Delete last time log.
     *
     * @return the string
     */
    public static String deleteLastTimeLog() {
        // Removes every similarity log row for the bound task id.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" DELETE  ");
        sqlStr.append(" FROM  TEXT_SIMILARITY_LOG ");
        sqlStr.append(" WHERE  TASK_ID = ? ");
        return sqlStr.toString();
    }
    
    /**
     * Delete article selection log.
     *
     * @return the string
     */
    public static String deleteArticleSelectionLog() {
        // Removes every selection step row for the bound task id.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" DELETE  ");
        sqlStr.append(" FROM  ARTICLE_SELECTION_STEP ");
        sqlStr.append(" WHERE  TASK_ID = ? ");
        return sqlStr.toString();
    }
    
    /**
     * Find all candidate articles.
     *
     * @param feedInfoIds the feed info ids
     * @return the string
     */
    public static String findAllCandidateArticles(String feedInfoIds) {
        
        // Applies no node, headline or length filter. Placeholders are window start and end, and
        // it returns the 100 longest items by CHAR_COUNT.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME, WORD_COUNT, TEXT_NODE  ");
        sqlStr.append(" FROM FEED_ITEM    FORCE INDEX(IDX_ID_FLAG_DATETIME2)    ");
        sqlStr.append("        WHERE   ");
        
        if (!StringHelper.isEmpty(feedInfoIds)) {
            sqlStr.append("  FEED_ID IN (" + feedInfoIds + ")  AND ");
        }
        
        sqlStr.append(" FEED_ITEM.PROCESS_FLAG = 'AS'       AND 			");
        sqlStr.append(" FEED_ITEM.DELETE_FLAG =  -1        AND           ");
        sqlStr.append(" FEED_ITEM.REVIEW_FLAG >  0         AND           ");
        sqlStr.append("  (PUBLISH_DATETIME between ? and ? )  ");
        
        sqlStr.append(" ORDER BY CHAR_COUNT DESC ");
        sqlStr.append(" LIMIT 100 ");
        
        return sqlStr.toString();
    }
    
    /**
     * Delete last time image check log.
     *
     * @return the string
     */
    public static String deleteLastTimeImageCheckLog() {
        // Removes every image check log row for the bound task id.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" DELETE  ");
        sqlStr.append(" FROM  IMAGE_CHECK_LOG ");
        sqlStr.append(" WHERE  TASK_ID = ? ");
        return sqlStr.toString();
    }
    
    /**
     * Update content xml gen date time by task id.
     *
     * @return the string
     */
    public static String updateContentXmlGenDateTimeByTaskId() {
        // Placeholders are the generation time, then the task id.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" UPDATE TASK_INFO SET ");
        sqlStr.append(" CONTENT_XML_GEN_DATETIME = ? ");
        sqlStr.append(" WHERE  TASK_ID = ? ");
        return sqlStr.toString();
    }
    
    /**
     * Find relevant tasks for today.
     *
     * @param relevantSubresourceId the relevant subresource id
     * @return the string
     */
    public static String findRelevantTasksForToday(String relevantSubresourceId) {
    	// A non-empty relevantSubresourceId list is spliced into an IN filter with no placeholder.
    	// Bound values are client id, excluded task id, window start, window end.
    	StringBuilder sqlStr = new StringBuilder();
    	sqlStr.append("SELECT TASK_ID, RESOURCE_ID, SUBRESOURCE_ID, CREATE_DATETIME FROM TASK_INFO ");
    	sqlStr.append(" WHERE CLIENT_ID = ? ");
        sqlStr.append(" AND TASK_ID != ?  ");
    	if (!StringHelper.isEmpty(relevantSubresourceId))
    	    sqlStr.append(" AND SUBRESOURCE_ID IN  (  ").append(relevantSubresourceId).append(") ");
        sqlStr.append(" AND CREATE_DATETIME >=  ? "); //datetime
    	sqlStr.append(" AND CREATE_DATETIME <= ? ");   //datetime
    	
        return sqlStr.toString();
    }
    
    /**
     * Find candidate articles for fig source.
     *
     * @param figSourceFeedIds the fig source feed ids
     * @return the string
     */
    public static String findCandidateArticlesForFigSource(String figSourceFeedIds) {
        
        // NODE_FLAG 3 or 1 is always required here. Placeholders are window start and end, and the
        // row cap is the configured candidate limit or 100.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME, WORD_COUNT, TEXT_NODE  ");
        sqlStr.append(" FROM FEED_ITEM    FORCE INDEX(IDX_ID_FLAG_DATETIME2)    ");
        sqlStr.append("        WHERE   ");
        
        if (!StringHelper.isEmpty(figSourceFeedIds)) {
            sqlStr.append("  FEED_ID IN (" + figSourceFeedIds + ")  AND ");
        }
        
        sqlStr.append(" FEED_ITEM.PROCESS_FLAG = 'AS'       AND 			");
        sqlStr.append(" FEED_ITEM.DELETE_FLAG =  -1        AND           ");
        sqlStr.append(" FEED_ITEM.REVIEW_FLAG >  0         AND           ");
        sqlStr.append("  (PUBLISH_DATETIME between ? and ? ) AND ");
        sqlStr.append("   ( FEED_ITEM.NODE_FLAG = 3 OR  FEED_ITEM.NODE_FLAG = 1)   ");
        sqlStr.append(" ORDER BY PUBLISH_DATETIME DESC ");
        sqlStr.append(" LIMIT  ").append(StringHelper.isEmpty(ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"))? " 100" : ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"));
        
        return sqlStr.toString();
    }
    
    /**
     * Insert article selection step to db.
     *
     * @return the string
     */
    public static String insertArticleSelectionStepToDB() {
        // Fifteen placeholders, bound in the same order as the column list.
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(" INSERT INTO ARTICLE_SELECTION_STEP ");
        sqlStr.append(" (STEP_TYPE, TASK_ID, PUBLICATION, CLIENT_ID, RESOURCE_ID, CREATE_DATETIME, SCORE, DURATION, STEP_COMMENTS, ARTICLE_FILTER, PARAMETERS, ARTICLE_IN, ARTICLE_OUT, ZIP_URL, FEED_ITEM_ID_LIST ) ");
        sqlStr.append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        return sqlStr.toString();
    }

    /**
     * Find candidate articles with images.
     *
     * @param feedInfoIds the feed info ids
     * @param targetArticle the target article
     * @param closeCharCount the close char count
     * @return the string
     */
    public static String findCandidateArticlesWithImages(String feedInfoIds, Article targetArticle, Integer closeCharCount) {
        StringBuilder sqlStr = new StringBuilder();

        // closeCharCount has no null or zero branch here. Its text goes into both the distance
        // column and the range filter below.
        sqlStr.append(" SELECT FEED_ITEM_ID, FEED_ITEM_DATA, FEED_ITEM_HEADLINE, PUBLISH_DATETIME ,FEED_ITEM_URL, FEED_ID, CHAR_COUNT, LAST_UPDATE_DATETIME, WORD_COUNT, TEXT_NODE, ABS( CHAR_COUNT - "+ closeCharCount +") AS closeCharCount  " +
                ", CATEGORY");
        sqlStr.append(" FROM FEED_ITEM    FORCE INDEX(IDX_ID_FLAG_DATETIME2)    ");
        sqlStr.append("        WHERE   ");

        if (!StringHelper.isEmpty(feedInfoIds)) {
            sqlStr.append("  FEED_ID IN (" + feedInfoIds + ")  AND ");
        }

        sqlStr.append(" FEED_ITEM.PROCESS_FLAG = 'AS'       AND 			");
        sqlStr.append(" FEED_ITEM.DELETE_FLAG =  -1        AND           ");
        sqlStr.append(" FEED_ITEM.REVIEW_FLAG >  0         AND           ");
        sqlStr.append("  (PUBLISH_DATETIME between ? and ? ) AND ");
        sqlStr.append("   ( FEED_ITEM.NODE_FLAG = 3 OR  FEED_ITEM.NODE_FLAG = 1) AND  ");
        sqlStr.append("   FEED_ITEM_HEADLINE NOT LIKE '[$$]%' AND ");
        sqlStr.append("   CHAR_COUNT >= 0 AND ");

        // The distance cap comes from jobserver.closeCharCount.maxOffsetValue, or 1000 when empty.
        // With a target of 800 and CHAR_COUNT >= 0, this keeps counts from 0 to 1799.
        sqlStr.append("   ABS( CHAR_COUNT - "+ closeCharCount +") <  ").append(StringHelper.isEmpty(ConfigProperties.getInstance().getString("jobserver.closeCharCount.maxOffsetValue"))? " 1000" : ConfigProperties.getInstance().getString("jobserver.closeCharCount.maxOffsetValue"));
        // Rows nearest the target length come first, and equal distances are ordered newest first.
        sqlStr.append(" ORDER BY closeCharCount, PUBLISH_DATETIME DESC ");
        sqlStr.append(" LIMIT  ").append(StringHelper.isEmpty(ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"))? " 100" : ConfigProperties.getInstance().getString("jobserver.pdf.CandidateArticles.limit"));

        return sqlStr.toString();
    }
         
}
