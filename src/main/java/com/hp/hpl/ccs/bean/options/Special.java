/*
 * Describes one template element as a flat bag of string properties, filled through the setters
 * from rule XML or from entries of GenerateOptions' extraMap. Numbers such as width, height and
 * scale stay text, so any caller that needs them as numbers must parse them and handle null or
 * non-numeric values. Several properties come in pairs with a default-prefixed twin, src with
 * defaultSrc, fcolor with defaultFcolor and content with defaultContent, and each of the two is
 * kept separately. No equals or hashCode is defined, so two instances with the same id are still
 * different objects to a collection.
 */
package com.hp.hpl.ccs.bean.options;

/**
 * A special element of a template (figure, date text, section title ...), read from the system rule XML
 * or from the generate options; every property is a string.
 */
public class Special {

	private String id;
	private String type;
	private String name;
	private String label;
	/**
	 * Text such as "200"; no unit is attached or checked here.
	 */
	private String width;
	private String height;
	private String src;
	private String defaultSrc;
	private String fcolor;
	private String defaultFcolor;
	private String content;
	private String defaultContent;
	private String from;
	private String scale;
	private String figSourceUrl;
	private String sourceType;
	/**
	 * Kept apart from fcolor and defaultFcolor; setting one never changes the others.
	 */
	private String color;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getDefaultSrc() {
		return defaultSrc;
	}

	public void setDefaultSrc(String defaultSrc) {
		this.defaultSrc = defaultSrc;
	}

	public String getFcolor() {
		return fcolor;
	}

	public void setFcolor(String fcolor) {
		this.fcolor = fcolor;
	}

	public String getDefaultFcolor() {
		return defaultFcolor;
	}

	public void setDefaultFcolor(String defaultFcolor) {
		this.defaultFcolor = defaultFcolor;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDefaultContent() {
		return defaultContent;
	}

	public void setDefaultContent(String defaultContent) {
		this.defaultContent = defaultContent;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getFigSourceUrl() {
		return figSourceUrl;
	}

	public void setFigSourceUrl(String figSourceUrl) {
		this.figSourceUrl = figSourceUrl;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

}
