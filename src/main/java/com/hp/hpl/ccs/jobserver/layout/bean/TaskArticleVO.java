package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.model.TaskArticle;

import java.io.UnsupportedEncodingException;

/**
 * 
 * <p>
 * This is model for View-object,  {@link TaskArticle}. <br>
 * Extends {@link TaskArticle} with a String getter for the content
 * 
 *
 */
public class TaskArticleVO extends TaskArticle {

	private static final long serialVersionUID = 4055326902905700153L;
	
	/**
	 * String content of field - content<br>
	 * the field - content in {@link TaskArticle} is byte[],
	 * getContentStr() converts it to string (with ConfigProperties.charset) 
	 * @return string after converting, or null if there is no content
	 */
	public String getContentStr() {
		// Stays null when there is no content or the charset is unsupported, so callers cannot
		// tell these cases apart.
		String contentStr = null;
		if (getContent() != null) {
			try {
				// Decodes with ConfigProperties.charset, the charset ReportCalcLogVO also uses for
				// encoding.
				contentStr = new String(getContent(),
						ConfigProperties.charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return contentStr;
	}

}
