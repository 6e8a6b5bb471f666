/*
 * Holds the data of one seal, as read from a /Signature/Item element by KGiWebPdfParser and
 * consumed one instance at a time by PdfElecSeal4SaveSignDataToLocal. Unset numeric fields stay 0
 * and unset text fields stay null.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

/**
 * iWebPDF的印章信息
 *
 */
public class KGSealInfo {
	/**
	 * 跨页签章印章结束标志
	 */
	private String straddleEnd;
	
	/**
	 * 跨页印章类型
	 */
	private String straddleType;	
	
	/**
	 * 印章来源
	 */
	private String SealSource;
	
	/**
	 * 印章所属页码
	 */
	private int page = 0;
	/**
	 * 印章宽
	 */
	private int width = 0;
	/**
	 * 印章高
	 */
	private int height = 0;
	/**
	 * 印章版本
	 */
	private int proVersion = 0;
	/**
	 * 盖章点-左
	 */
	private float left = 0.0f;
	/**
	 * 盖章点-顶
	 */
	private float top = 0.0f;
	/**
	 * 盖章点-右
	 */
	private float right = 0;
	/**
	 * 盖章点-底
	 */
	private float bottom = 0;
	
	/**
	 * BaseInfo信息
	 */
	private String baseInfo;
	/**
	 * 印章图片的BASE64字符串
	 */
	private String icon;
	
	/**
	 * 印章图片的BASE64字符串(新版的签章插件生成的图片)
	 */
	private String icon2018;
	
	
	/**
	 * 证书签名信息
	 */
	private String certSignMsg;
	
	/**
	 * 证书签名的原值
	 */
	private String certContext;
	/**
	 * 页码ID
	 */
	private String pageID;
	/**
	 * 批ID
	 */
	private String batchID;
	/**
	 * 时间戳签名时间信息
	 */
	private String tsTime;
	/**
	 * 时间戳签名证书信息
	 */
	private String tsCert;
	
	/**
	 * execute places the seal only on the page whose number equals this value. The default 0
	 * matches no page, since page numbers count from 1.
	 */
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getProVersion() {
		return proVersion;
	}
	public void setProVersion(int proVersion) {
		this.proVersion = proVersion;
	}
	/**
	 * left, bottom, right and top are combined as Rectangle(left, bottom, right, top), so bottom
	 * and top are the lower and upper edges in page units.
	 */
	public float getLeft() {
		return left;
	}
	public void setLeft(float left) {
		this.left = left;
	}
	public float getTop() {
		return top;
	}
	public void setTop(float top) {
		this.top = top;
	}
	public float getRight() {
		return right;
	}
	public void setRight(float right) {
		this.right = right;
	}
	public float getBottom() {
		return bottom;
	}
	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
	public String getBaseInfo() {
		return baseInfo;
	}
	public void setBaseInfo(String baseInfo) {
		this.baseInfo = baseInfo;
	}
	/**
	 * Decoded with the default KGBase64 table into Flate-compressed RGB pixels. When this is null,
	 * icon2018 is used instead.
	 */
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	/**
	 * Decoded with the same custom alphabet the parser uses for the whole record, and placed as
	 * PNG data.
	 */
	public String getIcon2018() {
		return icon2018;
	}
	public void setIcon2018(String icon2018) {
		this.icon2018 = icon2018;
	}
	/**
	 * Both certificate fields are Base64 text of UTF-16LE strings. They are used only when both
	 * are present and reCalcHash is off.
	 */
	public String getCertSignMsg() {
		return certSignMsg;
	}
	public void setCertSignMsg(String certSignMsg) {
		this.certSignMsg = certSignMsg;
	}
	
	public String getCertContext() {
		return certContext;
	}
	public void setCertContext(String certContext) {
		this.certContext = certContext;
	}
		
	/**
	 * Holds page IDs separated by '^'. Only the value from the first seal is used, with the k-th
	 * ID going to page k+1.
	 */
	public String getPageID() {
		return pageID;
	}
	public void setPageID(String pageID) {
		this.pageID = pageID;
	}
	/**
	 * Items with a repeated BatchID take their image, size and certificate fields from the first
	 * item of that batch.
	 */
	public String getBatchID() {
		return batchID;
	}
	public void setBatchID(String batchID) {
		this.batchID = batchID;
	}
	public String getTsTime() {
		return tsTime;
	}
	public void setTsTime(String tsTime) {
		this.tsTime = tsTime;
	}
	public String getTsCert() {
		return tsCert;
	}
	public void setTsCert(String tsCert) {
		this.tsCert = tsCert;
	}
	public String getStraddleEnd() {
		return straddleEnd;
	}
	public void setStraddleEnd(String straddleEnd) {
		this.straddleEnd = straddleEnd;
	}
	public String getSealSource() {
		return SealSource;
	}
	public void setSealSource(String sealSource) {
		SealSource = sealSource;
	}
	/**
	 * Any non-empty value turns on seam-seal handling for this seal.
	 */
	public String getStraddleType() {
		return straddleType;
	}
	public void setStraddleType(String straddleType) {
		this.straddleType = straddleType;
	}

}
