/*
 * Settings for choosing main articles in a page template: count and character-count ranges kept as
 * strings, the candidate article list, a library name and several string flags. The min/max
 * getters compute their bounds on each call from num_articles and char_count through Article's
 * static helpers, so they follow those strings immediately. The snake-case accessors make
 * num_articles, char_count, basic_article_num and order_by the bean property names.
 */
package com.hp.hpl.ccs.jobserver.layout.job.ruleengine.util;

import java.util.List;

public class MainArticles {
    private String num_articles;   //里面可能包含中横线
    private String char_count;
    private List<Article> article;
    private int minArticleNum=0,maxArticleNum=Integer.MAX_VALUE;
    private int minCharCount=0,maxCharCount=Integer.MAX_VALUE;
    private String library;
    private String basic_article_num;
    private String useCloseCharCount;
    /**
     * 如果设置这个值，那对于一个page模板，它最大的正文文章如果没有图必须取下一个模板了
     */
    private String imageRequiredForLargestArticle; 
    /**
     * 与上面相反
     */
    private String imageRequiredForSmallestArticle;
    
    public String getLibrary() {
		return library;
	}
	public void setLibrary(String library) {
		this.library = library;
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
	 * Lower bound of the article-count range, derived from num_articles by Article.getMinValue on
	 * every call rather than read from minArticleNum.
	 */
	public int getMinArticleNum() {
		return Article.getMinValue(this.getNum_articles());
	}
	public int getMaxArticleNum() {
		return Article.getMaxValue(this.getNum_articles());
	}
	/**
	 * Character-count bounds come from char_count the same way, and the same helper pair parses
	 * both ranges, so both strings share one format.
	 */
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
	private String order_by;
	public String getOrder_by() {
		return order_by;
	}
	public void setOrder_by(String orderBy) {
		order_by = orderBy;
	}
	public String getUseCloseCharCount() {
		return useCloseCharCount;
	}
	public void setUseCloseCharCount(String useCloseCharCount) {
		this.useCloseCharCount = useCloseCharCount;
	}
	/**
	 * All the image flags are stored as raw strings with no parsing here; how a value counts as
	 * set or unset is left to whoever reads the getter.
	 */
	public String getImageRequiredForLargestArticle() {
		return imageRequiredForLargestArticle;
	}
	public void setImageRequiredForLargestArticle(
			String imageRequiredForLargestArticle) {
		this.imageRequiredForLargestArticle = imageRequiredForLargestArticle;
	}
	public String getImageRequiredForSmallestArticle() {
		return imageRequiredForSmallestArticle;
	}
	public void setImageRequiredForSmallestArticle(
			String imageRequiredForSmallestArticle) {
		this.imageRequiredForSmallestArticle = imageRequiredForSmallestArticle;
	}
	private String requiredImageWithinTheFirst;

	public String getRequiredImageWithinTheFirst() {
		return requiredImageWithinTheFirst;
	}
	public void setRequiredImageWithinTheFirst(String requiredImageWithinTheFirst) {
		this.requiredImageWithinTheFirst = requiredImageWithinTheFirst;
	}
	
	
}
