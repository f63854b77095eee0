/*
 * Image utilities for layout: reading images from files, byte arrays or image source strings,
 * re-encoding bytes to a given format, measuring images and shrinking them. downScaleImage asks
 * calculateScaleWxH for a size that fits inside a box with the aspect ratio kept, while the ByW
 * and ByH variants scale to one fixed side and draw a one-pixel black border. getImageByte and
 * getImageFile turn source strings into images through Base64.decode and IOHelper, and return null
 * on any failure rather than throwing.
 */
package com.hp.hpl.ccs.jobserver.layout.helper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageHelper {

	/**
	 * judge string is null or ""
	 * @param string
	 * @return
	 */
	public static boolean isEmpty(String string){
		// Whitespace-only strings count as empty, so "  " is true.
		if(string == null || string.trim().length() == 0){
			return true;
		}	
		return false;
	}
	
	
	/**
	 * return the image heigth and width.
	 * @param imagePath
	 * @return Rectangle
	 */
	public static ImageRectangle getRectangle(String imagePath) throws IOException{
		ImageRectangle rect = null;
		File f = new File(imagePath);
		BufferedImage bi = ImageIO.read(f);
		rect = new ImageRectangle(bi.getWidth(),bi.getHeight());
		return rect;
	}
	
	/**
	 * convert to Jpg image
	 * @param image
	 * @param type
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] convert2Jpg(byte[] image,String type)throws IOException{
		
		ByteArrayInputStream byteIs = null;
		ByteArrayOutputStream byteOu = null;
		
		try {
			byteIs = new ByteArrayInputStream(image);
			byteOu = new ByteArrayOutputStream();
			BufferedImage bi = ImageIO.read(byteIs);
			// The type string is passed straight to ImageIO.write as the format name; when no
			// writer exists for it, nothing is written and an empty array comes back.
			ImageIO.write(bi, type, byteOu);
			return byteOu.toByteArray();
		} finally{
			if(byteIs != null){
				byteIs.close();
			}
			if(byteOu != null){
				byteOu.close();
			}
		}
	
	}
	
	/**
	 * read image,according file name.
	 * @param fileName
	 * @return java.awt.Image
	 * @throws IOException
	 */
	public static java.awt.Image readImage(String fileName)throws IOException{
		java.awt.Image bi = null;
		File f = new File(fileName);
		// Returns null when no installed ImageIO reader knows the file's format.
		bi = ImageIO.read(f);
		return bi;
	}
	
	/**
	 * read image,according byte array.
	 * @param img
	 * @return java.awt.Image
	 * @throws IOException
	 */
	public static java.awt.Image readImage(byte[] img)throws IOException{
		java.awt.Image bi = null;
		ByteArrayInputStream byteIs = null;
		try {
			byteIs = new ByteArrayInputStream(img);
			bi = ImageIO.read(byteIs);
		} finally{
			if(byteIs != null){
				byteIs.close();
			}
		}
		return bi;
	}

	/**
	 * when the image is large down scale it.
	 * @param image
	 * @param scaleWidht,scaleHeight(MAXIMUM WIDTH AND HEIGHT)
	 * @return Image
	 */
	public static java.awt.Image downScaleImage(java.awt.Image image, int scaleWidht,int scaleHeight){
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		
		ImageRectangle currentImage = new ImageRectangle(width,height);
		
		// The image is returned unchanged only when both sides are strictly smaller than the box;
		// an exact match in either side still gets scaled.
		if(width < scaleWidht && height <scaleHeight){
			return image;
		}
		
		ImageRectangle targetImage = new ImageRectangle(scaleWidht,scaleHeight);
		
		ImageRectangle lastImage = calculateScaleWxH(currentImage,targetImage);
			
		return image.getScaledInstance(lastImage.getWidth(), lastImage.getHeight(), java.awt.Image.SCALE_SMOOTH);
	}
	
	/**
	 * scale the image to the given width, keeping the aspect ratio, and draw a black border.
	 * @param image
	 * @param width target width
	 * @return Image
	 */
	public static java.awt.Image downScaleImageByW(java.awt.Image image, int width){
		int scaleWidth = width;
		int realWidth = image.getWidth(null);
		int realHeight = image.getHeight(null);
		// The height follows the aspect ratio with integer division: 1000x500 scaled to width 300
		// gives 500 * 300 / 1000 = 150, and a larger width scales the image up.
		int scaleHeight = realHeight * scaleWidth / realWidth;

		BufferedImage bufImage = new BufferedImage(scaleWidth,scaleHeight,BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = bufImage.getGraphics();
		graphics.drawImage(image, 0, 0, scaleWidth, scaleHeight, null);
		graphics.setColor(Color.BLACK);
		// The four fills paint one-pixel lines along the left, top, right and bottom edges; the
		// parts that run past the image are clipped.
		graphics.fillRect(0, 0, 1, scaleHeight);
		graphics.fillRect(0, 0, scaleWidth, 1);
		graphics.fillRect(scaleWidth -1, 0, scaleWidth, scaleHeight);
		graphics.fillRect(0, scaleHeight -1, scaleWidth, scaleHeight);
		return bufImage;
	}
	
	
	/**
	 * scale the image to the given height, keeping the aspect ratio, and draw a black border.
	 * @param image
	 * @param width target height
	 * @return Image
	 */
	public static java.awt.Image downScaleImageByH(java.awt.Image image, int width){
		int scaleHeight = width;
		int realWidth = image.getWidth(null);
		int realHeight = image.getHeight(null);
		// The argument named width is the target height here: a 400x200 image at height 50 gets
		// width 400 * 50 / 200 = 100.
		int scaleWidth = realWidth * scaleHeight/ realHeight;
		// Prevents enlarging: a 200x100 image asked for height 300 would become 600 wide, so both
		// sides are smaller and the original size is kept.
		if(realWidth < scaleWidth && realHeight <scaleHeight){
			scaleHeight = realHeight;
			scaleWidth = realWidth;
		}
		
		BufferedImage bufImage = new BufferedImage(scaleWidth,scaleHeight,BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = bufImage.getGraphics();
		graphics.drawImage(image, 0, 0, scaleWidth, scaleHeight, null);
		graphics.setColor(Color.BLACK);
		graphics.fillRect(0, 0, 1, scaleHeight);
		graphics.fillRect(0, 0, scaleWidth, 1);
		graphics.fillRect(scaleWidth -1, 0, scaleWidth, scaleHeight);
		graphics.fillRect(0, scaleHeight -1, scaleWidth, scaleHeight);
		return bufImage;
	}
	
	

	
	/**
	 * calculate appropriate size
	 * @param image
	 * @param targetImage
	 * @return return width and height
	 */
	public static ImageRectangle calculateScaleWxH(ImageRectangle image, ImageRectangle targetImage){
		double width = targetImage.getWidth();
		double height = targetImage.getHeight();
		double raido = width/height;
		double curWidth = 0;
		double curHei = 0;
		if(image != null){
			 curWidth = image.getWidth();
			curHei = image.getHeight();
		}
		
		int resultWid = 0;
		int resultHei = 0;
		
		ImageRectangle resultImage = null; 
			
		// A null image or a zero side leaves the result null.
		if(curWidth != 0 && curHei !=0){
			
			double curRad = curWidth/curHei;
			
			// The tighter side decides the scale: 800x600 into a 400x400 box has ratio 1.33
			// against 1, so the width becomes 400 and the height 400 / 800 * 600 = 300.
			if(raido > curRad){
				resultWid = (int)(height/curHei *curWidth);
				resultHei = (int)height;
			}else{
				resultWid = (int)width;
				resultHei = (int) (width/curWidth*curHei);
			}
			
			resultImage = new ImageRectangle(resultWid,resultHei);
		}
		
		return resultImage;
	}
	
	
	/**
	 * according byte to draw an Image. default jpg.
	 * @param imageSrc
	 * @return Image
	 */
	public static java.awt.Image getImageByte(String imageSrc){
		java.awt.Image imageB = null;
		String tail = imageSrc;
		byte[] imagec = null;
		
		try {
			if(!isEmpty(tail)){
				// Drops the first 22 characters and decodes the rest with Base64.decode; a shorter
				// string throws, which is caught and gives null.
				tail = tail.substring(22);
				imagec = Base64.decode(tail);
				imageB = IOHelper.convert2Jpg(imagec, "jpg");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			imageB = null;
		}
		imagec = null;
		return imageB;
	}

	/**
	 * according picture name to read image form disk.
	 * @param imageSrc
	 * @return Image
	 */
	public static java.awt.Image getImageFile(String imageSrc){
		java.awt.Image imageB = null;
		String imagePath = "";
		String tail = imageSrc;
		byte[] imagec = null;
		
		
		try {
			if(!isEmpty(imageSrc)){
				// Strings holding "data:image/" go the same way as getImageByte; any other string
				// is treated as a file path after its first 12 characters.
				if(imageSrc.contains("data:image/")){
					tail = tail.substring(22);
					imagec = Base64.decode(tail);
					imageB = IOHelper.convert2Jpg(imagec, "jpg");
				}else{
					// skip the fixed-length prefix in front of the file path
					imagePath = tail.substring(12);
					imageB =  IOHelper.convert2Jpg(IOHelper.readFileIntoBuff(imagePath), "jpg");
				}	
			}
		} catch (Exception e) {
			// Any failure, from a short string to an unreadable file, is printed and turned into a
			// null image.
			e.printStackTrace();
			imageB = null;
		}
		imagec = null;
		
		return imageB;
	}
}
