/*
 * Runs DataHelper2's store and lookup against the real database for task 4001.
 */
package com.hp.hpl.ccs.jobserver.layout.job;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.hp.hpl.ccs.jobserver.layout.JobTestSupport;
import com.hp.hpl.ccs.jobserver.layout.bean.TaskPdmJsonLogVO;

/**
 * The PDM JSON log through DataHelper2 and QH2's pool, on the database of stubs/start.sh: the
 * first store inserts, the next one updates the same row.
 */
public class DataHelper2DbTest {

	@Test
	public void storesThenUpdatesPdmJson() throws Exception {
		// Removes only this task's rows, so the test can be rerun without clearing other tables.
		JobTestSupport.jdbc().update("DELETE FROM TASK_PDM_JSON_LOG WHERE TASK_ID = 4001");
		TaskPdmJsonLogVO vo = new TaskPdmJsonLogVO();
		vo.setTaskId(4001L);
		vo.setPdmJson("{tasks:[1]}");
		DataHelper2.storePdmJsonToDB(vo);
		vo.setPdmJson("{tasks:[2]}");
		DataHelper2.storePdmJsonToDB(vo);

		List<TaskPdmJsonLogVO> logs = DataHelper2.getPdmJsonByTaskId(4001L);
		// A single row holding the second JSON shows that the second store did not add a
		// duplicate.
		assertEquals(1, logs.size());
		assertEquals("{tasks:[2]}", logs.get(0).getPdmJson());
	}
}
