/*
 * Settings for a named sidebar region: article-count and character-count range strings, candidate
 * articles, a library, and options for selecting articles by pdm and placing images. Bounds are
 * recomputed on each call from num_articles and char_count through Article's static helpers, as
 * with the main-article settings. Every option is held as a string and stored by its setter
 * without checks.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import java.util.List;

public class Sidebar {
    private String name;
    private String num_articles;
    private String char_count;
    
	private List<Article> article;
	private int minArticleNum=0,maxArticleNum=Integer.MAX_VALUE;
    private int minCharCount=0,maxCharCount=Integer.MAX_VALUE;
    private String library;
    private String basic_article_num;
    private String select_article_by_pdm;
    /**
	 * 当配置了select_article_by_pdm后，此项会生效.
	 * 它控制了你将在一个模板(是一个完整的TemplatePagePlaceholder)中最多选取25篇文章，
	 * 不是针对所有的页，仅在一个模板中的.
	 */
    private String max_article_count;
    /**
     * Numeric limit kept apart from max_article_count, which is a string and is not converted to a
     * number in this class.
     */
    public static final int MAX_ARTICLE_COUNT = 25;
    
    private String image_location_after_by_line;
    
    /**
     * One of the IMAGE_TYPE_* values.
     */
    private String image_type;
    
    /**
     * Allowed image_type values; setImage_type accepts any string, so callers compare against
     * these constants.
     */
    public static final String IMAGE_TYPE_REQUIRED_FIG="required_fig";
    public static final String IMAGE_TYPE_OPTIONAL_FIG="optional_fig";
    public static final String IMAGE_TYPE_INLINE_FIG="inline_fig";
    public String getLibrary() {
		return library;
	}
	public void setLibrary(String library) {
		this.library = library;
	}
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNum_articles() {
        return num_articles;
    }
    public void setNum_articles(String numArticles) {
        num_articles = numArticles;
    }
    public String getChar_count() {
        return char_count;
    }
    public void setChar_count(String charCount) {
        char_count = charCount;
    }
    public List<Article> getArticle() {
        return article;
    }
    public void setArticle(List<Article> article) {
        this.article = article;
    }
	/**
	 * Derived from num_articles on each call via Article.getMinValue, so setting a new range
	 * string changes this result at once.
	 */
	public int getMinArticleNum() {
		return Article.getMinValue(this.getNum_articles());
	}
	public int getMaxArticleNum() {
		return Article.getMaxValue(this.getNum_articles());
	}
	public int getMinCharCount() {
		return Article.getMinValue(this.getChar_count());
	}
	public int getMaxCharCount() {
		return Article.getMaxValue(this.getChar_count());
	}
	
	public String getBasic_article_num() {
		return basic_article_num;
	}
	public void setBasic_article_num(String basicArticleNum) {
		basic_article_num = basicArticleNum;
	}
	public String getSelect_article_by_pdm() {
		return select_article_by_pdm;
	}
	public void setSelect_article_by_pdm(String selectArticleByPdm) {
		select_article_by_pdm = selectArticleByPdm;
	}
	public String getMax_article_count() {
		return max_article_count;
	}
	public void setMax_article_count(String maxArticleCount) {
		max_article_count = maxArticleCount;
	}
	
	/**
	 * Stored as text with no parsing here, like every other option of this class.
	 */
	public String getImage_location_after_by_line() {
		return image_location_after_by_line;
	}
	public void setImage_location_after_by_line(String imageLocationAfterByLine) {
		image_location_after_by_line = imageLocationAfterByLine;
	}
	public String getImage_type() {
		return image_type;
	}
	public void setImage_type(String imageType) {
		image_type = imageType;
	}
	
    
	
}
