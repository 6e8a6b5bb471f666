/*
 * A mutable holder for one text item: its content, font name, size, style and RGB color, where it
 * is placed, and whether it breaks lines. Placement is either a TextInfoPosType, SOUTH_RIGHT by
 * default, or raw x/y and percentage values. Each setPosBy method sets the type and the break flag
 * together. Until something is set, the font is 宋体 at size 12, plain and black, with breaking on
 * and no text.
 */
package com.almetix.img;

import java.awt.Color;
import java.awt.Font;

/** 
*  文字信息
*/ 
public class KGTextInfo {
	public KGTextInfo() {
		super();
	}
	/**
	 * Only stored and returned; nothing here ties it to posType.
	 */
	private boolean center;
	
	/**
	 * Only stores the coordinates; posType is left unchanged.
	 */
	public void setXY(float x,float y){
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Stores the percentages only; posType stays as it was.
	 */
	public void setXYPercent(float x,float y){
		this.xPercent = x;
		this.yPercent = y;
	}
	
	public boolean isCenter() {
		return center;
	}

	public void setCenter(boolean center) {
		this.center = center;
	}

	public KGTextInfo(String signText) {
		super();
		this.signText = signText;
	}
	public KGTextInfo(String signText, Font font) {
		super();
		this.signText = signText;
		// A null font keeps the default name, size and style; the color is never taken from a
		// Font.
		if(font!=null){
			// Font.getFontName gives the face name, for example a bold variant's full name, not
			// the family name.
			fontName = font.getFontName();
			fontSize = font.getSize();
			fontStyle = font.getStyle();
		}
	}
	/*
	 * 设置文字内容
	 */
	public void setSignText(String signText) {
		this.signText = signText;
	}
	/*
	 * 设置文字位置及是否换行
	 */
	public void setPosByTop_Left(boolean breakWord){
		this.posType = TextInfoPosType.NORTH_LEFT;
		this.breakWord = breakWord;
	}
	/*
	 * 设置文字位置及是否换行
	 */
	public void setPosByMiddle_Center(boolean breakWord){
		this.posType = TextInfoPosType.CENTER_MIDDLE;
		this.breakWord = breakWord;
	}
	/*
	 * 设置文字位置及是否换行
	 */
	public void setPosByButtom_Center(boolean breakWord){
		this.posType = TextInfoPosType.SOUTH_CENTER;
		this.breakWord = breakWord;
	}
	/*
	 * 设置文字位置及是否换行
	 */
	public void setPosByButtom_Left(boolean breakWord){
		this.posType = TextInfoPosType.SOUTH_LEFT;
		this.breakWord = breakWord;
	}
	/*
	 * 设置文字位置及是否换行
	 */
	public void setPosByButtom_Right(boolean breakWord){
		this.posType = TextInfoPosType.SOUTH_RIGHT;
		this.breakWord = breakWord;
	}

	
	/*
	 * 设置字体信息
	 */
	public void setFontStyle(int fontStyle) {
		this.fontStyle = fontStyle;
	}



	/*
	 * 设置字体信息
	 */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	/*
	 * 设置字体信息
	 */
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}
	/*
	 * 设置字体信息
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/*
	 * 设置字体位置信息
	 */
	public void setPosType(TextInfoPosType floatType) {
		// A null argument is ignored, so this setter never makes posType null.
		if(floatType!=null){
			this.posType = floatType;
		}
	}
	/*
	 * 设置字体是否换行信息
	 */
	public void setBreakWord(boolean breakWord) {
		this.breakWord = breakWord;
	}
	public int getFontStyle() {
		return fontStyle;
	}
	public String getSignText() {
		return signText;
	}
	public String getFontName() {
		return fontName;
	}
	public int getFontColor() {
		return fontColor;
	}
	public int getFontSize() {
		return fontSize;
	}
	public TextInfoPosType getPosType() {
		return posType;
	}
	public boolean isBreakWord() {
		return breakWord;
	}
	private String signText = null;
	private String fontName = "宋体";
	/**
	 * Stored as a packed ARGB int: Color.BLACK gives 0xFF000000, which is -16777216.
	 */
	private int fontColor = Color.BLACK.getRGB();
	private int fontSize = 12;
	private int fontStyle = Font.PLAIN;
	/**
	 * Used when no setPosBy or setPosType call is made.
	 */
	private TextInfoPosType posType = TextInfoPosType.SOUTH_RIGHT;
	private boolean breakWord = true;
	/**
	 * The coordinates and percentages are 0 until set.
	 */
	private float x;
	private float y;
	private float xPercent;
	private float yPercent;
	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getXPercent() {
		return xPercent;
	}

	public void setXPercent(float percent) {
		xPercent = percent;
	}

	public float getYPercent() {
		return yPercent;
	}

	public void setYPercent(float percent) {
		yPercent = percent;
	}
	@Override
	public String toString() {
		// Prints every field except center.
		return "KgTextInfo [signText=" + signText + ", fontName=" + fontName
				+ ", fontColor=" + fontColor + ", fontSize=" + fontSize
				+ ", fontStyle=" + fontStyle + ", posType=" + posType
				+ ", breakWord=" + breakWord + ", x=" + x + ", y=" + y
				+ ", xPercent=" + xPercent + ", yPercent=" + yPercent + "]";
	}
	
	
}
