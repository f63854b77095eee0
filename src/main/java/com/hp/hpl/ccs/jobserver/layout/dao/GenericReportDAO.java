/*
 * Reads and updates report-generation task rows using SQL strings built by SQLHelper, and runs
 * them on the pool that QH2 exposes. Every method creates an anonymous ProxoolPoolHelper callback
 * that binds positional parameters. Query methods also map each result row into a value object.
 * Because the SQL text and the binding order live in different places, any change to a SQLHelper
 * statement must be matched by the bindings here. findNeedProcessTask first resets the given tasks
 * and then selects the ready ones. findNeedProcessSubTask loads the sub-tasks of one task, and the
 * update methods record each task's outcome, retry state and generated resource.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.layout.meta.SortByPriority;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedSubTask;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedTask;
import com.hp.hpl.ccs.jobserver.layout.web.page.vo.TaskSummaryVO;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * Keeps no instance state apart from the static logger, so any instance behaves the same as any
 * other.
 */
public class GenericReportDAO {
	private static final Log log = LogFactory.getLog(GenericReportDAO.class);

	/**
	 * Sets the PDM process flag of the given tasks.
	 * 
	 * @param taskIds
	 * @param pdmProcessFlag
	 * @return the number of updated tasks
	 * @throws DBException
	 */
	public int updateTasksPDMProcessFlag(String taskIds, final int pdmProcessFlag) throws DBException {
		// An empty id list skips the database entirely and returns 0. Otherwise taskIds goes into
		// the statement text built by SQLHelper, and only the flag is a bound parameter.
		if (!StringHelper.isEmpty(taskIds)) {
			int updateCount = QH2.executeUpdate(SQLHelper.updateTaskOnPDMProcessFlag(taskIds),
					new ProxoolPoolHelper.UpdateCallbackFunc() {
						public void setParameters(PreparedStatement stmt) throws SQLException {
							int i = 1;
							stmt.setInt(i++, pdmProcessFlag);
						}
					});

			log.info(":::[findNeedProcessTask] GenericReports->total " + updateCount + " taskInfo have been updated.");
			return updateCount;
		} else {
			return 0;
		}
	}

	/**
	 * Binds six values in this order: flag, URL, request data, message, try count, task id. The
	 * order must match the placeholders in SQLHelper.updateTaskOnContentXmlUrlAndProcessFlag, and
	 * the method returns the JDBC update count.
	 */
	public int updateTaskOnContentXmlUrlAndProcessFlag(final long taskId, final int pdmProcessFlag,
			final String contentXmlUrl, final String reqData, final String message, final int currentTryTimes)
			throws DBException {
		int updateCount = QH2.executeUpdate(SQLHelper.updateTaskOnContentXmlUrlAndProcessFlag(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					public void setParameters(PreparedStatement stmt) throws SQLException {
						int i = 1;
						stmt.setInt(i++, pdmProcessFlag);
						stmt.setString(i++, contentXmlUrl);
						stmt.setString(i++, reqData);
						stmt.setString(i++, message);
						stmt.setInt(i++, currentTryTimes);
						stmt.setLong(i++, taskId);
					}
				});

		log.info(":::[findNeedProcessTask] GenericReports->total " + updateCount + " taskInfo have been updated.");
		return updateCount;
	}

