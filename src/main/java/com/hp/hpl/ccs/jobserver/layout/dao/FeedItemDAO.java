/*
 * Reads and updates feed item rows and assembles ReportComponent objects that decide whether a
 * report task is ready to be generated. Every method runs SQL built by SQLHelper through an
 * anonymous callback: setParameters binds the placeholders, and processResultSet builds the object
 * the query call returns. The callbacks also write straight into a final ReportComponent captured
 * from the enclosing method, so that object carries the running character total, article count,
 * title map and id lists across several queries. The readiness methods share one shape: check
 * subtasks or clipping charts, collect articles while skipping duplicate titles and honouring
 * caps, then return a filled component, an invalid one once the configured timeout after task
 * creation has passed, or null so the caller retries later. The rule-engine path matches each
 * template slot through findArticle, which also sorts each article's images into floating and
 * inline slots.
 */
package com.hp.hpl.ccs.jobserver.layout.dao;

import com.hp.hpl.ccs.CommonConsts;
import com.hp.hpl.ccs.bean.options.MiscOptions;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ImageInfo;
import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Article;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.ReadContentRules;
import com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util.Sidebar;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.ccs.jobserver.layout.meta.ReportComponent;
import com.hp.hpl.ccs.jobserver.layout.meta.SortByImageSize;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedSubTask;
import com.hp.hpl.ccs.jobserver.layout.meta.UnprocessedTask;
import com.hp.hpl.ccs.jobserver.layout.meta.YahooArticleProcessInfo;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.memcached.service.IMemcachedQuery;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.db.DBException;
import com.hp.hpl.helper.db.ProxoolPoolHelper;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedItemDAO {
	private static final Log log = LogFactory.getLog(FeedItemDAO.class);
	private IMemcachedQuery cachedQuery;

	/**
	 * The id list is placed into the SQL text by SQLHelper, so setParameters binds nothing. The
	 * map is keyed by the first column of each row, and a repeated key keeps the value from the
	 * last such row.
	 */
	public Map<Long, String> findFeedInfo(final String feedIds)
			throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[findFeedInfo] fired...");
		}
		Object result = QH2.executeQuery(SQLHelper.getFindFeedInfoSQL(feedIds),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// no parameter

					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						Map<Long, String> feedInfoMap = new HashMap<Long, String>();
						while (rs.next()) {
							feedInfoMap.put(rs.getLong(1), rs.getString(1));
						}
						return feedInfoMap;
					}
				});
		return (Map<Long, String>) result;

	}

	/**
	 * Binds the image path to the first placeholder and the item id to the second, in the order
	 * the update SQL expects.
	 */
	public void updateFeedItemImageNode(final Long feedItemId,
			final String pdfImagePath) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[updateFeedItemImageNode] fired...");
		}
		// The updated row count is boxed and then dropped, so the caller gets no sign of whether
		// any row matched the id.
		Integer.valueOf((QH2.executeUpdate(
				SQLHelper.updateFeedItemImageNodeSQL(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setString(1, pdfImagePath);
						stmt.setLong(2, feedItemId);
					}
				})));

	}

	/**
	 * Returns true when at least one row changed; for an id that matches no row it returns false
	 * rather than throwing.
	 */
	public boolean updatePDFURLByFeedItemId(final Long feedItemId,
			final String pdfURL, final int generateStatus) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[updatePDFURLByFeedItemId] fired...");
		}
		int updatedRows = QH2.executeUpdate(
				SQLHelper.updatePDFURLByFeedItemIdSQL(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// if pdfURL is null or empty string(""), will set column to NULL
						stmt.setString(1,
								StringHelper.isEmpty(pdfURL) ? null : pdfURL);
						// The current time is formatted once and bound to both the second and
						// third placeholders, so the two date columns receive the same
						// second-precision value; the status goes fourth and the item id fifth.
						String nowStr = DateHelper.toString(DateHelper.now(),
								"yyyy-MM-dd HH:mm:ss");
						stmt.setString(2, nowStr);
						stmt.setString(3, nowStr);
						stmt.setInt(4, generateStatus);
						stmt.setLong(5, feedItemId);
					}
				});
		return updatedRows > 0;
	}

	/**
	 * Returns true when the update touched at least one row. For example, an unknown feed item id
	 * gives 0 updated rows and therefore false.
	 */
	public boolean updateZipURLByFeedItemId(final Long feedItemId,
			final String zipURL) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[updateZipURLByFeedItemId] fired...");
		}
		int updatedRows = QH2.executeUpdate(
				SQLHelper.updateZipURLByFeedItemIdSQL(),
				new ProxoolPoolHelper.UpdateCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// if zipURL is null or empty string(""), will set column to NULL
						stmt.setString(1,
								StringHelper.isEmpty(zipURL) ? null : zipURL);
						stmt.setLong(2, feedItemId);
					}
				});
		return updatedRows > 0;
	}

	/**
	 * Returns the first column of the first matching row; when no row matches, the callback
	 * returns "" instead of null, and any further rows are never read.
	 */
	public String findFeedItemTopics(final Long articleId) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[findFeedItemTopics] fired...");
		}
		Object result = QH2.executeQuery(SQLHelper.findFeedItemTopicsSQL(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setLong(1, articleId);
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						PageSemanticsMeta psm = null;
						if (rs.next()) {
							return rs.getString(1);
						} else {
							return "";
						}
					}
				});
		return (String) result;
	}

	/**
	 * 
	 * <p>
	 * Title: findReadyYahooReportComponents
	 * </p>
	 * <p>
	 * Description: collect the clipping charts and the feedItems of the task.
	 * If the clipping charts are required but not generated yet, or the
	 * feedItems are still in processing and do not reach the minimums, the
	 * result is NULL.
	 * </p>
	 * 
	 * @param taskId
	 * @param clientId
	 * @param taskNo
	 * @param startDate
	 * @param endDate
	 * @return
	 * @throws DBException
	 */
	public ReportComponent findReadyYahooReportComponents(final long taskId,
			final String clientId, final String taskNo, long startDate, long endDate)
			throws DBException {
		log.info(":::[findReadyYahooReportComponents] fired...");


		// Declared final so the anonymous callbacks below can fill it in; each query in this
		// method writes into this same object rather than returning its data.
		final ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskNo(taskNo);
		reportComponent.setClientId(clientId);

		log.info(":::[findReadyYahooReportComponents] taskId->" + taskId
				+ ", clientId->" + clientId);

		log.info(":::[findReadyYahooReportComponents] check if clipping chart is mandatory...");
		// First query: a positive count in column 1 marks the clipping charts as mandatory. With
		// no row, the flag keeps whatever value the new ReportComponent started with.
		QH2.executeQuery(SQLHelper.getSuccessfulChartSubTaskSQLByTaskId(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setString(1, clientId);
						stmt.setLong(2, taskId);
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						// Only the first row is read; the callback returns null because its result
						// is stored on reportComponent.
						if (rs.next()) {
							reportComponent.setNeedCheckClippingChart(rs.getInt(1) > 0);
						}
						return null;
					}
				});

		log.info(":::[findReadyYahooReportComponents]TaskId->" + taskId
				+ ",ClientId:" + clientId + ",TaskNo:" + taskNo + ",Time:"
				+ DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S")
				+ ", isNeedCheckClippingChart->"
				+ reportComponent.isNeedCheckClippingChart());

		// This block runs only for mandatory charts. For optional ones no chart query runs at all,
		// and the URLs stay unset.
		if (reportComponent.isNeedCheckClippingChart()) {
			log.info(":::[findReadyYahooReportComponents] search clipping chart...");
			QH2.executeQuery(SQLHelper.getSuccessfulYahooChartSQLByTaskId(),
					new ProxoolPoolHelper.QueryCallbackFunc() {
						@Override
						public void setParameters(PreparedStatement stmt)
								throws SQLException {
							stmt.setString(1, clientId);
							stmt.setLong(2, taskId);
						}

						@Override
						public Object processResultSet(ResultSet rs)
								throws SQLException {
							log.info(":::[findReadyYahooReportComponents] taskId->"
									+ taskId + ", clientId->" + clientId);
							// Column 3 holds the source type and picks which URL column 2 fills:
							// CLIPPING_M sets the market indicator chart and CLIPPING_C sets the
							// stock chart. A later row of the same type overwrites an earlier one,
							// and other types are ignored.
							while (rs.next()) {
								if (rs.getInt(3) == CommonConsts.SOURCE_TYPE.CLIPPING_M.v()) {
									reportComponent.setMarketIndicatorChartUrl(rs.getString(2));
								}
								if (rs.getInt(3) == CommonConsts.SOURCE_TYPE.CLIPPING_C.v()) {
									reportComponent.setStockChartUrl(rs.getString(2));
								}
							}
							return null;
						}
					});

			log.info(":::[findReadyYahooReportComponents]TaskId->" + taskId
					+ ",ClientId:" + clientId + ",TaskNo:" + taskNo + ",Time:"
					+ DateHelper.toString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss.S")
					+ ", stockChart->" + reportComponent.getStockChartUrl()
					+ ", MarketIndicatorChar->"
					+ reportComponent.getMarketIndicatorChartUrl());

			// Both chart URLs must be present. If either is still empty, the method returns null
			// before any article query runs, so the task waits for the next poll.
			if (StringHelper.isEmpty(reportComponent.getStockChartUrl())
					|| StringHelper.isEmpty(reportComponent.getMarketIndicatorChartUrl())) {
				log.info(":::[findReadyYahooReportComponents] clipping chart is not generated, try next time.");
				return null;
			}
		}

		// Both window bounds are formatted to second precision because the later queries bind them
		// as strings.
		final String startDateStr = DateHelper.toString(startDate,
				"yyyy-MM-dd HH:mm:ss");
		final String endDateStr = DateHelper.toString(endDate,
				"yyyy-MM-dd HH:mm:ss");
		
		log.info(":::[findReadyYahooReportComponents] startDateStr->"
				+ startDateStr + ", endDateStr->" + endDateStr);

		// These two flags select which SQL variant SQLHelper builds. The per-article limit flag
		// also decides whether the article query gets a fifth placeholder.
		boolean isOnlyLoadArticleWithImage = ConfigProperties.getInstance()
				.getBoolean("yahooReport.isOnlyLoadArticleWithImage");
		final boolean isLimitEachPageSemanticsSize = ConfigProperties.getInstance()
				.getBoolean("yahooReport.isLimitEachPageSemanticsSize");

		log.info(":::[findReadyYahooReportComponents] isLimitEachPageSemanticsSize->"
				+ isLimitEachPageSemanticsSize);

		
		// Counts the items of the task and window that are not yet processed. Any positive count
		// marks the info as incomplete; zero, or no row at all, leaves the flag at its initial
		// value.
		final Object yahooArticleProcessInfoObj = QH2.executeQuery(
				SQLHelper.checkIfFeedItemsComplete(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						// The pre-incremented index binds taskId, start and end to placeholders 1
						// to 3 in that order.
						int i = 0;
						stmt.setLong(++i, taskId);
						stmt.setString(++i, startDateStr);
						stmt.setString(++i, endDateStr);

					}

					@Override
					public Object processResultSet(final ResultSet rs)
							throws SQLException {
						YahooArticleProcessInfo yapi = new YahooArticleProcessInfo();
						if (rs.next()) {
							int count = rs.getInt(1);
							
							if (count > 0) {
								yapi.setArticlesAreProcessComplete(false);
							}
						}
						return yapi;
					}
			});

		// This query writes only the completeness flag, so the valid count and byte total logged
		// here are whatever YahooArticleProcessInfo holds by default.
		YahooArticleProcessInfo yapi = (YahooArticleProcessInfo)yahooArticleProcessInfoObj;
		log.info(":::[findReadyYahooReportComponents] ValidArticleCount->"
				+ yapi.getValidArticleCount() + ", ValidArticleTotalBytes->"
				+ yapi.getValidArticleTotalBytes());

		// The minimum total bytes (default 6000) gates both the article load below and the
		// general-story fallback. The per-article minimum (also default 6000) is bound only when
		// the per-article limit flag is on.
		final long yahooReportTotalMiniPageSematicsBytes = ConfigProperties
				.getInstance().getLong(
						"yahooReport.PageSematicsBytes.total.min.size", 6000L);

		final long yahooReportEachMiniPageSematicsBytes = ConfigProperties
				.getInstance().getLong(
						"yahooReport.PageSematicsBytes.each.min.size", 6000L);

		log.info(":::[findReadyYahooReportComponents] yahooReportTotalMiniPageSematicsBytes->"
				+ yahooReportTotalMiniPageSematicsBytes);

		boolean isLimitMinTotoalArticleNumber = ConfigProperties.getInstance()
				.getBoolean("yahooReport.isLimitMinTotoalArticleNumber");

		log.info(":::[findReadyYahooReportComponents] isLimitMinTotoalArticleNumber->"
				+ isLimitMinTotoalArticleNumber);

		// When the article-number limit is off, Long.MIN_VALUE is used. Then min + 2 is
		// -9223372036854775806, with no overflow, so the later "count > min + 2" test holds for
		// every non-negative count.
		final long totoalArticleNumberMin = isLimitMinTotoalArticleNumber ? ConfigProperties
				.getInstance().getLong("yahooReport.TotoalArticleNumber.Min",
						new Long(Long.MIN_VALUE)).longValue() : Long.MIN_VALUE;

		// Titles taken so far. This map is shared by the primary loop and the general-story loop,
		// so a headline selected in one is skipped in the other.
		final Map<String, String> articleTileMap = new HashMap<String, String>();

		// Articles are loaded once the valid bytes reach the minimum or processing has finished.
		// Otherwise pageSemanticsMetas stays null, and the final check returns null.
		if (yapi.getValidArticleTotalBytes() >= yahooReportTotalMiniPageSematicsBytes
				|| yapi.isArticlesAreProcessComplete()) {  // 如果所有的文章处理完成
		
			// Placeholder 5 is bound only when isLimitEachPageSemanticsSize is true, matching the
			// extra condition the SQL variant carries in that case.
			Object pssObj = QH2.executeQuery(
							SQLHelper.getSuccessfulFeedItemsSQLForYahooReport(
									isLimitEachPageSemanticsSize,
							isOnlyLoadArticleWithImage),
					new ProxoolPoolHelper.QueryCallbackFunc() {
						@Override
						public void setParameters(PreparedStatement stmt)
								throws SQLException {
							stmt.setString(1, clientId);
							stmt.setLong(2, taskId);
							stmt.setString(3, startDateStr);
							stmt.setString(4, endDateStr);

							if (isLimitEachPageSemanticsSize) {
								stmt.setLong(5,
										yahooReportEachMiniPageSematicsBytes);
							}
						}

						@Override
						public Object processResultSet(ResultSet rs)
								throws SQLException {
							// totalPsBytes is the running size of column 2 bytes over the rows
							// this loop keeps. A row is added before the duplicate check and
							// subtracted again when its title is already taken, so skipped rows
							// leave the total unchanged.
							List<PageSemanticsMeta> pss = new ArrayList<PageSemanticsMeta>();
							PageSemanticsMeta psm = null;
							long totalPsBytes = 0;
							// The maximum total bytes (default 14000) is read from configuration
							// on each call, so a changed setting applies to the next query.
							long yahooReportMaxPageSematicsBytes = ConfigProperties
									.getInstance()
									.getLong(
											"yahooReport.PageSematicsBytes.total.max.size",
											14000L);
							log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]yahooReportMaxPageSematicsBytes->"
									+ yahooReportMaxPageSematicsBytes);
							while (rs.next()) {
								psm = new PageSemanticsMeta(rs.getLong(1),
										rs.getBytes(2));
								psm.setMiscOptions(new MiscOptions());
								// Here the char count is the byte length of the stored page
								// semantics, not a column value as in the generic report paths.
								psm.setCharCount(psm.getBytes().length);

								log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]itemId->"
										+ psm.getResourceId()
										+ ",size->"
										+ psm.getBytes().length);
								totalPsBytes += psm.getBytes().length;
								log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]totalPsBytes->"
										+ totalPsBytes);
								log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]totalPsBytes->"
										+ totalPsBytes
										+ ",yahooReportMaxPageSematicsBytes->"
										+ yahooReportMaxPageSematicsBytes
										+ ", (totalPsBytes > yahooReportMaxPageSematicsBytes)-->"
										+ (totalPsBytes >= yahooReportMaxPageSematicsBytes));

								if (articleTileMap
										.containsKey(rs.getString(3))) {
									totalPsBytes -= psm.getBytes().length;
									continue;
								}

								// Stops only when the total reaches the max, more than min + 2
								// articles are counted, and at least two items are already listed.
								// Example: max 14000 with three 5000-byte items and the limit off.
								// The third makes 15000 >= 14000 with count 2 and size 2, so the
								// loop breaks before adding it. The component's total stays 10000
								// because setTotalCharCount ran on the second item. With one item
								// or fewer, an oversize row is still added.
								if (totalPsBytes >= yahooReportMaxPageSematicsBytes
										&& reportComponent
												.getTotalArticleCount() > totoalArticleNumberMin + 2) {
									log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]pss.size()->"
											+ pss.size());
									if (pss.size() > 1) {
										log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]Stop.");
										break;
									} 
								}

								// Columns 3 to 6 give the title, item date, URL and feed id, which
								// is the column order the Yahoo SQL variants must keep.
								psm.setTitle(rs.getString(3));
								psm.setItemDate(rs.getTimestamp(4));
								psm.setUrl(rs.getString(5));
								psm.setFeedId(rs.getLong(6));
								pss.add(psm);
								articleTileMap.put(psm.getTitle(),
										psm.getTitle());
								reportComponent
										.setTotalCharCount(totalPsBytes);
								// The article count lives on the component, so the stop test above
								// sees the count after each accepted row.
								reportComponent.setTotalArticleCount(reportComponent.getTotalArticleCount() + 1);
								reportComponent.getSelectedFeedItemIds().add(rs.getLong(1));

							}
							// Rewinds the result set so that every returned row id becomes a
							// candidate, including duplicates and rows past the stop point.
							// beforeFirst needs a scrollable result set; JDBC throws SQLException
							// on a forward-only one.
							rs.beforeFirst();
							while (rs.next()) {
								reportComponent.getCandidateFeedItemIds().add(rs.getLong(1));
							}
							return pss;
						}
					});
				// Replaces any earlier list; the general-story pass below appends to this same
				// list.
				List<PageSemanticsMeta> pageSemanticsMetas = (List<PageSemanticsMeta>) pssObj;
				reportComponent.setPageSemanticsMetas(pageSemanticsMetas);

		}

		log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]ReportId->" + taskId + ", ProjectId:"
				+ clientId + ", TaskId->" + reportComponent.getTaskNo()
				+ ", isArticlesAreProcessComplete->"
				+ yapi.isArticlesAreProcessComplete() + ", charCount->"
				+ reportComponent.getTotalCharCount()
				+ ", yahooReportTotalMiniPageSematicsBytes->"
				+ yahooReportTotalMiniPageSematicsBytes);
		log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]ReportId->" + taskId + ", ProjectId:"
				+ clientId + ", TaskId->" + reportComponent.getTaskNo()
				+ ", NeedSearchGeneralStory->"
				+ (yapi.isArticlesAreProcessComplete()
				&& reportComponent.getTotalCharCount() < yahooReportTotalMiniPageSematicsBytes));

		// The general-story fallback runs only when charts were mandatory, processing is complete,
		// and the bytes collected are still under the minimum. Example: minimum 6000 with 4200
		// bytes collected, so the configured feed (default id 89) is searched for more.
		if (reportComponent.isNeedCheckClippingChart()
				&& yapi.isArticlesAreProcessComplete() && reportComponent.getTotalCharCount() < yahooReportTotalMiniPageSematicsBytes) {
			// The total char count of the report is below the minimum,
			// then search articles from the general business story feed.
			final long generalStoryContentProfileItemId = ConfigProperties
					.getInstance().getLong(
							"yahooReport.generalBusinessStory.feedId", 89L);

			log.info(":::[getSuccessfulFeedItemsSQLForYahooReportGeneralStory]ProjectId:"
					+ clientId
					+ ", TaskId->"
					+ reportComponent.getTaskNo()
					+ ", GeneralStory-ContentProfileItemId->"
					+ generalStoryContentProfileItemId);

			// The fallback feed id is placed into the SQL text through String.valueOf. Only the
			// process flag and the optional per-article minimum are bound as parameters.
			QH2.executeQuery(
					SQLHelper
							.getSuccessfulFeedItemsSQLForYahooReportGeneralStory(String
									.valueOf(generalStoryContentProfileItemId),
									isLimitEachPageSemanticsSize,
									isOnlyLoadArticleWithImage),
					new ProxoolPoolHelper.QueryCallbackFunc() {
						@Override
						public void setParameters(PreparedStatement stmt)
								throws SQLException {
							// "AS" is the same process flag that findReadyReportComponents counts
							// as valid articles. The per-article minimum moves to placeholder 2
							// here because this query has no client, task or date parameters.
							stmt.setString(1, "AS");

							if (isLimitEachPageSemanticsSize) {
								stmt.setLong(2,
										yahooReportEachMiniPageSematicsBytes);
							}
						}

						@Override
						public Object processResultSet(ResultSet rs)
								throws SQLException {
							PageSemanticsMeta psm = null;
							// Continues from the total already collected, so the maximum applies
							// to the combined report rather than to the fallback feed alone.
							long totalPsBytes = reportComponent
									.getTotalCharCount();
							long yahooReportTotalMaxPageSematicsBytes = ConfigProperties
									.getInstance()
									.getLong(
											"yahooReport.PageSematicsBytes.total.max.size",
											14000L);
							log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]yahooReportMaxPageSematicsBytes->"
									+ yahooReportTotalMaxPageSematicsBytes);

							while (rs.next()) {
								psm = new PageSemanticsMeta(rs.getLong(1),
										rs.getBytes(2));
								psm.setMiscOptions(new MiscOptions());
								psm.setCharCount(psm.getBytes().length);

								log.info(":::[getSuccessfulFeedItemsSQLForYahooReportGeneralStory]ReportId->" + taskId + ", ProjectId:"
										+ clientId + ", TaskId->" + reportComponent.getTaskNo() + ", GeneralStory--itemId->"
										+ psm.getResourceId()
										+ ",size->"
										+ psm.getBytes().length);

								// The running total uses the same add-then-subtract scheme on
								// duplicate titles as the primary loop.
								totalPsBytes += psm.getBytes().length;

								if (articleTileMap
										.containsKey(rs.getString(3))) {
									totalPsBytes -= psm.getBytes().length;
									continue;
								}

								// Here the total must exceed the maximum (strict >) rather than
								// reach it. The break also needs more than one item already on the
								// component's list, so the first one or two fallback items can be
								// added past the cap.
								if (totalPsBytes > yahooReportTotalMaxPageSematicsBytes
										&& reportComponent
												.getTotalArticleCount() > totoalArticleNumberMin + 2) {
									if (reportComponent.getPageSemanticsMetas() != null && reportComponent.getPageSemanticsMetas().size() > 1) {
										break;
									}
								}

								psm.setTitle(rs.getString(3));
								psm.setItemDate(rs.getTimestamp(4));
								psm.setUrl(rs.getString(5));
								psm.setFeedId(rs.getLong(6));

								reportComponent
										.setTotalCharCount(totalPsBytes);
								reportComponent.setTotalArticleCount(reportComponent
										.getTotalArticleCount() + 1);

								// The list can be null if the primary query selected nothing and
								// returned null. It is created here before the append.
								if (reportComponent.getPageSemanticsMetas() == null) {
									reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>());
								}

								(reportComponent.getPageSemanticsMetas())
										.add(psm);
								articleTileMap.put(psm.getTitle(),
										psm.getTitle());
								reportComponent.getSelectedFeedItemIds().add(rs.getLong(1));
							}
							// Candidates from the fallback query are appended after those of the
							// primary query. The callback returns null because everything is
							// written to reportComponent directly.
							rs.beforeFirst();
							while (rs.next()) {
								reportComponent.getCandidateFeedItemIds().add(
										rs.getLong(1));
							}

							return null;
						}
					});
		}

		log.info(":::[getSuccessfulFeedItemsSQLForYahooReportGeneralStory]ReportId->" + taskId + ", projectId->" + clientId + ", taskId->" + reportComponent.getTaskNo()
				+ ",PageSemanticsCount->" + (reportComponent.getPageSemanticsMetas() != null ? reportComponent.getPageSemanticsMetas()
						.size() : 0) + ", totalPageSemanticsBytes->"
				+ reportComponent.getTotalCharCount());

		// Returns null (retry later) only while processing is unfinished and one of these holds:
		// too few articles, too few bytes, or no selected items. Once processing is complete the
		// component is returned even when small or empty. Example: unfinished, 3 articles and 7000
		// bytes, minimum 6000, count limit off, so the component is returned.
		if (!yapi.isArticlesAreProcessComplete()
				&& (reportComponent.getTotalArticleCount() < totoalArticleNumberMin // 未处理完，同时不满足最少字数和文章篇数
						|| reportComponent.getTotalCharCount() < yahooReportTotalMiniPageSematicsBytes 
						|| reportComponent.getPageSemanticsMetas() == null
						|| reportComponent.getPageSemanticsMetas().size() == 0)) {
			return null;
		} 
		return reportComponent;

	}
	
	/**
	 * A simpler readiness check. Articles are loaded only after every item in the window has been
	 * processed, with no chart lookup, no byte or article cap, and no per-article limit. It
	 * returns null until then, or when nothing was selected.
	 */
	public ReportComponent findReadyReportComponents(final long taskId,
			final String clientId, String taskNo, long startDate, long endDate)
			throws DBException {

		if (log.isDebugEnabled()) {
			log.debug(":::[findReadyReportComponents] fired...");
		}
		final ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskNo(taskNo);
		reportComponent.setClientId(clientId);

		final String startDateStr = DateHelper.toString(startDate,
				"yyyy-MM-dd HH:mm:ss");
		final String endDateStr = DateHelper.toString(endDate,
				"yyyy-MM-dd HH:mm:ss");
		
		log.info(":::[findReadyReportComponents] startDateStr->"
				+ startDateStr + ", endDateStr->" + endDateStr);

		// Each result row is a group: column 1 is the process flag, column 2 the count, column 3
		// the byte total.
		final Object yahooArticleProcessInfoObj = QH2.executeQuery(
				SQLHelper.getFeedItemsGroupCountSQLForYahooReport(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setString(1, clientId);
						stmt.setLong(2, taskId);
						stmt.setString(3, startDateStr);
						stmt.setString(4, endDateStr);
					}

					@Override
					public Object processResultSet(final ResultSet rs)
							throws SQLException {
						// An "AS" group supplies the valid count and bytes, any "N" group marks
						// processing as unfinished, and any other flag is ignored.
						YahooArticleProcessInfo yapi=new YahooArticleProcessInfo();
						while (rs.next()) {
							String processFlag = rs.getString(1);
							int count = rs.getInt(2);
							
							if(processFlag.equals("AS")){
								yapi.setValidArticleCount(count);
								yapi.setValidArticleTotalBytes(rs.getLong(3));
							}else if(processFlag.equals("N")){
								yapi.setArticlesAreProcessComplete(false);
							}
						}
						return yapi;
					}
				});
		YahooArticleProcessInfo yapi=(YahooArticleProcessInfo)yahooArticleProcessInfoObj;
		log.info(":::[findReadyReportComponents] ValidArticleCount->"
				+ yapi.getValidArticleCount() + ", ValidArticleTotalBytes->"
				+ yapi.getValidArticleTotalBytes());
		
		final Map<String, String> articleTileMap = new HashMap<String, String>();
		// When the "N" group is present, no article query runs and the method falls straight to
		// the null return.
		if (yapi.isArticlesAreProcessComplete()) {
			Object pssObj = QH2.executeQuery(
							SQLHelper.getSuccessfulFeedItemsSQLForGenericReport(),
					new ProxoolPoolHelper.QueryCallbackFunc() {
						@Override
						public void setParameters(PreparedStatement stmt)
								throws SQLException {
							stmt.setString(1, clientId);
							stmt.setLong(2, taskId);
							stmt.setString(3, startDateStr);
							stmt.setString(4, endDateStr);
						}

						@Override
						public Object processResultSet(final ResultSet rs)
								throws SQLException {
							List<PageSemanticsMeta> pss = new ArrayList<PageSemanticsMeta>();
							PageSemanticsMeta psm = null;
							long totalPsBytes = 0;
					
							// Every row with a new title is taken; there is no stop condition, so
							// the total is just the sum of column 2 byte lengths over the kept
							// rows.
							while (rs.next()) {
								psm = new PageSemanticsMeta(rs.getLong(1), rs.getBytes(2));

								log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]itemId->"
										+ psm.getResourceId()
										+ ",size->"
										+ psm.getBytes().length);
								totalPsBytes += psm.getBytes().length;
								log.info(":::[getSuccessfulFeedItemsSQLForYahooReport]totalPsBytes->"
										+ totalPsBytes);

								// skip articles whose title was already taken.
								if (articleTileMap
										.containsKey(rs.getString(3))) {
									totalPsBytes -= psm.getBytes().length;
									continue;
								}
								
								psm.setTitle(rs.getString(3));
								psm.setItemDate(rs.getTimestamp(4));
								psm.setUrl(rs.getString(5));
								psm.setFeedId(rs.getLong(6));
								pss.add(psm);
								articleTileMap.put(psm.getTitle(),
										psm.getTitle());
								reportComponent.setTotalCharCount(totalPsBytes);
								reportComponent.setTotalArticleCount(reportComponent.getTotalArticleCount() + 1);
								reportComponent.getSelectedFeedItemIds().add(rs.getLong(1));
								
							}
							
							// As in the Yahoo path, the result set is rewound and every row id is
							// recorded as a candidate.
							rs.beforeFirst();
							while (rs.next()) {
								reportComponent.getCandidateFeedItemIds().add(rs.getLong(1));
							}
							return pss;
						}
					});
			List<PageSemanticsMeta> pageSemanticsMetas = (List<PageSemanticsMeta>) pssObj;
			reportComponent.setPageSemanticsMetas(pageSemanticsMetas);

		}

		// Unfinished processing, a null list or an empty list all give null. For example, a window
		// whose items are all duplicates of one title still yields one item and is returned.
		if (!yapi.isArticlesAreProcessComplete()
				|| reportComponent.getPageSemanticsMetas() == null || reportComponent.getPageSemanticsMetas().size() == 0) {
			return null;
		}
		return reportComponent;

	}

	/**
	 * 
	 * <p>
	 * Title: getAllFeedItemHeadLines
	 * </p>
	 * <p>
	 * Description: Get all feed Item head line
	 * </p>
	 * 
	 * @param startDate
	 * @return
	 * @throws DBException
	 */
	public List<String> getAllFeedItemHeadLines(final long startDate)
			throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[getAllFeedItemHeadLines] fired...");
		}
		final String startDateStr = DateHelper.toString(startDate,
				"yyyy-MM-dd HH:mm:ss");
		
		log.info(":::[getAllFeedItemHeadLines] startDateStr->"
				+ startDateStr);
		// The window start is bound as a Timestamp built from the millisecond value; the formatted
		// string above is only logged. Headlines come back in result order, or as an empty list
		// when no row matches.
		List<String> headLines = (List<String>) QH2.executeQuery(
				SQLHelper.getFeedItemHeadLine(), new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setTimestamp(1, new Timestamp(startDate));
					}

					@Override
					public Object processResultSet(final ResultSet rs)
							throws SQLException {
						List<String> resultLst = new ArrayList<String>();
						String headLine = null;
						while (rs.next()) {
							headLine = rs.getString(1);
							resultLst.add(headLine);
						}
						return resultLst;
					}
				});
		return headLines;
	}

	/**
	 * Check Process status of specific FeedId.
	 * @param feedId
	 * @param startDateStr
	 * @param endDateStr
	 * @return
	 * @throws DBException
	 */
	public boolean checkFeedItemComplete(final long feedId, final String startDateStr, final String endDateStr)
			throws DBException {
		// Binds the feed id and the two preformatted window strings. The callback reads only the
		// first row.
		Object isCompleteObj = QH2.executeQuery(
				SQLHelper.checkRssFeedInProgressSQLByFeedId(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setLong(1, feedId);
						stmt.setString(2, startDateStr);
						stmt.setString(3, endDateStr);
					}

					@Override
					public Object processResultSet(final ResultSet rs)
							throws SQLException {
						boolean isComplete = false;
						if (rs.next()) {
							log.info(":::[checkFeedItemComplete] feedId->"
									+ feedId + ", startDate->" + startDateStr
									+ ", endDate->" + endDateStr
									+ ", processing('N') feedItem count->" + rs.getInt(1));

							// Complete only when a row comes back and its first column, the count
							// of items still processing, is zero. With no row at all the result is
							// false, so the feed is treated as incomplete.
							if (rs.getInt(1) == 0) {
								isComplete = true;
							}
						}
						return isComplete;
					}
				});

		return (Boolean) isCompleteObj;
	}
	
	public boolean findClippingChart(final long feedId, final ReportComponent reportComponent) throws DBException {
		
		log.info(":::[GenericReport-findClippingChart]NOT found the clipping chart for feedId->" + feedId);
		
		// Returns true when any row exists for the feed, even if its source type in column 3
		// matches neither chart kind. Matching rows write their column 2 URL onto the given
		// component, and later rows overwrite earlier ones.
		Object isFoundObj = QH2.executeQuery(SQLHelper.getSuccessfulClippingChartSQLByFeedId(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setLong(1, feedId);
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						boolean isFound = false;
						while (rs.next()) {
							isFound = true;
							if (rs.getInt(3) == CommonConsts.SOURCE_TYPE.CLIPPING_M.v()) {
								reportComponent.setMarketIndicatorChartUrl(rs.getString(2));
							} 
							if (rs.getInt(3) == CommonConsts.SOURCE_TYPE.CLIPPING_C.v()) {
								reportComponent.setStockChartUrl(rs.getString(2));
							}
						}
						return isFound;
				}
			});
		return (Boolean) isFoundObj;
	}

	/**
	 * 1. for each subTask: look up the clipping charts of the clipping feeds;
	 * for the other feeds, if the subTask is required complete and the task is
	 * still within the generation timeout (default 2h), return null while its
	 * feedItems are in process; otherwise collect the valid feedItems.
	 * 2. if the total article count and the total char count are within the
	 * configured bounds, return a valid reportComponent.
	 * 3. otherwise, once the timeout is passed, return an invalid
	 * reportComponent; before that return null.
	 * @param unprocessedTask
	 * @return
	 * @throws DBException
	 */
	public ReportComponent findReadyGenericReportComponents(
			final UnprocessedTask unprocessedTask) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[findReadyGenericReportComponents] fired...");
		}

		// Copies the task's ids, creation time and options onto the component. The creation time
		// also anchors the timeout tests below.
		final ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskId(unprocessedTask.getTaskId());
		reportComponent.setCreateDatetime(unprocessedTask.getCreateDatetime());
		reportComponent.setSubResourceId(unprocessedTask.getSubResourceId());
		reportComponent.setResourceId(unprocessedTask.getResourceId());
		reportComponent.setTaskNo(unprocessedTask.getTaskNo());
		reportComponent.setClientId(unprocessedTask.getClientId());
		reportComponent.setDataSelectOptions(unprocessedTask
				.getDataSelectOptions());
		reportComponent.setGenerateOptions(unprocessedTask
				.getGenerateOptions());

		log.info(":::[findReadyGenericReportComponents] taskId->"
				+ unprocessedTask.getTaskId() + ", clientId->"
				+ unprocessedTask.getClientId());

		// The window strings are stored on the component because checkFeedItemComplete and
		// findAllValidRssItems read them from there rather than taking them as parameters.
		final String startDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getStartDatetime(),
				"yyyy-MM-dd HH:mm:ss");
		final String endDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");

		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);

		log.info(":::[findReadyGenericReportComponents]taskId->"
				+ unprocessedTask.getTaskId() + ", startDateStr->"
				+ startDateStr + ", endDateStr->" + endDateStr);

		// Check if all subTasks are complete for all subTasks that are required complete (subTask.isRequireComplete)
		if (unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size() > 0) {
			// Subtasks are handled in list order. Because the caps are shared, an earlier feed can
			// fill the report before a later feed is consulted.
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();
			while (subTaskIt.hasNext()) {
				final UnprocessedSubTask subTask = subTaskIt.next();
				// Feed types 2, 3 and 4 contribute nothing, 31 and 32 are handled as clipping
				// chart feeds, and every other type is read as an article feed.
				switch (subTask.getFeedType()) {
				case 2:
				case 3:
				case 4:
					// do nothing.
					break;
				case 31:
				case 32:
					// clipping chart feeds
					if (subTask.isRequireComplete()) {
						// A required chart that is missing returns null at once and skips the
						// remaining subtasks. An optional chart is looked up only to fill any URLs
						// that exist.
						if (!findClippingChart(subTask.getFeedId(),
								reportComponent)) {
							log.info(":::[findReadyGenericReportComponents]NOT found the clipping chart for feedId->"
									+ subTask.getFeedId());
							return null;
						}
					} else {
						findClippingChart(subTask.getFeedId(),
								reportComponent);
					}
					break;
				default:
					log.info(":::[findReadyGenericReportComponents] subTask->"
							+ subTask.getSubTaskId() + ", isRequireComplete->"
							+ subTask.isRequireComplete());
					if (subTask.isRequireComplete()) {

						// The timeout is a number of hours from configuration, default 2, turned
						// into milliseconds: 2 gives 7,200,000 ms after createDatetime. Before
						// that instant, a required feed with items still processing makes the
						// whole method return null. After it, checkFeedItemComplete is not called
						// at all, because && short-circuits, and the items are collected as they
						// are.
						if (!new Timestamp(System.currentTimeMillis())
								.after(new Timestamp(
										unprocessedTask.getCreateDatetime()
												.getTime()
												+ 60
												* 60
												* 1000
												* ConfigProperties
														.getInstance()
														.getLong(
																"pdm.service.report.generation.timeout",
																Long.valueOf(2L))))
								&& !checkFeedItemComplete(
										subTask.getFeedId(),
										reportComponent.getStartDateStr(),
										reportComponent.getEndDateStr())) {
							// If it is beyond the 2 hours of the task
							// creation time, we will ignore the uncomplete
							// subTask.
							log.info(":::[findReadyGenericReportComponents]the subTask is not complete now. (FeedId->"
									+ subTask.getFeedId() + ")");
							return null;
						}
						log.info(":::[findReadyGenericReportComponents]findAllValidRssItems for feedId->"
								+ subTask.getFeedId());
						// Appends this feed's items to the shared totals and lists; the same call
						// is made whether the feed was required or not.
						findAllValidRssItems(subTask.getFeedId(),
								reportComponent, subTask.getMiscOptions());
					} else {
						// Capture all data even though they are not
						// complete.
						findAllValidRssItems(subTask.getFeedId(),
								reportComponent, subTask.getMiscOptions());
					}
					break;
				}
			}
		}
		
		
		log.info(":::[findReadyGenericReportComponents]taskId->"
				+ unprocessedTask.getTaskId() + ",PageSemanticsCount->"
				+ (reportComponent.getPageSemanticsMetas() != null ? reportComponent
						.getPageSemanticsMetas().size() : 0) + ", charCount->"
				+ reportComponent.getTotalCharCount());

		log.info(":::[findReadyGenericReportComponents]totalArticleCount->"
				+ reportComponent.getTotalArticleCount() + " should be in ["
				+ reportComponent.getDataSelectOptions()
						.getMinTotalArticleCount() + ","
				+ reportComponent.getDataSelectOptions()
						.getMaxTotalArticleCount() + "]");
		log.info(":::[findReadyGenericReportComponents]totalCharCount->"
				+ reportComponent.getTotalCharCount() + " should be in ["
				+ reportComponent.getDataSelectOptions()
						.getMinTotalPageSemanticsBytes() + ","
				+ reportComponent.getDataSelectOptions()
						.getMaxTotalPageSemanticsBytes() + "]");

		log.info(":::[findReadyGenericReportComponents]getCreateDatetime->"
				+ reportComponent.getCreateDatetime()
				+ ", 60 * 60 * 1000 * ConfigProperties.getInstance().getLong('pdm.service.report.generation.timeout', 2l) = ["
				+ (60 * 60 * 1000 * ConfigProperties.getInstance().getLong(
						"pdm.service.report.generation.timeout", Long.valueOf(2L))) + "]");

		// Valid when the article count and the total char count both lie inside the inclusive
		// [min, max] ranges from DataSelectOptions. Example: articles in [3, 10] and chars in
		// [2000, 20000]; 5 articles with 8000 chars is valid, and exactly 2000 chars also passes.
		if (reportComponent.getTotalArticleCount() >= reportComponent
				.getDataSelectOptions().getMinTotalArticleCount()
				&& reportComponent.getTotalArticleCount() <= reportComponent
						.getDataSelectOptions().getMaxTotalArticleCount()
				&& reportComponent.getTotalCharCount() <= reportComponent
						.getDataSelectOptions().getMaxTotalPageSemanticsBytes()
				&& reportComponent.getTotalCharCount() >= reportComponent
						.getDataSelectOptions().getMinTotalPageSemanticsBytes()) {
			// Please pay attention to the Boundary, it should include the
			// Border or not.
			log.info(":::[findReadyGenericReportComponents]return a valid reportComponent for taskId->"
					+ unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;
		}
		else if (new Timestamp(System.currentTimeMillis()).after(new Timestamp(
				unprocessedTask.getCreateDatetime().getTime() + 60 * 60 * 1000
						* ConfigProperties.getInstance().getLong(
								"pdm.service.report.generation.timeout", Long.valueOf(2L))))) {
			reportComponent.setFoundValidArticlesForPdf(false);
			log.info(":::[findReadyGenericReportComponents]taskId->"
					+ unprocessedTask.getTaskId()
					+ ", no new valid articles for it.");
			return reportComponent;
		}
		log.info(":::[findReadyGenericReportComponents]return NULL for taskId->"
				+ unprocessedTask.getTaskId());
		// Null means the task is neither valid nor timed out and should be checked again later.
		return null;
	}

	/**
	 * Appends one feed's items to the component and continues its running char count and title
	 * map, so the caps and the duplicate checks span every feed of the task. A positive minimum
	 * floating image count selects the image-only SQL variant. A nonzero minimum article char
	 * count adds a fourth placeholder.
	 */
	private void findAllValidRssItems(final Long feedId,
			final ReportComponent reportComponent, final MiscOptions miscOptions) throws DBException {
		boolean isOnlyLoadArticleWithImage = miscOptions.getMinFloatingImageCount() > 0;
		final boolean isLimitEachPageSemanticsSize = miscOptions.getMinArticleCharCount() != 0L;

		log.info(":::[GenericReport-findAllValidRssItems]feedId->" + feedId
				+ " ,isOnlyLoadArticleWithImage->" + isOnlyLoadArticleWithImage
				+ ", isLimitEachPageSemanticsSize->" + isLimitEachPageSemanticsSize);

		Object pssObj = QH2.executeQuery(SQLHelper
				.getCompleteFeedItemsSQLByFeedId( 
						isLimitEachPageSemanticsSize,
						isOnlyLoadArticleWithImage), new ProxoolPoolHelper.QueryCallbackFunc() {
			public void setParameters(PreparedStatement stmt)
					throws SQLException {
				// Binds the feed id and the window, plus the per-article minimum only when that
				// limit is active, so the index stays aligned with the chosen SQL variant.
				int i = 0;
				stmt.setLong(++i, feedId);
				stmt.setString(++i, reportComponent.getStartDateStr());
				stmt.setString(++i, reportComponent.getEndDateStr());
				if (isLimitEachPageSemanticsSize) {
					stmt.setLong(++i, miscOptions.getMinArticleCharCount());
				}
			}

			public Object processResultSet(ResultSet rs) throws SQLException {
				List<PageSemanticsMeta> pss = new ArrayList<PageSemanticsMeta>();
				PageSemanticsMeta psm = null;
				// Starts from the component's total, not from zero, so items from earlier feeds
				// count toward the maximum.
				long charCount = reportComponent.getTotalCharCount();
				while (rs.next()) {
					psm = new PageSemanticsMeta(rs.getLong(1), rs.getBytes(2));
					psm.setMiscOptions(miscOptions);
					// Column 7 supplies a stored char count, unlike the Yahoo paths, which use the
					// byte length of the page semantics.
					psm.setCharCount(rs.getLong(7));
					log.info(":::[GenericReport-findAllValidRssItems]itemId->"
							+ psm.getResourceId() + ",charCount->"
							+ psm.getCharCount());
					charCount += psm.getCharCount();
					log.info(":::[GenericReport-findAllValidRssItems]totalCharCount->"
							+ charCount
							+ ",reportMaxPageSematicsBytes->"
							+ reportComponent.getDataSelectOptions()
									.getMaxTotalPageSemanticsBytes()
							+ ", (charCount > reportMaxPageSematicsBytes)-->"
							+ (charCount >= reportComponent
									.getDataSelectOptions()
									.getMaxTotalPageSemanticsBytes()));
					// do not insert the duplicate FeedItems.
					if (reportComponent.getArticleTitleMap().containsKey(
							rs.getString(3))) {
						charCount -= psm.getCharCount();
						continue;
					}

					// Stops at the first kept row that would bring the total to or past the
					// maximum, or when the article count has already reached its maximum. There is
					// no minimum-items guard here. Example: max 10000, total 8000, and a next row
					// of 2500 gives 10500 >= 10000, so the loop breaks without adding it.
					if (charCount >= reportComponent.getDataSelectOptions()
							.getMaxTotalPageSemanticsBytes()
							|| reportComponent.getTotalArticleCount() >= reportComponent
									.getDataSelectOptions()
									.getMaxTotalArticleCount()) {
						log.info(":::[GenericReport-findAllValidRssItems]TotalArticleCount/totalPageSemanticsBytes Overflow Stop.");
						break;
					}
					psm.setTitle(rs.getString(3));
					psm.setItemDate(rs.getTimestamp(4));
					psm.setUrl(rs.getString(5));
					psm.setFeedId(rs.getLong(6));
					// Column 8 holds the last update time, which the Yahoo paths do not read.
					psm.setLastUpdateDateTime(rs.getTimestamp(8));
					pss.add(psm);
					reportComponent.getArticleTitleMap().put(psm.getTitle(),
							psm.getTitle());
					// Only accepted rows move the component's total, so a row that trips the cap
					// leaves the total at its previous value.
					reportComponent.setTotalCharCount(charCount);
					reportComponent.setTotalArticleCount(reportComponent
							.getTotalArticleCount() + 1);
					reportComponent.getSelectedFeedItemIds().add(rs.getLong(1));
					log.info(":::[GenericReport-findAllValidRssItems]add a new article(FeedItemId->" + psm.getResourceId() + ")");
				}
				
				// Every row id of this feed becomes a candidate, including rows past the stop
				// point.
				rs.beforeFirst();
				while (rs.next()) {
					reportComponent.getCandidateFeedItemIds().add(
							rs.getLong(1));
				}
				return pss;
			}
		});

		if (reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>()); // 必须要初始化
		}
		(reportComponent.getPageSemanticsMetas()).addAll((List<PageSemanticsMeta>) pssObj);
		log.info(":::[GenericReport-findAllValidRssItems]Normally Stop. The total article number->" + (reportComponent.getPageSemanticsMetas() != null ? reportComponent.getPageSemanticsMetas().size() : 0));
	}

	/**
	 * 1. collect the feeds of the subTasks, return null while a required
	 * subTask is in process within the generation timeout; 2. load the system
	 * rules of the template; 3. find an article for each main article and each
	 * sidebar article of the rules; 4. return a valid reportComponent if all
	 * articles are found, an invalid one once the timeout is passed, otherwise
	 * null.
	 * 
	 * @param unprocessedTask
	 * @return
	 * @throws DBException
	 */
	public ReportComponent findReadyGenericReportComponentsByRuleEngine(
			final UnprocessedTask unprocessedTask) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine] fired...");
		}

		// Filled the same way as in findReadyGenericReportComponents; findArticle later reads the
		// window strings and the running totals from it.
		final ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskId(unprocessedTask.getTaskId());
		reportComponent.setCreateDatetime(unprocessedTask.getCreateDatetime());
		reportComponent.setSubResourceId(unprocessedTask.getSubResourceId());
		reportComponent.setResourceId(unprocessedTask.getResourceId());
		reportComponent.setTaskNo(unprocessedTask.getTaskNo());
		reportComponent.setClientId(unprocessedTask.getClientId());
		reportComponent.setDataSelectOptions(unprocessedTask
				.getDataSelectOptions());
		reportComponent.setGenerateOptions(unprocessedTask
				.getGenerateOptions());

		log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine] taskId->"
				+ unprocessedTask.getTaskId()
				+ ", clientId->"
				+ unprocessedTask.getClientId());

		final String startDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getStartDatetime(),
				"yyyy-MM-dd HH:mm:ss");
		final String endDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");

		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);

		log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine]taskId->"
				+ unprocessedTask.getTaskId()
				+ ", startDateStr->"
				+ startDateStr + ", endDateStr->" + endDateStr);

		// Collects the ids of article feeds as a comma-separated list that is placed into each
		// findArticle SQL.
		StringBuilder feedInfoIdsb = new StringBuilder();

		String feedInfoIds = "";
		// Check if all subTasks are complete for all subTasks that are
		// required complete (subTask.isRequireComplete)
		if (unprocessedTask.getSubTasks() != null
				&& unprocessedTask.getSubTasks().size() > 0) {
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask
					.getSubTasks().iterator();
			while (subTaskIt.hasNext()) {
				final UnprocessedSubTask subTask = subTaskIt.next();
				// Types 2, 3, 4 and 31 are skipped. Type 32 is not listed, so here it falls to the
				// default branch and is read as an article feed.
				switch (subTask.getFeedType()) {
				case 2:
				case 3:
				case 4:
				case 31:
					// do nothing.
					break;
				default:
					log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine] subTask->"
							+ subTask.getSubTaskId()
							+ ", isRequireComplete->"
							+ subTask.isRequireComplete());
					if (subTask.isRequireComplete()) {

						// The same timeout rule as in findReadyGenericReportComponents: a required
						// feed still processing returns null only before createDatetime plus the
						// configured hours.
						if (!new Timestamp(System.currentTimeMillis())
								.after(new Timestamp(
										unprocessedTask.getCreateDatetime()
												.getTime()
												+ 60
												* 60
												* 1000
												* ConfigProperties
														.getInstance()
														.getLong(
																"pdm.service.report.generation.timeout",
																Long.valueOf(2L))))
								&& !checkFeedItemComplete(
										subTask.getFeedId(),
										reportComponent.getStartDateStr(),
										reportComponent.getEndDateStr())) {
							// If it is beyond the 2 hours of the task
							// creation time, we will ignore the uncomplete
							// subTask.
							log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine]the subTask is not complete now. (FeedId->"
									+ subTask.getFeedId() + ")");
							return null;
						}
						log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine]findAllValidRssItems for feedId->"
								+ subTask.getFeedId());
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					} else {
						// Capture all data even though they are not
						// complete.
						feedInfoIdsb.append(subTask.getFeedId()).append(",");
					}
					break;
				}
			}
		}

		// Drops the trailing comma, for example "12,15," becomes "12,15". When no article feed
		// qualified, feedInfoIds keeps its initial value.
		if (feedInfoIdsb.length() > 0) {
			feedInfoIds = feedInfoIdsb.substring(0, feedInfoIdsb.length() - 1);
		}

		// The rules come from the template name and the page ranges in the generate options; each
		// rule article describes one slot to fill.
		ContentRules systemRule = ReadContentRules.loadSystemRules(
				reportComponent.getGenerateOptions().getTemplateName(),
				reportComponent.getGenerateOptions().getPageRanges());

		// The JSON log excludes the pageSemanticsInfo property.
		log.info("[autopopulate]TaskId->" + reportComponent.getTaskId()
				+ ", templateName->"
				+ reportComponent.getGenerateOptions().getTemplateName()
				+ "rule->"
				+ JsonHelper.toJsonString(systemRule, ContentRules.class,
						new String[] { "pageSemanticsInfo" }));
		
		// This count is only logged; readiness is decided by errorMessages alone.
		int selectedArticleCount = 0;

		List<Article> mainArticleList = systemRule.getMainArticles()
				.getArticle();
		Article mainTargetArticle = null;

		systemRule.setManualTaskId(unprocessedTask.getTaskId());
		// Holds quoted, escaped titles of the articles chosen so far. Each later findArticle call
		// receives it when its SQL is built, so main articles are matched before sidebar articles,
		// in rule order.
		StringBuilder articleTitlesb = new StringBuilder();
		List<String> errorMessages = new ArrayList<String>();
		
		for (Article mainTargetArticleArr : mainArticleList) {
			mainTargetArticle = mainTargetArticleArr;
			log.info("[autopopulate]TaskId->" + reportComponent.getTaskId()
					+ ", articleType->Main Article, articleId->"
					+ mainTargetArticle.getId());
			// findArticle returns the same Article object it was given, with its found flag, psm
			// and image data set when a row matched. Each slot gets a fresh MiscOptions.
			mainTargetArticle = findArticle(reportComponent,
					mainTargetArticle, feedInfoIds, articleTitlesb,
					new MiscOptions());

			if (!mainTargetArticle.isFound()) {
				errorMessages.add(String.format("MainArticle #%d is not found.", mainTargetArticle.getId()));
			} else {
				selectedArticleCount ++;
				// Appends the title in quotes followed by a comma. For example, a title It's here
				// becomes 'It\'s here', in the builder.
				articleTitlesb.append("'")
						.append(escapeTitleForMysql(mainTargetArticle.getPsm()
								.getTitle())).append("',");
			}

			log.info("[autopopulate]TaskId->" + reportComponent.getTaskId()
					+ ", articleType->Main Article, articleId->"
					+ mainTargetArticle.getId() + ", usedFeedItemId->"
					+ (mainTargetArticle.isFound() ? 
							mainTargetArticle.getUsedFeedItemId() : "Not Found"));
		}

		Article sidebarTargetArticle = null;
		// Sidebar slots are visited sidebar by sidebar, then article by article, and share the
		// same title list and running totals as the main slots.
		for (Sidebar sidebar : systemRule.getSidebars().getSidebar()) {
			for (Article sidebarTargetArticleArr : sidebar.getArticle()) {
				sidebarTargetArticle = sidebarTargetArticleArr;
				log.info("[autopopulate]TaskId->" + reportComponent.getTaskId()
						+ ", articleType->Sidebar Article, sidebar->"
						+ sidebar.getName() + ", articleId->"
						+ sidebarTargetArticle.getId());
				sidebarTargetArticle = findArticle(reportComponent,
						sidebarTargetArticle, feedInfoIds, articleTitlesb,
						new MiscOptions());
				
				if (!sidebarTargetArticle.isFound()) {
					errorMessages.add(String.format("Sidebar \"%s\", Article #%d is not found.", 
							sidebar.getName(), sidebarTargetArticle.getId()));
				} else {
					selectedArticleCount ++;
					articleTitlesb.append("'")
							.append(escapeTitleForMysql(sidebarTargetArticle
									.getPsm().getTitle())).append("',");
				}
				
				log.info("[autopopulate]TaskId->" + reportComponent.getTaskId()
						+ ", articleType->Sidebar Article, articleId->"
						+ sidebarTargetArticle.getId() + ", usedFeedItemId->"
						+ (sidebarTargetArticle.isFound() ? 
								sidebarTargetArticle.getUsedFeedItemId() : "Not Found"));
			}
		}

		// The rules are stored with every Article updated in place, so later steps can read each
		// slot's chosen item and images.
		reportComponent.setSystemRules(systemRule);
		
		if (errorMessages.size() > 0) {
			// Every missing slot adds one message, for example "Sidebar \"S\", Article #2 is not
			// found.".
			reportComponent.getMessages().addAll(errorMessages);
		}
		
		log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine]taskId->"
				+ unprocessedTask.getTaskId() + ", errorMessages.size - "
				+ errorMessages.size() + ", selectedArticleCount - " + selectedArticleCount);
		
		// Valid only if every main and sidebar slot was found. Otherwise the component is returned
		// as invalid past the timeout, or the method returns null to retry.
		if (errorMessages.size() == 0) {
			log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine]return a valid reportComponent for taskId->"
					+ unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;
		} else if (new Timestamp(System.currentTimeMillis())
				.after(new Timestamp(
						unprocessedTask.getCreateDatetime().getTime() + 60
								* 60
								* 1000
								* ConfigProperties.getInstance().getLong(
										"pdm.service.report.generation.timeout",
										Long.valueOf(2L))))) {
			reportComponent.setFoundValidArticlesForPdf(false);
			log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine]taskId->"
					+ unprocessedTask.getTaskId()
					+ ", no new valid articles for it.");
			return reportComponent;
		}
		log.info(":::[autopopulate][findReadyGenericReportComponentsByRuleEngine]return NULL for taskId->"
				+ unprocessedTask.getTaskId());
		return null;
	}

	/**
	 * Runs one query for a single rule slot. For each returned row it fills the Article and adds
	 * the item to the component's list, totals, title map and candidate map. If several rows come
	 * back, each overwrites the Article, so the last row wins while all of them count in the
	 * totals. With no rows, the Article comes back unchanged.
	 */
	private Article findArticle(
			final ReportComponent reportComponent,
			final Article targetArticle,
			final String feedInfoIds,
			final StringBuilder articleTitlesb,
			final MiscOptions miscOptions)
			throws DBException {
		final Article article = targetArticle;
		QH2.executeQuery(SQLHelper.findArticles(feedInfoIds, articleTitlesb, targetArticle),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						// Binds the window, then the slot's minimum char count, then its maximum,
						// or a large ceiling when the slot allows trimming.
						stmt.setString(++i, reportComponent.getStartDateStr());
						stmt.setString(++i, reportComponent.getEndDateStr());
						stmt.setInt(++i, targetArticle.getMinCharCount());
						// an article that will be trimmed has no upper char limit here.
						if (targetArticle.isNeedTrim()) {
							stmt.setInt(++i, 10000000);
						} else {
							stmt.setInt(++i, targetArticle.getMaxCharCount());
						}
					}

					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<PageSemanticsMeta> pss = new ArrayList<PageSemanticsMeta>();
						PageSemanticsMeta psm = null;
						// Starts from the component's total. The maximum comparison below is only
						// logged, so this path never stops on the char cap.
						long charCount = reportComponent.getTotalCharCount();
						while (rs.next()) {
							psm = new PageSemanticsMeta(rs.getLong(1), rs.getBytes(2));
							psm.setCharCount(rs.getLong(7));
							
							psm.setMiscOptions(miscOptions);
							log.info(":::[autopopulate][GenericReport-findArticle]itemId->"
									+ psm.getResourceId() + ",charCount->"
									+ psm.getCharCount());
							charCount += psm.getCharCount();
							log.info(":::[autopopulate][GenericReport-findArticle]totalCharCount->"
									+ charCount
									+ ",reportMaxPageSematicsBytes->"
									+ reportComponent.getDataSelectOptions()
											.getMaxTotalPageSemanticsBytes()
									+ ", (charCount > reportMaxPageSematicsBytes)-->"
									+ (charCount >= reportComponent
											.getDataSelectOptions()
											.getMaxTotalPageSemanticsBytes()));

							psm.setTitle(rs.getString(3));
							psm.setItemDate(rs.getTimestamp(4));
							psm.setUrl(rs.getString(5));
							psm.setFeedId(rs.getLong(6));
							psm.setLastUpdateDateTime(rs.getTimestamp(8));
							// Column 9 holds the word count, a column only this rule-engine query
							// reads.
							psm.setWordCount(rs.getLong(9));
							article.setPsm(psm);
							article.setFound(true);
							
							article.setUsedFeedItemId(rs.getLong(1));
							// The counts pass through a String into new Integer, which throws
							// NumberFormatException for a value beyond the int range.
							article.setUsedArticleCharCount(new Integer(rs.getLong(7) + ""));
							article.setUsedArticleTitle(rs.getString(3));
							article.setUsedArticleWordCount(new Integer(rs.getLong(9) + ""));
							PageSemanticsInfo pageSemanticsInfo = null;

							// The image list is parsed from the same column 2 bytes that the
							// PageSemanticsMeta holds.
							pageSemanticsInfo = PagesemanticsUtil.getHtmlElementsFromPageSemantics(rs.getBytes(2));

							// get and filter the fit images.
							SortedSet<ImageInfo> validImageInfoSet = new TreeSet<ImageInfo>(
									new SortByImageSize());

							SortedSet<ImageInfo> testSet = new TreeSet<ImageInfo>(
									new SortByImageSize());

							List<ImageInfo> validImageList = new ArrayList<ImageInfo>();

							ImageInfo tempImageInfo = null;

							SortedSet<ImageInfo> tempImageInfoSet = null;

							List<ImageInfo> floatingImages = new ArrayList<ImageInfo>();
							List<ImageInfo> inlineImages = new ArrayList<ImageInfo>();

							// Each image that passes isValidImage is first marked inline (type 2)
							// and put into a set ordered by SortByImageSize. A TreeSet keeps only
							// one of any images the comparator judges equal.
							if (pageSemanticsInfo.getImageList() != null
									&& pageSemanticsInfo.getImageList().size() > 0) {
								// put the images into the sorted set.
								for (int i = 0; i < pageSemanticsInfo.getImageList().size(); i++) {
									// remove advertise images.
									if (isValidImage(pageSemanticsInfo
											.getImageList().get(i))) {
										if (validImageInfoSet == null) {
											validImageInfoSet = new TreeSet<ImageInfo>(
													new SortByImageSize());
										}
										// 先确定为不浮动减少计算
										pageSemanticsInfo.getImageList().get(i)
												.setImageType(2);

										validImageInfoSet.add(pageSemanticsInfo
												.getImageList().get(i));
										validImageList.add(pageSemanticsInfo
												.getImageList().get(i));
									}
								}

								// assign the floating (required/optional) and
								// inline image types by image width.
								tempImageInfoSet = validImageInfoSet;
								Iterator<ImageInfo> imageInfoSetIt = tempImageInfoSet
										.iterator();

								int floatingRequiredImageCount = 0;
								int floatingOptionalImageCount = 0;
								int inlineImageCount = 0;

								// Walks the set in comparator order. An image at least the
								// floating minimum width (default 300) fills required floating
								// slots up to getMaxRequiredFig, then optional ones up to
								// getMaxOptionalFig, then inline ones up to getMaxInlineFig. A
								// narrower image can only be inline, and one beyond every cap is
								// dropped. Example: caps 1/1/2 and widths 600, 500, 400, 200 in
								// set order give required, optional, inline, inline.
								while (imageInfoSetIt.hasNext()) {
									tempImageInfo = imageInfoSetIt.next();
									if (tempImageInfo.getWidth() >= ConfigProperties
											.getInstance()
											.getInt("pdm.template.limit.image.floating.minWidth",
													300)) {
										if (floatingRequiredImageCount < article
												.getMaxRequiredFig()) {
											tempImageInfo
													.setImageType(1);
											// required:
											tempImageInfo
													.setFloatingImageType("required");
											floatingImages.add(tempImageInfo);
											floatingRequiredImageCount++;
										} else if (floatingOptionalImageCount < article
												.getMaxOptionalFig()) {
											tempImageInfo
													.setImageType(1);
											// optional:
											tempImageInfo
													.setFloatingImageType("optional");
											floatingImages.add(tempImageInfo);
											floatingOptionalImageCount++;
										} else if (inlineImageCount < article
												.getMaxInlineFig()) {
											tempImageInfo
													.setImageType(2);
											inlineImages.add(tempImageInfo);
											inlineImageCount++;
										}
									} else if (inlineImageCount < article
											.getMaxInlineFig()) {
										tempImageInfo
												.setImageType(2);
										inlineImages.add(tempImageInfo);
										inlineImageCount++;
									}
								}
							}

							// merge floatingImages and inlineImages to a new
							// container.
							pageSemanticsInfo.setImageList(new ArrayList<ImageInfo>());
							pageSemanticsInfo.getImageList().addAll(floatingImages);
							pageSemanticsInfo.getImageList().addAll(inlineImages);

							// collect the urls of the used images.
							String[] usedImageUrls = new String[pageSemanticsInfo
									.getImageList().size()];

							for (int i = 0; i < pageSemanticsInfo.getImageList()
									.size(); i++) {
								usedImageUrls[i] = pageSemanticsInfo
										.getImageList().get(i).getSrc();
							}

							article.setUsedImageUrls(usedImageUrls);

							article.setPageSemanticsInfo(pageSemanticsInfo);
							

							// Each matched row also counts as a selected report article, raising
							// the totals that later slots start from.
							if (reportComponent.getPageSemanticsMetas() == null) {
								reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>()); // 必须要初始化
							}
							(reportComponent.getPageSemanticsMetas()).add(psm);
							reportComponent.getArticleTitleMap().put(
									psm.getTitle(), psm.getTitle());
							reportComponent.setTotalCharCount(charCount);
							reportComponent
									.setTotalArticleCount(reportComponent
											.getTotalArticleCount() + 1);
							reportComponent.getSelectedFeedItemIds().add(
									rs.getLong(1));
							
							// A FeedItem copy of the whole row is kept by id in the candidate map;
							// a repeated id replaces the earlier entry.
							FeedItem feeditem = new FeedItem();
							feeditem.setFeedItemId(rs.getLong(1));
							feeditem.setFeedItemData(rs.getBytes(2));
							feeditem.setFeedItemHeadline(rs.getString(3));
							feeditem.setPublishDatetime(rs.getTimestamp(4));
							feeditem.setFeedItemUrl(rs.getString(5));
							FeedInfo feedInfo = new FeedInfo();
							feedInfo.setFeedId(rs.getLong(6));
							feeditem.setFeedInfo(feedInfo);
							feeditem.setCharCount(rs.getLong(7));
							feeditem.setLastUpdateDatetime(rs.getTimestamp(8));
							feeditem.setWordCount(rs.getLong(9));

							reportComponent.getCandidateFeedItemMap().put(feeditem.getFeedItemId(), feeditem);
							
							log.info(":::[autopopulate][GenericReport-findArticle]add a new article(FeedItemId->"
									+ psm.getResourceId() + ")");
						}

						return article;
					}
				});
		return article;
	}

	/**
	 * An image counts as valid when width divided by height is at most the configured ratio
	 * (default 5). Example: 1200x200 gives 6, which is rejected; 1000x200 gives 5, which is kept.
	 */
	protected boolean isValidImage(ImageInfo imageInfo) {
		boolean isValidImage = false;
		if (imageInfo.getWidth() / imageInfo.getHeight() <= ConfigProperties
				.getInstance().getInt(
						"pdm.template.limit.image.advertise.WidthAndHeightRatio",
						5)) {
			isValidImage = true;
		}
		return isValidImage;
	}
	
	/**
	 * 
	 * <p>Title: escapeTitleForMysql</p>
	 * <p>Description: escape some chars to keep the mysql runs normally.</p>
	 * @param rawTitle
	 * @return
	 */
	public static String escapeTitleForMysql(String rawTitle) {
		// Input that StringHelper.isEmpty reports as empty gives "".
		if (StringHelper.isEmpty(rawTitle)) {
			return "";
		}
		
		// chars that break the quoted mysql string.
		rawTitle = rawTitle.trim().replace("\\", "\\\\"); // \\
		rawTitle = rawTitle.trim().replace("'", "\\'"); // \'
		rawTitle = rawTitle.trim().replace("\"", "\\\""); // \"
		rawTitle = rawTitle.trim().replace("_", "\\_"); // \_

		return rawTitle;
	}

	/**
	 * Prints the escaped form of two sample titles, one with single quotes and one with double
	 * quotes, for a manual check.
	 */
	public static void main(String[] args) {
		System.out.println(escapeTitleForMysql("'Family Guy,' 'American Dad' pulled after rampage"));
		System.out.println(escapeTitleForMysql("Reddit User Recreates The House From \"Family Guy\" In \"Sims 3\""));	
	}

	/**
	 * Follows the same readiness flow as findReadyGenericReportComponents, but only type 41
	 * subtasks contribute, through findAllValidFtpPdfItems. There are no char count bounds: one
	 * selected item is enough to be valid.
	 */
	public ReportComponent findReadyInboundpdfReportComponents(
			final UnprocessedTask unprocessedTask) throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[findReadyInboundpdfReportComponents] fired...");
		}

		final ReportComponent reportComponent = new ReportComponent();
		reportComponent.setTaskId(unprocessedTask.getTaskId());
		reportComponent.setCreateDatetime(unprocessedTask.getCreateDatetime());
		reportComponent.setSubResourceId(unprocessedTask.getSubResourceId());
		reportComponent.setResourceId(unprocessedTask.getResourceId());
		reportComponent.setTaskNo(unprocessedTask.getTaskNo());
		reportComponent.setClientId(unprocessedTask.getClientId());
		reportComponent.setDataSelectOptions(unprocessedTask
				.getDataSelectOptions());
		reportComponent.setGenerateOptions(unprocessedTask
				.getGenerateOptions());

		log.info(":::[findReadyInboundpdfReportComponents] taskId->"
				+ unprocessedTask.getTaskId() + ", clientId->"
				+ unprocessedTask.getClientId());

		final String startDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getStartDatetime(),
				"yyyy-MM-dd HH:mm:ss");
		final String endDateStr = DateHelper.toString(unprocessedTask
				.getDataSelectOptions().getEndDatetime(), "yyyy-MM-dd HH:mm:ss");

		reportComponent.setStartDateStr(startDateStr);
		reportComponent.setEndDateStr(endDateStr);

		log.info(":::[findReadyInboundpdfReportComponents]taskId->"
				+ unprocessedTask.getTaskId() + ", startDateStr->"
				+ startDateStr + ", endDateStr->" + endDateStr);

		// Check if all subTasks are complete for all subTasks that are required complete (subTask.isRequireComplete)
		if (unprocessedTask.getSubTasks() != null && unprocessedTask.getSubTasks().size() > 0) {
			Iterator<UnprocessedSubTask> subTaskIt = unprocessedTask.getSubTasks().iterator();
			while (subTaskIt.hasNext()) {
				final UnprocessedSubTask subTask = subTaskIt.next();
				// Every feed type other than 41 is ignored, clipping charts included.
				switch (subTask.getFeedType()) {
				case 41: // FTP PDF feed
					log.info(":::[findReadyInboundpdfReportComponents] subTask->"
							+ subTask.getSubTaskId() + ", isRequireComplete->"
							+ subTask.isRequireComplete());
					if (subTask.isRequireComplete()) {

						// The same timeout rule applies: before createDatetime plus the configured
						// hours (default 2), a required feed with items still processing returns
						// null.
						if (!new Timestamp(System.currentTimeMillis())
								.after(new Timestamp(
										unprocessedTask.getCreateDatetime()
												.getTime()
												+ 60
												* 60
												* 1000
												* ConfigProperties
														.getInstance()
														.getLong(
																"pdm.service.report.generation.timeout",
																Long.valueOf(2L))))
								&& !checkFeedItemComplete(
										subTask.getFeedId(),
										reportComponent.getStartDateStr(),
										reportComponent.getEndDateStr())) {
							// If it is beyond the 2 hours of the task
							// creation time, we will ignore the uncomplete
							// subTask.
							log.info(":::[findReadyInboundpdfReportComponents]the subTask is not complete now. (FeedId->"
									+ subTask.getFeedId() + ")");
							return null;
						}
						log.info(":::[findReadyInboundpdfReportComponents]findAllValidRssItems for feedId->"
								+ subTask.getFeedId());
						findAllValidFtpPdfItems(subTask.getFeedId(),
								reportComponent, subTask.getMiscOptions());
					} else {
						// Capture all data even though they are not
						// complete.
						findAllValidFtpPdfItems(subTask.getFeedId(),
								reportComponent, subTask.getMiscOptions());
					}
					break;
				default:
					break;
				}
			}
		}

		log.info(":::[findReadyInboundpdfReportComponents]totalArticleCount->"
				+ reportComponent.getTotalArticleCount());
		log.info(":::[findReadyInboundpdfReportComponents]getCreateDatetime->"
				+ reportComponent.getCreateDatetime()
				+ ", 60 * 60 * 1000 * ConfigProperties.getInstance().getLong('pdm.service.report.generation.timeout', 2l) = ["
				+ (60 * 60 * 1000 * ConfigProperties.getInstance().getLong(
						"pdm.service.report.generation.timeout", Long.valueOf(2L))) + "]");

		// Any selected item makes the component valid. With none, it is returned as invalid past
		// the timeout, or the method returns null.
		if (reportComponent.getTotalArticleCount() >= 1) {
			log.info(":::[findReadyInboundpdfReportComponents]return a valid reportComponent for taskId->"
					+ unprocessedTask.getTaskId());
			reportComponent.setFoundValidArticlesForPdf(true);
			return reportComponent;
		} else if (new Timestamp(System.currentTimeMillis()).after(new Timestamp(
				unprocessedTask.getCreateDatetime().getTime() + 60 * 60 * 1000
						* ConfigProperties.getInstance().getLong(
								"pdm.service.report.generation.timeout", Long.valueOf(2L))))) {
			reportComponent.setFoundValidArticlesForPdf(false);
			log.info(":::[findReadyInboundpdfReportComponents]taskId->"
					+ unprocessedTask.getTaskId()
					+ ", no new valid articles for it.");
			return reportComponent;
		}
		log.info(":::[findReadyInboundpdfReportComponents]return NULL for taskId->"
				+ unprocessedTask.getTaskId());
		return null;
	}

	/**
	 * Works like findAllValidRssItems but without any cap: every row with a new title in the
	 * window is taken, and the char count only accumulates. It binds the feed id, start and end.
	 */
	private void findAllValidFtpPdfItems(final Long feedId,
			final ReportComponent reportComponent, final MiscOptions miscOptions) throws DBException {
		Object pssObj = QH2.executeQuery(SQLHelper.getCompleteFtpFeedItemsSQLByFeedId(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						int i = 0;
						stmt.setLong(++i, feedId);
						stmt.setString(++i, reportComponent.getStartDateStr());
						stmt.setString(++i, reportComponent.getEndDateStr());
					}

					public Object processResultSet(ResultSet rs)
							throws SQLException {
						List<PageSemanticsMeta> pss = new ArrayList<PageSemanticsMeta>();
						PageSemanticsMeta psm = null;
						// Continues from the component's total so that several type 41 feeds add
						// up. The maximum comparison is only logged.
						long charCount = reportComponent.getTotalCharCount();
						while (rs.next()) {
							psm = new PageSemanticsMeta(rs.getLong(1), rs.getBytes(2));
							psm.setMiscOptions(miscOptions);
							psm.setCharCount(rs.getLong(7));
							log.info(":::[GenericReport-findAllValidFtpPdfItems]itemId->"
									+ psm.getResourceId()
									+ ",charCount->"
									+ psm.getCharCount());
							charCount += psm.getCharCount();
							log.info(":::[GenericReport-findAllValidFtpPdfItems]totalCharCount->"
									+ charCount
									+ ",reportMaxPageSematicsBytes->"
									+ reportComponent.getDataSelectOptions()
											.getMaxTotalPageSemanticsBytes()
									+ ", (charCount > reportMaxPageSematicsBytes)-->"
									+ (charCount >= reportComponent
											.getDataSelectOptions()
											.getMaxTotalPageSemanticsBytes()));
							// do not insert the duplicate FeedItems.
							if (reportComponent.getArticleTitleMap().containsKey(
									rs.getString(3))) {
								charCount -= psm.getCharCount();
								continue;
							}

							psm.setTitle(rs.getString(3));
							psm.setItemDate(rs.getTimestamp(4));
							psm.setUrl(rs.getString(5));
							psm.setFeedId(rs.getLong(6));
							psm.setLastUpdateDateTime(rs.getTimestamp(8));
							pss.add(psm);
							reportComponent.getArticleTitleMap().put(
									psm.getTitle(), psm.getTitle());
							reportComponent.setTotalCharCount(charCount);
							reportComponent
									.setTotalArticleCount(reportComponent
											.getTotalArticleCount() + 1);
							reportComponent.getSelectedFeedItemIds().add(
									rs.getLong(1));
							log.info(":::[GenericReport-findAllValidFtpPdfItems]add a new article(FeedItemId->"
									+ psm.getResourceId() + ")");
						}

						// Every row id of this feed, duplicates included, is recorded as a
						// candidate after the selection pass.
						rs.beforeFirst();
						while (rs.next()) {
							reportComponent.getCandidateFeedItemIds().add(
									rs.getLong(1));
						}
						return pss;
					}
				});

		// The list is null on the first feed of a task, so it is created before the append.
		if (reportComponent.getPageSemanticsMetas() == null) {
			reportComponent.setPageSemanticsMetas(new ArrayList<PageSemanticsMeta>()); // 必须要初始化
		}
		(reportComponent.getPageSemanticsMetas())
				.addAll((List<PageSemanticsMeta>) pssObj);
		log.info(":::[GenericReport-findAllValidFtpPdfItems]Normally Stop. The total article number->"
				+ (reportComponent.getPageSemanticsMetas() != null ? reportComponent
						.getPageSemanticsMetas().size() : 0));
	}

	/**
	 * Returns the count from the first column of the first row, narrowed from long to int by the
	 * cast. A value above Integer.MAX_VALUE would wrap around.
	 */
	public int isAllArticleUpdate(final Long taskID)
			throws DBException {
		if (log.isDebugEnabled()) {
			log.debug(":::[isAllArticleUpdate] fired...");
		}
		Object result = QH2.executeQuery(SQLHelper.countFromTaskInfoByTaskID(),
				new ProxoolPoolHelper.QueryCallbackFunc() {
					@Override
					public void setParameters(PreparedStatement stmt)
							throws SQLException {
						stmt.setLong(1, taskID);
					}

					@Override
					public Object processResultSet(ResultSet rs)
							throws SQLException {
						PageSemanticsMeta psm = null;
						if (rs.next()) {
							return rs.getLong(1);
						} else {
							return "";
						}
					}
				});
		int count = 0;
		if(result != null && !Double.isNaN((Long)result)) {
			count = (int)(long)(Long)result;
		} else {
			count = 0;
		}
		return count;
	}
}
