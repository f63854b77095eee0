/*
 * Holds the layout rules for one article slot: character and figure limits, trimming and image
 * options, and whether the slot is a main article or a sidebar. It also holds details of the
 * article that fills the slot (feed item id, title, counts, image URLs). Limits are kept as range
 * strings such as "[600 800]" or "2 3". The static parsers getMaxValue, getMinValue,
 * getMaxDoubleValue and getMinDoubleValue turn those strings into bounds on every call to a
 * derived getter. Getters such as getMinCharCount, getTotalMaxFigCount, isNeedImage and isNeedTrim
 * work out their result from the strings and ignore the fields with matching names, so the
 * matching setters never change what these getters return. Only setRequired changes another field,
 * isNeedPopulate.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import com.hp.hpl.ccs.jobserver.helper.PageSemanticsInfo;
import com.hp.hpl.ccs.jobserver.layout.meta.PageSemanticsMeta;
import com.hp.hpl.helper.misc.StringHelper;

import java.sql.Timestamp;
import java.util.Arrays;

public class Article {

    private int id;
    /**
     * Range of allowed character counts, read by getMinCharCount, getMaxCharCount and
     * getMiddleCharCount; a lone number such as "600" sets a minimum of 600 and leaves the maximum
     * at Integer.MAX_VALUE.
     */
    private String char_count;  //[600 600]
    /**
     * The default "0 0" gives a lower and upper bound of zero, so a slot whose figure ranges are
     * left alone needs no image and adds nothing to the figure totals.
     */
    private String required_fig = "0 0";  //[1 1]
    
    private String optional_fig = "0 0";  //[2 3]
    private String inline_fig = "0 0";  //[2 3]
    private String autotrim = "false";
    /**
     * Parsed on each call to getFloatFigWHRatioValue, so it must hold text that Float.parseFloat
     * accepts.
     */
    private String floatFigWHRatio = "0";
    
    /**
     * These bound fields are only written by their setters; the getters work out the values again
     * from the range strings, and only maxRequiredFig and maxOptionalFig are ever read, by
     * toString.
     */
    private Integer maxRequiredFig = 0;
    private Integer minRequiredFig = 0;
    private Integer maxOptionalFig = 0;
    private Integer minOptionalFig = 0;
    private Integer maxInlineFig = 0;
    private Integer minInlineFig = 0;
    private Integer totalMinFigCount =0;    
    private Integer totalMaxFigCount =0;    
    
    private boolean needImage=false;
    private Integer minCharCount=0;    
    private Integer maxCharCount =  Integer.MAX_VALUE ;
    private Integer middleCharCount =0; 
    
    private Long usedFeedItemId;
    private String[] usedImageUrls;
    private int usedArticleCharCount;
    private int usedArticleWordCount;
    private String usedName;
    private String usedArticleTitle;
    private String publishDateStr;
    private Timestamp publishDatetime;
    private boolean isNeedTrim = false;
    private PageSemanticsInfo pageSemanticsInfo;
    
    private float floatFigWHRatioValue;
    
    private String relevantSpecialId;
    
    
    private String closeCharCountRate;
    
    /**
     * Like the int bound fields above, these are never read; getMinCloseCharCountRate and
     * getMaxCloseCharCountRate parse closeCharCountRate instead.
     */
    private Double minCloseCharCountRate  =  Double.MIN_VALUE ;  
    private Double maxCloseCharCountRate  =  Double.MAX_VALUE ; 
   
    private PageSemanticsMeta psm;

    private boolean isFound = false;
    private String message;
    
    private boolean isSelectByPDM = false;
    
    private int maxArticleCount=50;
    private boolean isTrimContentInJobserver=false;;
    
    
    
    /**
     * Starts as the main type; setType accepts any string, not only the two constants below.
     */
    private String type = ARTICLE_TYPE_MAIN;
    public final static String ARTICLE_TYPE_MAIN = "main";
    public final static String ARTICLE_TYPE_SIDEBAR = "sidebar";
    
    
    private String articleTypeLabel;
    
    private String useCloseCharCount;
    
    private String required;   // "true" / "false"; "false" turns off populating
    
    /**
     * Starts true and is recomputed by each setRequired call.
     */
    private boolean isNeedPopulate = true;
    private String autoSetSubtitle;
    private String inlineFigColumnFill;
    private String inlineFigAlign;
    private String inlineFigMaxHeightProperty;
    
    
    private String useParaSpaceTag;
    private String imageCaptionRequired;
    private String imageDirection;
    private String autoSetDay;
    private String dayContentFormat;
    
    
    
    private String imageColoration ;
    private String imageMinWidth;
    private String imageMinHeight;
    
    private String allowParaStartWithByStr ;
    
    private String autoSkipSubtitle ;
    
    private String imageCreditSetEmpty ;
    

    
    
    

    public String getInline_fig() {
        return inline_fig;
    }

    public void setInline_fig(String inlineFig) {
        inline_fig = inlineFig;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getChar_count() {
        return char_count;
    }

    public void setChar_count(String charCount) {
        char_count = charCount;
    }

    public String getRequired_fig() {
        return required_fig;
    }

    public void setRequired_fig(String requiredFig) {
        required_fig = requiredFig;
    }

    public String getOptional_fig() {
        return optional_fig;
    }

    public void setOptional_fig(String optionalFig) {
        optional_fig = optionalFig;
    }

    public Long getUsedFeedItemId() {
        return usedFeedItemId;
    }

    public void setUsedFeedItemId(Long usedFeedItemId) {
        this.usedFeedItemId = usedFeedItemId;
    }

    public String[] getUsedImageUrls() {
        return usedImageUrls;
    }

    public void setUsedImageUrls(String[] usedImageUrls) {
        this.usedImageUrls = usedImageUrls;
    }

    public int getUsedArticleCharCount() {
        return usedArticleCharCount;
    }

    public void setUsedArticleCharCount(int usedArticleCharCount) {
        this.usedArticleCharCount = usedArticleCharCount;
    }

    public String getUsedName() {
        return usedName;
    }

    public void setUsedName(String usedName) {
        this.usedName = usedName;
    }

    public String getUsedArticleTitle() {
        return usedArticleTitle;
    }

    public void setUsedArticleTitle(String usedArticleTitle) {
        this.usedArticleTitle = usedArticleTitle;
    }

    public String getPublishDateStr() {
        return publishDateStr;
    }

    public void setPublishDateStr(String publishDateStr) {
        this.publishDateStr = publishDateStr;
    }

    public int getUsedArticleWordCount() {
        return usedArticleWordCount;
    }

    public void setUsedArticleWordCount(int usedArticleWordCount) {
        this.usedArticleWordCount = usedArticleWordCount;
    }
    
    public Integer getMaxRequiredFig() {
        // Upper bound of required_fig: "[1 1]" gives 1, a single token gives Integer.MAX_VALUE,
        // and a pair that does not parse gives 0.
        return getMaxValue(getRequired_fig());
    }

    public void setMaxRequiredFig(Integer maxRequiredFig) {
        this.maxRequiredFig = maxRequiredFig;
    }

    public Integer getMaxOptionalFig() {
        // Upper bound of optional_fig, for example "[2 3]" gives 3.
        return getMaxValue(getOptional_fig());
    }

    public void setMaxOptionalFig(Integer maxOptionalFig) {
        this.maxOptionalFig = maxOptionalFig;
    }
    
    
    
    @Override
    public String toString() {
        // Prints the stored maxOptionalFig and maxRequiredFig fields, which stay 0 unless their
        // setters were called, not the bounds the getters work out.
        return "Article [char_count=" + char_count + ", id=" + id
                + ", maxOptionalFig=" + maxOptionalFig + ", maxRequiredFig="
                + maxRequiredFig + ", optional_fig=" + optional_fig
                + ", publishDateStr=" + publishDateStr + ", required_fig="
                + required_fig + ", usedArticleCharCount="
                + usedArticleCharCount + ", usedArticleTitle="
                + usedArticleTitle + ", usedArticleWordCount="
                + usedArticleWordCount + ", usedFeedItemId=" + usedFeedItemId
                + ", usedImageUrls=" + Arrays.toString(usedImageUrls)
                + ", usedName=" + usedName + "]";
    }

    /**
     * Removes square brackets, trims, splits on single spaces and returns the larger of the first
     * two numbers; any later tokens are ignored. For example "[300 600]" and "[600 300]" both give
     * 600. Empty or whitespace-only input, or a single token that is not even parsed, means no
     * upper limit and gives Integer.MAX_VALUE. A pair that fails to parse gives 0, and so does the
     * empty token that two adjacent spaces produce, as in "300  600".
     */
    public static Integer getMaxValue(String rangesStr){
	if(!StringHelper.isEmpty(rangesStr) && rangesStr.trim().length()!=0){
	    String[] rangesStrArray =  rangesStr.replace("[", "").replace("]", "").trim().split(" ");
	    try{
		if(rangesStrArray.length>1){
		    if(Integer.parseInt(rangesStrArray[0])<=Integer.parseInt(rangesStrArray[1])){
			    return Integer.parseInt(rangesStrArray[1]);
		    }else{
			    return Integer.parseInt(rangesStrArray[0]);
		    }
		}else{
		    return Integer.MAX_VALUE;
		}	
	    }
	    catch(NumberFormatException e){
		return 0;
	    }
	}else{
	    return Integer.MAX_VALUE;
	}    
    }
    
    /**
     * Same parsing as getMaxValue but with doubles, and every case without a usable pair returns
     * null: empty input, a single token, or text that does not parse. For example "-0.5 0.40"
     * gives 0.4.
     */
    public static Double getMaxDoubleValue(String rangesStr){
	if(!StringHelper.isEmpty(rangesStr) && rangesStr.trim().length()!=0){
	    String[] rangesStrArray =  rangesStr.replace("[", "").replace("]", "").trim().split(" ");
	    try{
		if(rangesStrArray.length>1){
		    if(Double.parseDouble(rangesStrArray[0])<=Double.parseDouble(rangesStrArray[1])){
			    return Double.parseDouble(rangesStrArray[1]);
		    }else{
			    return Double.parseDouble(rangesStrArray[0]);
		    }
		}else{
		    return null;
		}	
	    }
	    catch(NumberFormatException e){
		return null;
	    }
	}else{
	    return null;
	}    
    }

    /**
     * Returns the smaller of the first two numbers, so "[2 3]" gives 2. A single token is parsed
     * as the bound itself, so "600" gives 600. Empty input and text that does not parse both give
     * 0.
     */
    public static Integer getMinValue(String rangesStr){
	if(!StringHelper.isEmpty(rangesStr) && rangesStr.trim().length()!=0){
	    String[] rangesStrArray =  rangesStr.replace("[", "").replace("]", "").trim().split(" ");
	    try{
		if(rangesStrArray.length>1){
		    if(Integer.parseInt(rangesStrArray[0])>=Integer.parseInt(rangesStrArray[1])){
			    return Integer.parseInt(rangesStrArray[1]);
		    }else{
			    return Integer.parseInt(rangesStrArray[0]);
		    }
		}else{
		    return Integer.parseInt(rangesStrArray[0]);
		}	
	    }catch(NumberFormatException e){
		return 0;
	    }
	}else{
	    return 0;
	}
    }
    

    /**
     * Double version of getMinValue: "0.8 1.2" gives 0.8 and a single "0.9" gives 0.9, but empty
     * or unparsable input gives null rather than 0.
     */
    public static Double getMinDoubleValue(String rangesStr){
	if(!StringHelper.isEmpty(rangesStr) && rangesStr.trim().length()!=0){
	    String[] rangesStrArray =  rangesStr.replace("[", "").replace("]", "").trim().split(" ");
	    try{
		if(rangesStrArray.length>1){
		    if(Double.parseDouble(rangesStrArray[0])>=Double.parseDouble(rangesStrArray[1])){
			    return Double.parseDouble(rangesStrArray[1]);
		    }else{
			    return Double.parseDouble(rangesStrArray[0]);
		    }
		}else{
		    return Double.parseDouble(rangesStrArray[0]);
		}	
	    }catch(NumberFormatException e){
		return null;
	    }
	}else{
	    return null;
	}
    }
    
    

    /**
     * Lower bound of char_count, for example "[300 600]" gives 300.
     */
    public Integer getMinCharCount() {
        return getMinValue(getChar_count());
    }

    public void setMinCharCount(Integer minCharCount) {
        this.minCharCount = minCharCount;
    }        
    
    // [300 600] -> 600
    public Integer getMaxCharCount() {
	
        // A single value such as "600" yields Integer.MAX_VALUE here, so it caps nothing.
        return getMaxValue(getChar_count());
    }

    public void setMaxCharCount(Integer maxCharCount) {
        this.maxCharCount = maxCharCount;
    }    

    public Integer getMaxInlineFig() {
        // With the default "0 0" this gives 0, and it gives Integer.MAX_VALUE when inline_fig
        // holds one token or is empty.
        return getMaxValue(getInline_fig());
    }

    public void setMaxInlineFig(Integer maxInlineFig) {
        this.maxInlineFig = maxInlineFig;
    }

    public Integer getMinRequiredFig() {
        return  getMinValue(getRequired_fig());
    }

    public void setMinRequiredFig(Integer minRequiredFig) {
        this.minRequiredFig = minRequiredFig;
    }

    public Integer getMinOptionalFig() {
        return getMinValue(getOptional_fig());
    }

    public void setMinOptionalFig(Integer minOptionalFig) {
        this.minOptionalFig = minOptionalFig;
    }

    public Integer getMinInlineFig() {
	return getMinValue(getInline_fig());
    }

    public void setMinInlineFig(Integer minInlineFig) {
        this.minInlineFig = minInlineFig;
    }

    public Integer getTotalMinFigCount() {
	// Sums the three lower bounds. Required "[1 1]", optional "[2 3]" and inline "0 0" give 1 + 2
	// + 0 = 3. Any range that fails to parse adds 0.
	return getMinInlineFig() + getMinOptionalFig() + getMinRequiredFig();
    }

    public void setTotalMinFigCount(Integer totalMinFigCount) {
        this.totalMinFigCount = totalMinFigCount;
    }

    public Integer getTotalMaxFigCount() {
        // If any kind of figure has no upper limit, the total has none either. The check comes
        // first so that adding an Integer.MAX_VALUE part cannot wrap the sum negative. Inline "0
        // 0", optional "[2 3]" and required "[1 1]" give 0 + 3 + 1 = 4.
        if(getMaxInlineFig()==Integer.MAX_VALUE ||getMaxOptionalFig()==Integer.MAX_VALUE || getMaxRequiredFig()==Integer.MAX_VALUE){
            return Integer.MAX_VALUE;
        }else{
            return getMaxInlineFig() + getMaxOptionalFig() + getMaxRequiredFig();
        }
        
    }

    public void setTotalMaxFigCount(Integer totalMaxFigCount) {
        this.totalMaxFigCount = totalMaxFigCount;
    }

    public boolean isNeedImage() {
        // True only when the summed lower bounds demand at least one figure; setNeedImage has no
        // effect on this result.
        if(getTotalMinFigCount()>0){
            return true;
        }else{
            return false;
        }            
    }

    public void setNeedImage(boolean needImage) {
        this.needImage = needImage;
    }

    public PageSemanticsMeta getPsm() {
        return psm;
    }

    public void setPsm(PageSemanticsMeta psm) {
        this.psm = psm;
    }

    public boolean isFound() {
        return isFound;
    }

    public void setFound(boolean isFound) {
        this.isFound = isFound;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isNeedTrim() {
        // Only an autotrim of "true", in any case, turns trimming on; the default "false", empty
        // text or any other value turns it off, and setNeedTrim has no effect here.
        if(!StringHelper.isEmpty(getAutotrim()) && getAutotrim().equalsIgnoreCase("true")){
            return true;
        }else{
            return false;
        }
    }

    public void setNeedTrim(boolean isNeedTrim) {
        this.isNeedTrim = isNeedTrim;
    }

    public String getAutotrim() {
        return autotrim;
    }

    public void setAutotrim(String autotrim) {
        this.autotrim = autotrim;
    }

    public PageSemanticsInfo getPageSemanticsInfo() {
        return pageSemanticsInfo;
    }

    public void setPageSemanticsInfo(PageSemanticsInfo pageSemanticsInfo) {
        this.pageSemanticsInfo = pageSemanticsInfo;
    }

    public String getFloatFigWHRatio() {
        return floatFigWHRatio;
    }

    public void setFloatFigWHRatio(String floatFigWHRatio) {
        this.floatFigWHRatio = floatFigWHRatio;
    }

    public float getFloatFigWHRatioValue() {
        // The default "0" gives 0.0. Non-numeric text makes Float.parseFloat throw
        // NumberFormatException, which reaches the caller.
        if(StringHelper.isEmpty(floatFigWHRatio)){
            return 0;
        }else{
            return Float.parseFloat(floatFigWHRatio);
        }
    }

    public void setFloatFigWHRatioValue(float floatFigWHRatioValue) {
        this.floatFigWHRatioValue = floatFigWHRatioValue;
    }

    public Integer getMiddleCharCount() {
	
        // Returns the same upper bound as getMaxCharCount; setMiddleCharCount has no effect on it.
        return getMaxValue(getChar_count());
         
    }

    public void setMiddleCharCount(Integer middleCharCount) {
        this.middleCharCount = middleCharCount;
    }


    public String getRelevantSpecialId() {
        return relevantSpecialId;
    }


    public void setRelevantSpecialId(String relevantSpecialId) {
        this.relevantSpecialId = relevantSpecialId;
    }

    public boolean isSelectByPDM() {
        return isSelectByPDM;
    }

    public void setSelectByPDM(boolean isSelectByPDM) {
        this.isSelectByPDM = isSelectByPDM;
    }

    public int getMaxArticleCount() {
        return maxArticleCount;
    }

    public void setMaxArticleCount(int maxArticleCount) {
        this.maxArticleCount = maxArticleCount;
    }

    public boolean isTrimContentInJobserver() {
        return isTrimContentInJobserver;
    }

    public void setTrimContentInJobserver(boolean isTrimContentInJobserver) {
        this.isTrimContentInJobserver = isTrimContentInJobserver;
    }

    public String getCloseCharCountRate() {
        return closeCharCountRate;
    }


    public void setCloseCharCountRate(String closeCharCountRate) {
        this.closeCharCountRate = closeCharCountRate;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public Double getMinCloseCharCountRate() {
	// Lower bound of closeCharCountRate, for example "0.8 1.2" gives 0.8. Empty or unparsable text
	// gives null, so callers must check for null before unboxing.
	return getMinDoubleValue(getCloseCharCountRate());
	
    }

    
    public static void main(String[] args) {
	// Running this prints 0.4, the larger of -0.5 and 0.40; getMaxDoubleValue is static, so the
	// new instance plays no part.
	String a = "-0.5 0.40";
	
	System.out.println(new Article().getMaxDoubleValue(a));
	
    }
    
    
     
    
    

    public void setMinCloseCharCountRate(Double minCloseCharCountRate) {
        this.minCloseCharCountRate = minCloseCharCountRate;
    }

    public Double getMaxCloseCharCountRate() {
        
	// Upper bound of closeCharCountRate; unlike the minimum, a single value such as "1.2" returns
	// null here.
	return getMaxDoubleValue(getCloseCharCountRate());
	
    }

    public void setMaxCloseCharCountRate(Double maxCloseCharCountRate) {
        this.maxCloseCharCountRate = maxCloseCharCountRate;
    }

    public String getUseCloseCharCount() {
        return useCloseCharCount;
    }

    public void setUseCloseCharCount(String useCloseCharCount) {
        this.useCloseCharCount = useCloseCharCount;
    }
    
    

    public String getArticleTypeLabel() {
        return articleTypeLabel;
    }


    public void setArticleTypeLabel(String articleTypeLabel) {
        this.articleTypeLabel = articleTypeLabel;
    }
    

    public String getRequired() {
        return required;
    }


    public void setRequired(String required) {
	// Only the text "false", trimmed and in any case, turns populating off; empty text or any
	// other value turns it on. Each call therefore resets isNeedPopulate, and a later
	// setNeedPopulate call still overrides it.
	if(!StringHelper.isEmpty(required) && required.trim().equalsIgnoreCase("false")){
	    setNeedPopulate(false);
	}else{
	    setNeedPopulate(true);
	}
        this.required = required;
    }
    
    public boolean isNeedPopulate() {
        return isNeedPopulate;
    }


    public void setNeedPopulate(boolean isNeedPopulate) {
        this.isNeedPopulate = isNeedPopulate;
    }

    public String getImageDirection() {
        return imageDirection;
    }


    public void setImageDirection(String imageDirection) {
        this.imageDirection = imageDirection;
    }
    
    
    
    public String getAutoSetSubtitle() {
        return autoSetSubtitle;
    }


    public void setAutoSetSubtitle(String autoSetSubtitle) {
        this.autoSetSubtitle = autoSetSubtitle;
    }


    public String getInlineFigColumnFill() {
        return inlineFigColumnFill;
    }


    public void setInlineFigColumnFill(String inlineFigColumnFill) {
        this.inlineFigColumnFill = inlineFigColumnFill;
    }


    public String getInlineFigAlign() {
        return inlineFigAlign;
    }


    public void setInlineFigAlign(String inlineFigAlign) {
        this.inlineFigAlign = inlineFigAlign;
    }
    
    public String getUseParaSpaceTag() {
        return useParaSpaceTag;
    }


    public void setUseParaSpaceTag(String useParaSpaceTag) {
        this.useParaSpaceTag = useParaSpaceTag;
    }

    public String getImageCaptionRequired() {
        return imageCaptionRequired;
    }


    public void setImageCaptionRequired(String imageCaptionRequired) {
        this.imageCaptionRequired = imageCaptionRequired;
    }
    
    public Timestamp getPublishDatetime() {
        return publishDatetime;
    }


    public void setPublishDatetime(Timestamp publishDatetime) {
        this.publishDatetime = publishDatetime;
    }

    public String getAutoSetDay() {
        return autoSetDay;
    }


    public void setAutoSetDay(String autoSetDay) {
        this.autoSetDay = autoSetDay;
    }

    public String getDayContentFormat() {
        return dayContentFormat;
    }


    public void setDayContentFormat(String dayContentFormat) {
        this.dayContentFormat = dayContentFormat;
    }

    public String getImageColoration() {
        return imageColoration;
    }


    public void setImageColoration(String imageColoration) {
        this.imageColoration = imageColoration;
    }


    public String getImageMinWidth() {
        return imageMinWidth;
    }


    public void setImageMinWidth(String imageMinWidth) {
        this.imageMinWidth = imageMinWidth;
    }


    public String getImageMinHeight() {
        return imageMinHeight;
    }


    public void setImageMinHeight(String imageMinHeight) {
        this.imageMinHeight = imageMinHeight;
    }

    public String getAllowParaStartWithByStr() {
        return allowParaStartWithByStr;
    }


    public void setAllowParaStartWithByStr(String allowParaStartWithByStr) {
        this.allowParaStartWithByStr = allowParaStartWithByStr;
    }

    public String getAutoSkipSubtitle() {
        return autoSkipSubtitle;
    }


    public void setAutoSkipSubtitle(String autoSkipSubtitle) {
        this.autoSkipSubtitle = autoSkipSubtitle;
    }

    public String getImageCreditSetEmpty() {
        return imageCreditSetEmpty;
    }


    public void setImageCreditSetEmpty(String imageCreditSetEmpty) {
        this.imageCreditSetEmpty = imageCreditSetEmpty;
    }

     public String getInlineFigMaxHeightProperty() {
        return inlineFigMaxHeightProperty;
    }


    public void setInlineFigMaxHeightProperty(String inlineFigMaxHeightProperty) {
        this.inlineFigMaxHeightProperty = inlineFigMaxHeightProperty;
    }
}
