/*
 * Orders ImageInfo objects largest size first by comparing the second size with the first. A null
 * entry counts as size 0, so it sorts after every positive size.
 */
package com.hp.hpl.ccs.jobserver.layout.meta;

import com.hp.hpl.ccs.jobserver.helper.ImageInfo;

import java.util.Comparator;

public class SortByImageSize implements Comparator<ImageInfo>{
    
    @Override
    public int compare(ImageInfo imageInfo1, ImageInfo imageInfo2) {
    	long image1Size = imageInfo1 != null?imageInfo1.getSize():0;
    	long image2Size = imageInfo2 != null?imageInfo2.getSize():0;
            return (Long.valueOf(image2Size).compareTo(Long.valueOf(image1Size)));
    }

}