	/**
	 * Puts one task back to a fresh state with SQL written inline rather than taken from
	 * SQLHelper. QUERY_FLAG becomes -1, and resource status, size, generation time and URL are
	 * cleared. An unknown id returns 0.
	 */
	public int resetTaskOnQueryFlagAndResourceStatus(final long taskId) throws DBException {
		// TODO: Not use constant yet.
		String sql = "UPDATE TASK_INFO SET QUERY_FLAG = -1, RESOURCE_STATUS = 0 , RESOURCE_SIZE = 0 , RESOURCE_GEN_DATETIME =  NULL , RESOURCE_URL = NULL WHERE TASK_ID =?";
		int updateCount = QH2.executeUpdate(sql, new ProxoolPoolHelper.UpdateCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 1;
				stmt.setLong(i++, taskId);
			}
		});

		log.info(":::[findNeedProcessTask] GenericReports->total " + updateCount + " taskInfo have been updated.");
		return updateCount;
	}

	/**
	 * 1-Reset the status flags of the given tasks. 2-Query the tasks that are
	 * ready to process.
	 * 
	 * @param taskIds
	 * @param resourceType
	 * @return
	 * @throws DBException
	 */
	@SuppressWarnings(value = { "unchecked", "all" })
	public List<UnprocessedTask> findNeedProcessTask(String taskIds, int resourceType) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[findNeedProcessTask] fired...");
		}

		// The reset runs only when ids are given, and it sets the return flag to DEFAULT, a zero
		// value, the common NO flag and the PDM flag to NOT_START. With no ids the reset is
		// skipped, but the query below still runs.
		if (!StringHelper.isEmpty(taskIds)) {
			int updateCount = QH2.executeUpdate(SQLHelper.updateTask(taskIds),
					new ProxoolPoolHelper.UpdateCallbackFunc() {
						public void setParameters(PreparedStatement stmt) throws SQLException {
							int i = 1;
							stmt.setInt(i++, CoreConsts.COMMON_RETURN_FLAG.DEFAULT.getValue());
							stmt.setInt(i++, 0);
							stmt.setInt(i++, CommonConsts.COMMON_FLAG.NO.v());
							stmt.setInt(i++, CoreConsts.PDM_PROCESS_FLAG.NOT_START.v());
						}
					});

			log.info(":::[findNeedProcessTask] GenericReports->total " + updateCount + " taskInfo have been updated.");
		}

		// begin 2 query the task-info
		ProxoolPoolHelper.QueryCallbackFunc callbackFunc = new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 1;
				// The placeholders depend on resourceType: zero binds nothing here, and any other
				// value is bound first. So the SQLHelper statement must contain the resource-type
				// placeholder exactly when resourceType is non-zero.
				if (resourceType != 0) {
					stmt.setInt(i++, resourceType);
				}
				// The delay comes from config and defaults to 00:05:00. It binds at index 2 when a
				// resource type was bound and at index 1 otherwise, because i is not incremented
				// after the optional bind.
				stmt.setString(i, ConfigProperties.getInstance()
						.getString("pdm.service.report.generation.startProcessTaskAfterInsertTaskInfo", "00:05:00"));
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<UnprocessedTask> vos = new ArrayList<UnprocessedTask>();
				UnprocessedTask vo = null;

				// Columns are read by position 1 to 19, so the select-list order in
				// SQLHelper.getNeedProcessTaskIdSQL is part of this mapping. No rows gives an
				// empty list, never null.
				while (rs.next()) {
					vo = new UnprocessedTask();
					vo.setTaskNo(rs.getString(1));
					vo.setTaskId(rs.getLong(2));
					vo.setReportUrl(rs.getString(3));
					vo.setReportGenDatetime(rs.getTimestamp(4));
					vo.setReportStatus(rs.getInt(5));
					vo.setClientId(rs.getString(6));
					// Column 7 is read as raw bytes. Null leaves the generate option unset;
					// otherwise the bytes are decoded with the platform default charset.
					if (rs.getBytes(7) != null) {
						vo.setGenerateOptionStr(new String(rs.getBytes(7)));
					}
					vo.setTryTimes(rs.getInt(8));
					vo.setDataSelectOptionStr(rs.getString(9));
					// getTime() is called on column 10 only for this log line, so every returned
					// row needs a non-null creation time to get past it.
					log.info(":::[findNeedProcessTask] unprocessTask.createDatetime ---> rs.getLong(10) is "
							+ rs.getTimestamp(10).getTime() + ",new Timestamp(rs.getLong(10)) is " + rs.getTimestamp(10)
							+ ", rs.getTimestamp(10) is " + rs.getTimestamp(10));
					vo.setCreateDatetime(rs.getTimestamp(10));
					log.info(":::[findNeedProcessTask] unprocessTask.subResourceId ---> rs.getLong(11) is "
							+ rs.getLong(11));
					vo.setSubResourceId(rs.getLong(11));
					vo.setResourceId(rs.getLong(12));
					vo.setRelevantSubresourceId(rs.getString(13));
					vo.setOldArticlesThreshold(rs.getDouble(14));
					vo.setTodayThreshold(rs.getDouble(15));
					vo.setGroupThreshold(rs.getDouble(16));
					vo.setCompareBackdays(rs.getInt(17));
					vo.setGroupAllowExceedNum(rs.getInt(18));
					vo.setTitleExclusionKeywords(rs.getString(19));

					vos.add(vo);
				}

				log.info(":::[findNeedProcessTask] GenericReports->" + vos.size() + " would be processed.");
				return vos;
			}
		};
		Object obj = QH2.executeQuery(SQLHelper.getNeedProcessTaskIdSQL(taskIds, resourceType), callbackFunc);
		return (List<UnprocessedTask>) obj;
	}

	/**
	 * Sub-tasks are collected into a TreeSet ordered by SortByPriority, so callers iterate in
	 * priority order rather than query order.
	 */
	@SuppressWarnings(value = { "unchecked", "all" })
	public SortedSet<UnprocessedSubTask> findNeedProcessSubTask(final Long taskId) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[findNeedProcessSubTask] fired...");
		}

		ProxoolPoolHelper.QueryCallbackFunc callbackFunc = new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setLong(1, taskId);
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				UnprocessedSubTask vo = null;
				int i = 0;
				// TreeSet keeps only the first of any sub-tasks that SortByPriority compares as
				// equal, so rows can be dropped silently when their priorities tie.
				SortedSet<UnprocessedSubTask> vos = new TreeSet<UnprocessedSubTask>(new SortByPriority());

				while (rs.next()) {
					// The index restarts for every row so that columns 1 to 10 map to the same
					// fields each time; they must follow the select order of
					// SQLHelper.getNeedProcessSubTaskSQL.
					i = 0;
					vo = new UnprocessedSubTask();
					vo.setSubTaskId(rs.getLong(++i));
					vo.setTaskId(rs.getLong(++i));
					vo.setClientId(rs.getString(++i));
					vo.setFeedId(rs.getLong(++i));
					vo.setFeedType(rs.getInt(++i));
					vo.setFeedUrl(rs.getString(++i));
					vo.setRegionOptionStr(rs.getString(++i));
					vo.setWebkitOptionStr(rs.getString(++i));
					vo.setMiscOptionStr(rs.getString(++i));
					vo.setTextFilterOptionsStr(rs.getString(++i));
					vos.add(vo);

					log.info(":::[findNeedProcessSubTask] GenericReport-TaskId->" + taskId + ", subTaskId->"
							+ vo.getSubTaskId());
				}

				log.info(":::[findNeedProcessSubTask] GenericReport-TaskId->" + taskId + ", SubTask Amount->"
						+ vos.size() + " would be processed.");
				return vos;
			}
		};

		Object obj = QH2.executeQuery(SQLHelper.getNeedProcessSubTaskSQL(), callbackFunc);
		return (SortedSet<UnprocessedSubTask>) obj;
	}

	/**
	 * Records one task's generation result with nineteen positional bindings. Values recur because
	 * the SQLHelper statement uses them several times: max retry times three times, generateStatus
	 * five times, and the URL and the current time twice each. Returns true when any row changed.
	 */
	public boolean updateResourceURLByTaskId(final Long taskId, final String resourceURL, final int generateStatus,
			final String pdmTaskStartTime, final String pdmTaskEndTime, final long resourceFileSize,
			final int pdmProcessFlag, final String resourceTitle, final String pdmMetadata, final String message)
			throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[updatePDFURLByTaskId] fired...");
		}

		ProxoolPoolHelper.UpdateCallbackFunc callbackFunc = new ProxoolPoolHelper.UpdateCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {

				// The retry ceiling is read from config inside the callback, at bind time, and
				// defaults to 10.
				int maxRetryTimes = ConfigProperties.getInstance().getInt("yahooReport.ifBlankMaxRetryTimes", 10);
				int i = 1;
				stmt.setInt(i++, maxRetryTimes);
				// A URL that StringHelper.isEmpty treats as empty is stored as SQL NULL instead of
				// as text.
				stmt.setString(i++, StringHelper.isEmpty(resourceURL) ? null : resourceURL);
				stmt.setInt(i++, generateStatus);
				stmt.setString(i++, StringHelper.isEmpty(resourceURL) ? null : resourceURL);
				stmt.setInt(i++, maxRetryTimes);
				stmt.setInt(i++, generateStatus);
				stmt.setInt(i++, generateStatus);
				stmt.setInt(i++, generateStatus);
				// The current time is formatted as a yyyy-MM-dd HH:mm:ss string and bound as text,
				// not as a Timestamp, at two placeholders.
				String nowStr = DateHelper.toString(DateHelper.now(), "yyyy-MM-dd HH:mm:ss");
				stmt.setInt(i++, maxRetryTimes);
				stmt.setString(i++, nowStr);
				stmt.setInt(i++, generateStatus);
				stmt.setString(i++, nowStr);
				stmt.setString(i++, pdmTaskStartTime);
				stmt.setString(i++, pdmTaskEndTime);
				stmt.setLong(i++, resourceFileSize);
				stmt.setInt(i++, pdmProcessFlag);
				stmt.setString(i++, pdmMetadata);
				stmt.setString(i++, message);
				stmt.setLong(i++, taskId);
			}
		};

		int obj = QH2.executeUpdate(SQLHelper.updateResourceURLByTaskIdSQL(), callbackFunc);
		return obj > 0;
	}
	
	/***
	 * Same as updateResourceURLByTaskId, but uses the given generate time
	 * instead of the current time.
	 * @param taskId
	 * @param resourceURL
	 * @param generateStatus
	 * @param pdmTaskStartTime
	 * @param pdmTaskEndTime
	 * @param resourceFileSize
	 * @param pdmProcessFlag
	 * @param resourceTitle
	 * @param pdmMetadata
	 * @param message
	 * @param generateTime
	 * @return
	 * @throws DBException
	 */
	public boolean updateResourceURLAndGendateTimeByTaskId(final Long taskId, final String resourceURL, final int generateStatus,
			final String pdmTaskStartTime, final String pdmTaskEndTime, final long resourceFileSize,
			final int pdmProcessFlag, final String resourceTitle, final String pdmMetadata, final String message,final Timestamp generateTime)
			throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[updatePDFURLByTaskId] fired...");
		}

		ProxoolPoolHelper.UpdateCallbackFunc callbackFunc = new ProxoolPoolHelper.UpdateCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {

				int maxRetryTimes = ConfigProperties.getInstance().getInt("yahooReport.ifBlankMaxRetryTimes", 10);
				int i = 1;
				stmt.setInt(i++, maxRetryTimes);
				stmt.setString(i++, StringHelper.isEmpty(resourceURL) ? null : resourceURL);
				stmt.setInt(i++, generateStatus);
				stmt.setString(i++, StringHelper.isEmpty(resourceURL) ? null : resourceURL);
				stmt.setInt(i++, maxRetryTimes);
				stmt.setInt(i++, generateStatus);
				stmt.setInt(i++, generateStatus);
				stmt.setInt(i++, generateStatus);
				// The caller's generateTime replaces the clock. All other bindings are identical
				// to updateResourceURLByTaskId because both run the same SQLHelper statement, so a
				// binding-order change must be made in both methods.
				String nowStr = DateHelper.toString(generateTime, "yyyy-MM-dd HH:mm:ss");
				stmt.setInt(i++, maxRetryTimes);
				stmt.setString(i++, nowStr);
				stmt.setInt(i++, generateStatus);
				stmt.setString(i++, nowStr);
				stmt.setString(i++, pdmTaskStartTime);
				stmt.setString(i++, pdmTaskEndTime);
				stmt.setLong(i++, resourceFileSize);
				stmt.setInt(i++, pdmProcessFlag);
				stmt.setString(i++, pdmMetadata);
				stmt.setString(i++, message);
				stmt.setLong(i++, taskId);
			}
		};

		int obj = QH2.executeUpdate(SQLHelper.updateResourceURLByTaskIdSQL(), callbackFunc);
		return obj > 0;
	}	

	/**
	 * Runs the SQLHelper retry-preparation statement for one task id and returns true when it
	 * changed at least one row.
	 */
	public boolean prepare2RetryTaskByYahooReportId(final Long taskId) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[prepare2RetryTaskByYahooReportId] fired...");
		}

		ProxoolPoolHelper.UpdateCallbackFunc callbackFunc = new ProxoolPoolHelper.UpdateCallbackFunc() {

			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setLong(1, taskId);
			}
		};

		int obj = QH2.executeUpdate(SQLHelper.prepare2RetryTaskByYahooReportId(), callbackFunc);
		return obj > 0;
	}

	/**
	 * Returns TRUE only when the task row exists and TRY_TIMES is below MAX_TRY_TIMES. For
	 * example, 2 tries of 3 gives TRUE, 3 of 3 gives FALSE, and a missing task gives FALSE.
	 */
	public boolean canReTryToGenerateResource(Long taskId) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[canReTryToGenerateResource] fired...");
		}

		final Long yahooReportIdFin = taskId;
		ProxoolPoolHelper.QueryCallbackFunc callbackFunc = new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setLong(1, yahooReportIdFin);
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				if (rs.next()) {
					// Columns are read by name here, so only the aliases TRY_TIMES and
					// MAX_TRY_TIMES must match the query, not their positions.
					if (rs.getInt("TRY_TIMES") >= rs.getInt("MAX_TRY_TIMES")) {
						return Boolean.FALSE;
					} else {
						return Boolean.TRUE;
					}
				} else {
					return Boolean.FALSE;
				}
			}
		};

		Object obj = QH2.executeQuery(SQLHelper.getTaskTryTimesAndMaxTryTimesSQL(), callbackFunc);
		log.info(":::[canReTryToGenerateResource] ->" + (Boolean) obj);
		return (Boolean) obj;
	}

	public List<TaskSummaryVO> getTaskSummary(final Timestamp queryDate) throws DBException {
		// Spring's Assert throws IllegalArgumentException for a null date before any database work
		// starts.
		Assert.notNull(queryDate, "Must have task summary query date!");

		if (log.isDebugEnabled()) {
			log.debug(":::[getTaskSummary] fired...");
		}

		ProxoolPoolHelper.QueryCallbackFunc callbackFunc = new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				stmt.setTimestamp(1, queryDate);
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<TaskSummaryVO> vos = new ArrayList<TaskSummaryVO>();
				TaskSummaryVO vo = null;

				// Each row is one group of flag values with its row count in column cnt, and each
				// numeric code is paired with a description looked up from the constants enums.
				while (rs.next()) {
					vo = new TaskSummaryVO();
					vo.setPdmProcessFlag(rs.getInt("PDM_PROCESS_FLAG"));
					vo.setPdmProcessFlagDesc(CommonConsts.COMMON_FLAG.findDesc(vo.getPdmProcessFlag()));
					vo.setQueryFlag(rs.getInt("QUERY_FLAG"));
					vo.setQueryFlagDesc(CommonConsts.COMMON_FLAG.findDesc(vo.getQueryFlag()));
					vo.setResouceStatus(rs.getInt("RESOURCE_STATUS"));
					vo.setResourceStatusDesc(CoreConsts.COMMON_RETURN_FLAG.findDesc(vo.getResouceStatus()));
					vo.setResourceType(rs.getInt("RESOURCE_TYPE"));
					CommonConsts.OUTPUT_FLAG flag = CommonConsts.OUTPUT_FLAG.PDF;
					vo.setResourceTypeDesc(CommonConsts.OUTPUT_FLAG.findByKey(vo.getResourceType()).v());
					vo.setCnt(rs.getInt("cnt"));

					vos.add(vo);
				}

				log.info(":::[findNeedProcessTask] GenericReports->" + vos.size() + " would be processed.");
				return vos;
			}
		};

		Object obj = QH2.executeQuery(SQLHelper.getTaskSummary(), callbackFunc);
		return (List<TaskSummaryVO>) obj;
	}

	/**
	 * Stores the content XML generation time as the given string for one task. The update count is
	 * discarded, so the caller cannot tell whether the id matched a row.
	 */
	public void updateContentXmlGenDateTimeByTaskId(final Long taskId, final String contentXmlGenDateTime)
			throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[updatePDFURLByTaskId] fired...");
		}

		ProxoolPoolHelper.UpdateCallbackFunc callbackFunc = new ProxoolPoolHelper.UpdateCallbackFunc() {
			public void setParameters(PreparedStatement stmt) throws SQLException {
				int i = 1;
				stmt.setString(i++, contentXmlGenDateTime);
				stmt.setLong(i++, taskId);
			}
		};

		QH2.executeUpdate(SQLHelper.updateContentXmlGenDateTimeByTaskId(), callbackFunc);
	}
}
