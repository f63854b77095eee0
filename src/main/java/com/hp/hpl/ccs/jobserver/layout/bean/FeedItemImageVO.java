/*
 * Extends a feed item image with a local file path and a layout type and option for placing it.
 * The type is one of the two integer constants and defaults to inline. The option string is used
 * for floating images and takes one of the two string constants.
 */
package com.hp.hpl.ccs.jobserver.layout.bean;

import com.hp.hpl.ccs.model.FeedItemImage;

public class FeedItemImageVO extends FeedItemImage {

    private static final long serialVersionUID = -6003544659767257425L;
    private String imageLocalPath;
    /**
     * Starts as inline (2); 1 marks a floating image.
     */
    private int pdmImageType = IMAGE_TYPE_INLINE; // 1: floating 2:inline
    /**
     * Defaults to an empty string, not null, so toString and readers see "" until an option is
     * set.
     */
    private String pdmImageOption = "";

    public static final int IMAGE_TYPE_FLOATING = 1;
    public static final int IMAGE_TYPE_INLINE = 2;

    // values for option in case of floating
    public static final String FLOATING_IMAGE_REQUIRED = "required";
    public static final String FLOATING_IMAGE_OPTIONAL = "optional";

    public String getImageLocalPath() {
        return imageLocalPath;
    }

    public void setImageLocalPath(String imageLocalPath) {
        this.imageLocalPath = imageLocalPath;
    }

    public int getPdmImageType() {
        return pdmImageType;
    }

    public void setPdmImageType(int pdmImageType) {
        this.pdmImageType = pdmImageType;
    }

    public String getPdmImageOption() {
        return pdmImageOption;
    }

    public void setPdmImageOption(String pdmImageOption) {
        this.pdmImageOption = pdmImageOption;
    }

    /**
     * Prints only the three fields declared here, none of the inherited image fields.
     */
    public String toString() {
        return "FeedItemImageVO [imageLocalPath=" + imageLocalPath + ", pdmImageOption=" + pdmImageOption + ", pdmImageType=" + pdmImageType + "]";
    }
}
