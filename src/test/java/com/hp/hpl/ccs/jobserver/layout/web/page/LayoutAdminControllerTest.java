/*
 * Each test starts from cleared tables and five TASK_INFO rows, then calls controller.summary
 * directly with a date string and a ModelMap. The first test checks the grouped rows placed under
 * taskSummaryVOs. The second checks that no date leaves the model without rows, and that an
 * unparsable date throws ParseException.
 */
package com.hp.hpl.ccs.jobserver.layout.web.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.ParseException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.ui.ModelMap;

import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;
import com.hp.hpl.ccs.jobserver.layout.web.page.vo.TaskSummaryVO;

/**
 * GET /layout/summary through the controller and the real DAO: tasks created after the date,
 * grouped by type, status, PDM flag and query flag, with their counts.
 */
public class LayoutAdminControllerTest {

	private final LayoutAdminController controller = new LayoutAdminController();

	@Before
	public void insertTasks() {
		JobTestSupport.clearTables();
		JdbcTemplate jdbc = JobTestSupport.jdbc();
		String sql = "INSERT INTO TASK_INFO (TASK_ID, RESOURCE_TYPE, RESOURCE_STATUS, PDM_PROCESS_FLAG, CREATE_DATETIME) VALUES (?, ?, ?, ?, ?)";
		// Tasks 1 and 2 share type 1, status 0 and flag 0; task 3 is type 1, status 1, PDM flag 2;
		// tasks 4 and 5 share type 2, status 1, but task 5 was created before the date the test
		// passes.
		jdbc.update(sql, 1, 1, 0, 0, "2026-03-02 10:00:00");
		jdbc.update(sql, 2, 1, 0, 0, "2026-03-03 10:00:00");
		jdbc.update(sql, 3, 1, 1, 2, "2026-03-03 11:00:00");
		jdbc.update(sql, 4, 2, 1, 0, "2026-03-04 10:00:00");
		jdbc.update(sql, 5, 2, 1, 0, "2026-02-01 10:00:00");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void summarisesTasksAfterTheDate() throws Exception {
		ModelMap model = new ModelMap();
		// summary returns this view name, and its first argument may be null.
		assertEquals("/memcached/memcachedTest", controller.summary(null, "2026-03-01 00:00:00", model));

		List<TaskSummaryVO> rows = (List<TaskSummaryVO>) model.get("taskSummaryVOs");
		// Groups after the date: (1,0,0) with tasks 1 and 2, (1,1,2) with task 3, and (2,1,0) with
		// task 4 only, so three rows and four tasks in all.
		assertEquals(3, rows.size());
		int total = 0;
		for (TaskSummaryVO row : rows) {
			if (row.getResourceType() == 1 && row.getResouceStatus() == 0) {
				assertEquals("PDF", row.getResourceTypeDesc());
				assertEquals(2, row.getCnt());
			}
			if (row.getResourceType() == 2) {
				assertEquals("HTML", row.getResourceTypeDesc());
				assertEquals(1, row.getCnt());
			}
			total += row.getCnt();
		}
		assertEquals(4, total);
	}

	@Test(expected = ParseException.class)
	public void withoutDateNoRowsAndBadDateFails() throws Exception {
		ModelMap model = new ModelMap();
		// With a null date, summary adds no rows and sets act to the empty string.
		controller.summary(null, null, model);
		assertFalse(model.containsKey("taskSummaryVOs"));
		assertEquals("", model.get("act"));

		// The test ends here: the ParseException from this call is what @Test expects.
		controller.summary(null, "March the first", model);
	}
}
