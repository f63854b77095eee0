/*
 * Defines the single operation that renders a document and returns where its output went.
 */
package com.hp.hpl.ccs.jobserver.layout.service;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.jobserver.layout.bean.DocumentVO;

public interface ICreator {
	public String process(DocumentVO docVO, String templateName) throws ServiceException;
}
