package com.almetix.pdf.executes.postil;

import com.BriviLin.text.Rectangle;

/**
 * 批注，由客户端的JSON解析而来
 */
public class KGPostil {

	/** 页码 */
	private int pageNo;
	/** 批注位置：左下角x */
	private float x;
	/** 批注位置：左下角y */
	private float y;
	/** 宽 */
	private float width;
	/** 高 */
	private float height;
	/** 创建时间 yyyy-MM-dd HH:mm:ss */
	private String createTime;
	/** 批注类型：0文本，2打字，12、99印章，17语音 */
	private int styleId;
	/** 类型名称 */
	private String styleName;
	/** 作者 */
	private String authorName;
	/** 批注内容 */
	private String annotContent;
	/** 唯一名称 */
	private String uniqueName;
	/** 电子印章预留串 */
	private String annotInfo;
	/** 印章图片（十六进制） */
	private String annotSignature;
	/** 印章图片蒙版（十六进制） */
	private String smaskData;
	/** 语音批注唯一名称 */
	private String unType;
	/** 语音数据（十六进制） */
	private String soundData;
	/** 文字颜色 */
	private String fontColor;
	/** 文字大小 */
	private String fontSize;
	/** 语音采样率 */
	private int annotRate;
	/** 语音采样位数 */
	private int annotBitspersample;
	/** 语音声道数 */
	private int annotChannels;

	/**
	 * @return 批注位置
	 */
	public Rectangle getRect() {
		return new Rectangle(x, y, x + width, y + height);
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getStyleId() {
		return styleId;
	}

	public void setStyleId(int styleId) {
		this.styleId = styleId;
	}

	public String getStyleName() {
		return styleName;
	}

	public void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getAnnotContent() {
		return annotContent;
	}

	public void setAnnotContent(String annotContent) {
		this.annotContent = annotContent;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	public String getAnnotInfo() {
		return annotInfo;
	}

	public void setAnnotInfo(String annotInfo) {
		this.annotInfo = annotInfo;
	}

	public String getAnnotSignature() {
		return annotSignature;
	}

	public void setAnnotSignature(String annotSignature) {
		this.annotSignature = annotSignature;
	}

	public String getSmaskData() {
		return smaskData;
	}

	public void setSmaskData(String smaskData) {
		this.smaskData = smaskData;
	}

	public String getUnType() {
		return unType;
	}

	public void setUnType(String unType) {
		this.unType = unType;
	}

	public String getSoundData() {
		return soundData;
	}

	public void setSoundData(String soundData) {
		this.soundData = soundData;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public int getAnnotRate() {
		return annotRate;
	}

	public void setAnnotRate(int annotRate) {
		this.annotRate = annotRate;
	}

	public int getAnnotBitspersample() {
		return annotBitspersample;
	}

	public void setAnnotBitspersample(int annotBitspersample) {
		this.annotBitspersample = annotBitspersample;
	}

	public int getAnnotChannels() {
		return annotChannels;
	}

	public void setAnnotChannels(int annotChannels) {
		this.annotChannels = annotChannels;
	}
}
