/*
 * Serves the admin page at /layout/summary. When a queryDate parameter is present, it converts the
 * parameter to a Timestamp, loads task summaries for that time through DataHelper2 and places them
 * in the model. It then renders a fixed view.
 */
package com.hp.hpl.ccs.jobserver.layout.web.page;

import com.hp.hpl.ccs.jobserver.layout.job.DataHelper2;
import com.hp.hpl.ccs.jobserver.layout.web.page.vo.TaskSummaryVO;
import com.hp.hpl.ccs.memcached.service.IMemcachedQuery;
import com.hp.hpl.ccs.util.DateUtility;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LayoutAdminController {

	private static final Log log = LogFactory.getLog(LayoutAdminController.class);
	
	/**
	 * Injected by bean name, so the bean must be registered as "memcachedQuery".
	 */
	@Resource(name="memcachedQuery")
	protected IMemcachedQuery memcachedQuery;
	
	
	@RequestMapping("/layout/summary")
	public String summary(HttpServletRequest request,
			@RequestParam(value = "queryDate", required=false)String queryDateStr, ModelMap model) throws Exception{
		
		// Without queryDate the model gets no taskSummaryVOs entry, so the view must cope with its
		// absence.
		if(StringUtils.isNotEmpty(queryDateStr)){
			Timestamp queryDate = DateUtility.datetimeStr2Timestamp(queryDateStr);
			List<TaskSummaryVO> taskSummaryVOs = DataHelper2.getTaskSummary(queryDate);
			model.put("taskSummaryVOs", taskSummaryVOs);
		}
		
		// "act" is always set to an empty string, and the same view name is returned whether or
		// not a query ran.
		model.put("act", "");
        return "/memcached/memcachedTest"; 
	}
	
}
