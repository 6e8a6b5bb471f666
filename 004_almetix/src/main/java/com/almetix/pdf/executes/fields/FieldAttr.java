/*
 * Carries one form field's name, value and optional font overrides. PdfFieldsFillText builds these
 * from a map, a list or XML items, keys them by name, and hands each one to
 * AcroFields.setFieldAttr when filling.
 */
package com.almetix.pdf.executes.fields;

import com.BriviLin.text.BaseColor;

/**
 * 单个表单属性数据
 *
 */
public class FieldAttr {

	private String fieldName;
	private String fieldValue;
	/**
	 * When not set, fontStyle and fontSize stay 0 and fontColor stays null.
	 */
	private int fontStyle;//字体样式
	private BaseColor fontColor;//字体颜色
	private float fontSize;//字体大小
	

	public FieldAttr() {

	}

	public FieldAttr(String fieldName, String fieldValue) {
		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
	}

	/**
	 * Delegates to the two-argument constructor, then applies the font overrides.
	 */
	public FieldAttr(String fieldName, String fieldValue, int fontStyle, BaseColor fontColor, float fontSize) {
		this(fieldName, fieldValue);
		this.fontStyle = fontStyle;
		this.fontColor = fontColor;
		this.fontSize = fontSize;
	}

	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}

	public void setFontColor(BaseColor fontColor) {
		this.fontColor = fontColor;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public String getFieldValue() {
		return fieldValue;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public BaseColor getFontColor() {
		return fontColor;
	}

	public float getFontSize() {
		return fontSize;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	
}
