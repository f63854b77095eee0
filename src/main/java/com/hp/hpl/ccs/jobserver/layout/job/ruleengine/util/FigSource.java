/*
 * Special subclass that starts as a property-by-property copy of an existing Special and adds a
 * feed id, an image and a numeric coloration that is rebuilt from the inherited color string on
 * every read.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.jobserver.layout.bean.FeedItemImageVO;
import com.hp.hpl.helper.misc.StringHelper;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;

public class FigSource extends Special {

	private Long feedId;
	private Integer figColoration;
	private FeedItemImageVO image;
	
	public FigSource(Special s) {
		super();
		
		if(s!=null) {
			try {
				 // Copies each readable property of s onto the matching writable property of this
				 // object; if a step throws, the error is only printed and the object keeps
				 // whatever was copied before it.
				 BeanUtils.copyProperties(this, s);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Long getFeedId() {
		return feedId;
	}

	public void setFeedId(Long feedId) {
		this.feedId = feedId;
	}

	public Integer getFigColoration() {
		// Overwrites the field from getColor() on each call, so a value given to setFigColoration
		// is lost on the next read; color "3" gives 3, an empty color gives 0, and non-numeric
		// text makes parseInt throw NumberFormatException.
		if(!StringHelper.isEmpty(this.getColor()))
			this.figColoration = Integer.parseInt(this.getColor());
		else
			this.figColoration = 0;
		
		return figColoration;
	}

	public void setFigColoration(Integer figColoration) {
		this.figColoration = figColoration;
	}

	public FeedItemImageVO getImage() {
		return image;
	}

	public void setImage(FeedItemImageVO image) {
		this.image = image;
	}

	
}
