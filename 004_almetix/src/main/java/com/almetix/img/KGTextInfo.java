/*
 * Mutable settings that describe how a stamp's text is drawn: content, font, colour, size, style,
 * placement, coordinates, centering, alpha and rotation. It only stores values; the setPosBy*
 * methods set the position type and the break-word flag together. Defaults are size 12, black,
 * plain style, SOUTH_RIGHT placement with breaking on, alpha 255 and rotation 0.
 */
package com.almetix.img;

import java.awt.Color;
import java.awt.Font;

/**
 * 印章信息
 */
public class KGTextInfo{
	
	/**印章内容*/
	private String signText = null;
	/**
	 * 字体名称, "黑体","宋体","楷体","幼圆"
	 * 缺省为"宋体"
	 */
	private String fontName = "宋体";
	/**
	 * 字体颜色，缺省黑色 
	 */
	private int fontColor = Color.BLACK.getRGB();
	/**
	 * 字体尺寸，缺省12
	 */
	private int fontSize = 12;
	
	/**
	 * 字体样式
	 */
	private int fontStyle = 0;
	
	/** 印章位置类型*/
	private TextInfoPosType posType = TextInfoPosType.SOUTH_RIGHT;
	/**是否断行*/
	private boolean breakWord = true;
	/**坐标x*/
	private float x;
	/**坐标y*/
	private float y;
	
	/**百分比x*/
	private float xPercent;
	/**百分比y*/
	private float yPercent;

    /**图片是否居中*/
    private boolean center;

	/**图片透明度*/
    private int alpha = 255;

	/**图片旋转角度*/
    private int rotation = 0;

    /**
     * Defaults to false; it is only stored and returned here.
     */
    private boolean keepFontSize = false;


	/**
	 * Leaves signText null until setSignText is called, and every other field keeps its default.
	 */
	public KGTextInfo() {
	}

	/**
	 * Stores the coordinates only; posType stays as it was, such as SOUTH_RIGHT, so selecting XY
	 * takes a separate setPosType(TextInfoPosType.XY).
	 */
	public void setXY(float x, float y){
		this.x = x;
		this.y = y;
	}

	/**
	 * As with setXY, the XYPERCENT mode is chosen only through setPosType.
	 */
	public void setXYPercent(float xPercent, float yPercent){
		this.xPercent = xPercent;
		this.yPercent = yPercent;
	}

    public boolean isCenter() {
        return center;
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

	public KGTextInfo(String text) {
		this.signText = text;
	}
	
	/**
	 * A null font keeps the defaults. getFontName gives the face name, which can differ from the
	 * name the Font was built with.
	 */
	public KGTextInfo(String text, Font font) {
		this.signText = text;
		if (font != null) {
			this.fontName = font.getFontName();
			this.fontSize = font.getSize();
			this.fontStyle = font.getStyle();
		}
	}
	
	public void setSignText(String signText) {
		this.signText = signText;
	}

	/**
	 * Each setPosBy* method sets the placement and breakWord together, overwriting any earlier
	 * breakWord.
	 */
	public void setPosByTop_Left(boolean breakWord) {
		this.posType = TextInfoPosType.NORTH_LEFT;
		this.breakWord = breakWord;
	}

	public void setPosByMiddle_Center(boolean breakWord) {
		this.posType = TextInfoPosType.CENTER_MIDDLE;
		this.breakWord = breakWord;
	}
	
	public void setPosByButtom_Center(boolean breakWord) {
		this.posType = TextInfoPosType.SOUTH_CENTER;
		this.breakWord = breakWord;
	}
	
	public void setPosByButtom_Left(boolean breakWord) {
		this.posType = TextInfoPosType.SOUTH_LEFT;
		this.breakWord = breakWord;
	}

	public void setPosByButtom_Right(boolean breakWord) {
		this.posType = TextInfoPosType.SOUTH_RIGHT;
		this.breakWord = breakWord;
	}
	
	/**
	 * Takes java.awt.Font style bits; the default 0 equals Font.PLAIN.
	 */
	public void setFontStyle(int style) {
		this.fontStyle = style;
	}
	
	/**
	 * 设置字体
	 * @param name "黑体","宋体","楷体","幼圆"，缺省为"宋体"
	 */
	public void setFontName(String name) {
		this.fontName = name;
	}
	
	/**
	 * A packed ARGB int as returned by Color.getRGB(); the default black is 0xFF000000, which is
	 * -16777216.
	 */
	public void setFontColor(int color) {
		this.fontColor = color;
	}
	
	/**
	 * 设置字体尺寸，缺省为12
	 * @param size
	 */
	public void setFontSize(int size) {
		// No range check is made, so zero or negative sizes are stored as given.
		this.fontSize = size;
	}
	
	/**
	 * 设置印章定位位置类型
	 * 为NULL时忽略
	 * @param posType
	 */
	public void setPosType(TextInfoPosType posType) {
		if (posType != null)
			this.posType = posType;
	}

	/**
	 * 设置印章是否打散
	 * @param breakWord
	 */
	public void setBreakWord(boolean breakWord) {
		this.breakWord = breakWord;
	}

	/**
	 * @return the fontStyle
	 */
	public int getFontStyle() {
		return fontStyle;
	}

	/** 印章信息 */
	public String getSignText(){
		return signText;
	}
	
	/** 字体 */
	public String getFontName(){
		return fontName;
	}
	
	/** 字体颜色 */
	public int getFontColor(){
		return fontColor;
	}
	
	/** 字体大小*/
	public int getFontSize(){
		return fontSize;
	}
	
	/** 印章位置类型*/
	public TextInfoPosType getPosType(){
		return posType;
	}
	
	/** 印章打散换行*/
	public boolean isBreakWord(){
		return breakWord;
	}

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

	public void setXPercent(float xPercent) {
		this.xPercent = xPercent;
	}

	public float getYPercent() {
		return yPercent;
	}

	public void setYPercent(float yPercent) {
		this.yPercent = yPercent;
	}

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public boolean isKeepFontSize() {
        return keepFontSize;
    }

    public void setKeepFontSize(boolean keepFontSize) {
        this.keepFontSize = keepFontSize;
    }

	@Override
	public String toString() {
		// Covers the text, font, placement and coordinates; center, alpha, rotation and
		// keepFontSize are left out.
		return "KgTextInfo [signText=" + signText + ", fontName=" + fontName
				+ ", fontColor=" + fontColor + ", fontSize=" + fontSize
				+ ", fontStyle=" + fontStyle + ", posType=" + posType
				+ ", breakWord=" + breakWord + ", x=" + x + ", y=" + y
				+ ", xPercent=" + xPercent + ", yPercent=" + yPercent + "]";
	}
}
