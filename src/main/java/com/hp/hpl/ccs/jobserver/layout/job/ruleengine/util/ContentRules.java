/*
 * Groups the content rules for one template: specials, main articles and sidebars, along with a
 * task id, a collection and a total character count. Identity rests on templateName alone, because
 * equals and hashCode compare and hash only that field. The static buildMockHPDMContentRules
 * helpers fill each special with sample text or the current date, chosen by the special's type.
 * main prints mock rules both through toString and as JSON.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import com.hp.hpl.ccs.bean.options.Special;
import com.hp.hpl.ccs.util.DateUtility;
import com.hp.hpl.helper.json.JsonHelper;
import com.hp.hpl.helper.misc.DateHelper;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ContentRules {
    private Long manualTaskId;
    /**
     * Starts at 0 and changes only through its setter.
     */
    private Integer totalArticleCharCount =0;
    private String templateName;
    private Specials specials;
    private MainArticles mainArticles;
    private Sidebars sidebars;
    private String collection ;
    
    public Specials getSpecials() {
        return specials;
    }
    public void setSpecials(Specials specials) {
        this.specials = specials;
    }
    public MainArticles getMainArticles() {
        return mainArticles;
    }
    public void setMainArticles(MainArticles mainArticles) {
        this.mainArticles = mainArticles;
    }
    public Sidebars getSidebars() {
        return sidebars;
    }
    public void setSidebars(Sidebars sidebars) {
        this.sidebars = sidebars;
    }
   
    
    
    @Override
    public int hashCode() {
        // Hashes templateName only, matching equals; a null name gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((templateName == null) ? 0 : templateName.hashCode());
        return result;
    }
    public String getTemplateName() {
        return templateName;
    }
    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
    @Override
    public boolean equals(Object obj) {
        // Two rules are equal when they are the same class and their template names are equal,
        // with two null names counting as equal; specials, articles and sidebars are not compared.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContentRules other = (ContentRules) obj;
        if (templateName == null) {
            if (other.templateName != null)
                return false;
        } else if (!templateName.equals(other.templateName))
            return false;
        return true;
    }
    @Override
    public String toString() {
        // Leaves out manualTaskId, totalArticleCharCount and collection.
        return "ContentRules [specials=" + specials + ", mainArticles="
                + mainArticles + ", Sidebars=" + sidebars + ", templateName="
                + templateName + "]";
    }
    
    public static ContentRules buildMockHPDMContentRules(String templateName)  {
	// The new rules hold only the template name before being handed to the overload.
	ContentRules hpdmRules = new  ContentRules ();
	hpdmRules.setTemplateName(templateName);
	
	// The overload returns the same object it was given, so this assignment keeps the same
	// instance.
	hpdmRules = buildMockHPDMContentRules(hpdmRules);
		
	return hpdmRules;
	
    }
    
    public static ContentRules buildMockHPDMContentRules(ContentRules object)  {
	// Requires getSpecials() to return a Specials whose list is set; the specials are changed in
	// place and the object passed in is returned.
	List<Special> specialList =  object.getSpecials().getSpecial();
	// Worked out once, so both date specials get the same text, with English day and month names
	// in upper case.
	String dateStr = DateUtility.timestamp2String("EEEEE, MMMMM d, yyyy", DateHelper.now(), Locale.ENGLISH).toUpperCase();//Sunday, March 12, 2017
	
		for(Special sp :specialList){
		
		    // Type checks ignore case, and a special whose type matches none of these checks keeps
		    // its content.
		    if(!StringUtils.isEmpty(sp.getType())  && sp.getType().equalsIgnoreCase("profilename")){
			sp.setContent("Sample Gazette");
		    }
		    
		    if(!StringUtils.isEmpty(sp.getType())  && sp.getType().equalsIgnoreCase("LPInfoText")){
			sp.setContent("THE DAILY READ");
		    }
		    
		    if(!StringUtils.isEmpty(sp.getType())  && sp.getType().equalsIgnoreCase("CopyrightText")){
			sp.setContent("Created and produced by Sample Press...");
		    }
		    if(!StringUtils.isEmpty(sp.getType())  && sp.getType().equalsIgnoreCase("SectionTitle")){
			sp.setContent("Business");
		    }
		    if(!StringUtils.isEmpty(sp.getType())  && sp.getType().equalsIgnoreCase("FPDateText")){
			sp.setContent(dateStr);
		    }
		    
		    if(!StringUtils.isEmpty(sp.getType())  && sp.getType().equalsIgnoreCase("LPDateText")){
			sp.setContent(dateStr);
		    }
		    
		    if(!StringUtils.isEmpty(sp.getType())  && sp.getType().equalsIgnoreCase("CHColor")){
			// Sets the colour special to the plain colour name "green".
			sp.setContent("green");
		    }
		    
		}
	return  object;
	
	
    }
    
    public static void main(String[] args) {
	// Builds mock rules for a template file name, prints them, and then prints the JSON form
	// produced by JsonHelper.
	ContentRules obj = ContentRules.buildMockHPDMContentRules("TDRHPDMTemplates_EN_2col_banner.xml");
	
	System.out.println(obj);
	
	String jsonStr = JsonHelper.toJsonString(obj, ContentRules.class,null);
	
	System.out.println(jsonStr);
	
    }
    
    public Long getManualTaskId() {
        return manualTaskId;
    }
    public void setManualTaskId(Long manualTaskId) {
        this.manualTaskId = manualTaskId;
    }
    public Integer getTotalArticleCharCount() {
        return totalArticleCharCount;
    }
    public void setTotalArticleCharCount(Integer totalArticleCharCount) {
        this.totalArticleCharCount = totalArticleCharCount;
    }
    public String getCollection() {
        return collection;
    }
    public void setCollection(String collection) {
        this.collection = collection;
    }
    

}
