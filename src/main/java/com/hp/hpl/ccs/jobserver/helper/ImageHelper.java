/*
 * Reads an image's real pixel size and format from its bytes with ImageIO and updates the given
 * ImageInfo in place.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImageHelper {
	private static final Log log = LogFactory.getLog(ImageHelper.class);

	/**
	 * Sets width, height and suffix from the image bytes when they can be read, and size and ratio
	 * from the result. Undecodable or missing bytes keep the given width and height.
	 */
	public static void adjustWidthNHeight(ImageInfo ii) {
		byte[] data = ii.getData();
		// Set before decoding, so size holds the byte count even when the bytes cannot be read.
		ii.setSize(data == null ? 0 : data.length);
		if (data != null) {
			try {
				ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				// No reader means an unrecognised format: width, height and suffix keep their old
				// values and nothing is logged.
				if (readers.hasNext()) {
					ImageReader reader = readers.next();
					try {
						reader.setInput(in);
						// Index 0 is the first image in the stream, e.g. the first frame of a GIF.
						ii.setWidth(reader.getWidth(0));
						ii.setHeight(reader.getHeight(0));
						String format = reader.getFormatName().toLowerCase();
						// A "JPEG" format name becomes "jpg", while others are only lowered, e.g.
						// "png".
						ii.setSuffix("jpeg".equals(format) ? "jpg" : format);
					} finally {
						reader.dispose();
					}
				}
				in.close();
			} catch (IOException e) {
				log.warn(":::[adjustWidthNHeight]cannot read the image->" + ii.getAlt() + ", msg->" + e.getMessage());
			}
		}
		// Uses the final width and height, e.g. 800 by 600 gives 1.333; a height of 0 gives 0
		// instead of a division by zero.
		ii.setRatio(ii.getHeight() > 0 ? (double) ii.getWidth() / ii.getHeight() : 0);
	}
}
