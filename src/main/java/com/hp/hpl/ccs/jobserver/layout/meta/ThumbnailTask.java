/*
 * Pairs a task id with the paths of its content XML and its PDF file. Values come only through the
 * setters, so until they are set the id is 0 and both paths are null.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

public class ThumbnailTask
{
	private long taskId;

	private String contentXMLPath;

	private String pdfFilePath;

	public String getContentXMLPath()
	{
		return contentXMLPath;
	}

	public void setContentXMLPath(String contentXMLPath)
	{
		this.contentXMLPath = contentXMLPath;
	}

	public long getTaskId()
	{
		return taskId;
	}

	public void setTaskId(long taskId)
	{
		this.taskId = taskId;
	}

	public String getPdfFilePath()
	{
		return pdfFilePath;
	}

	public void setPdfFilePath(String pdfFilePath)
	{
		this.pdfFilePath = pdfFilePath;
	}

}
