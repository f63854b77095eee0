/*
 * Reads an image, draws it rotated onto a canvas just large enough to hold it, and writes the
 * canvas as JPEG.
 */
package com.hp.hpl.ccs.jobserver.util;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtil {

	/**
	 * Writes a copy of the source image, turned clockwise by the given degrees, to destPath as JPEG.
	 */
	public static void rotateImage(String srcPath, String destPath, String degrees) throws IOException {
		BufferedImage src = ImageIO.read(new File(srcPath));
		if (src == null) {
			throw new IOException("not an image: " + srcPath);
		}
		// A non-numeric degrees value throws NumberFormatException.
		double angle = Math.toRadians(Double.parseDouble(degrees));
		double sin = Math.abs(Math.sin(angle));
		double cos = Math.abs(Math.cos(angle));
		// The bounding box of the turned image: 400x300 at 90 degrees gives 300x400, and at 45
		// degrees both sides become 495.
		int w = (int) Math.round(src.getWidth() * cos + src.getHeight() * sin);
		int h = (int) Math.round(src.getWidth() * sin + src.getHeight() * cos);
		// RGB has no alpha, so the corners that the rotated image does not cover stay black.
		BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dest.createGraphics();
		AffineTransform at = new AffineTransform();
		// Read bottom-up: move the source's centre to the origin, rotate, then move it to the
		// canvas centre. In Java 2D's y-down space a positive angle turns clockwise.
		at.translate(w / 2.0, h / 2.0);
		at.rotate(angle);
		at.translate(-src.getWidth() / 2.0, -src.getHeight() / 2.0);
		g.drawImage(src, at, null);
		g.dispose();
		// ImageIO.write returns false when no JPEG writer accepts the image, instead of throwing.
		if (!ImageIO.write(dest, "jpg", new File(destPath))) {
			throw new IOException("cannot write " + destPath);
		}
	}
}
