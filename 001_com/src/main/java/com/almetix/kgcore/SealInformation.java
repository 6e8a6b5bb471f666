/*
 * Mutable holder for one seal's text fields and image bytes, filled through setters and read
 * through getters with no checks or copying. Most fields start as empty strings, while ImgValue,
 * ImgType, keyPwd and phone start null until set.
 */
package com.almetix.kgcore;

public class SealInformation {
	/**
	 * ParserKeySealData stores this field undecoded, unlike the decoded text fields after it.
	 */
	private String ImgPosition = ""; // 图片签章位置
	private String ImgTableBase64 = ""; // 用于图片签章时密码和图片解密的Base64转码表
	private String ImgUserName = ""; // 图片使用者
	private String ImgSignName = ""; // 图片印章名称
	/**
	 * When filled by ParserKeySealData this is an MD5 digest string, not the password itself;
	 * getSealByIndex compares digests.
	 */
	private String ImgSignPass = ""; // 图片签章密码
	private String ImgFileExt = ""; // 图片类型后缀名
	/**
	 * Width and height are kept as decoded text, so callers must parse them to get numbers.
	 */
	private String ImgWidth = ""; // 图片印章页面宽度
	private String ImgHeight = ""; // 图片印章页面高度
	/**
	 * The getter and setter pass this array by reference, so changes to it show up wherever it is
	 * shared.
	 */
	private byte[] ImgValue = null; // 签章图片字节数组
	private String ImgType; // 图片类型
	private String ImgUnitName = ""; // 图片签章单位的名字
	/**
	 * ParserKeySealData sets this to its DEFAULT_KEYSN constant for every seal.
	 */
	private String keySN = ""; // Key的序列号
	/**
	 * ParserKeySealData fills this with the same Base64 table string it stores in ImgTableBase64.
	 */
	private String signSN = ""; // 印章序列号
	private String fileName=""; // 印章文件路径
	private String keyPwd;//印章密码
	private String keySerial="";
	private String sealData="";//印章数据(base64)
	private String phone;
	public String getKeySerial() {
		return keySerial;
	}
	public void setKeySerial(String keySerial) {
		this.keySerial = keySerial;
	}
	public String getKeyPwd() {
		return keyPwd;
	}
	public void setKeyPwd(String keyPwd) {
		this.keyPwd = keyPwd;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getSignSN() {
		return signSN;
	}
	public void setSignSN(String str) {
		this.signSN = str;
	}
	public String getImgUnitName() {
		return ImgUnitName;
	}
	public void setImgUnitName(String imgUnitName) {
		this.ImgUnitName = imgUnitName;
	}
	public String getImgPosition() {
		return ImgPosition;
	}
	public void setImgPosition(String imgPosition) {
		this.ImgPosition = imgPosition;
	}
	public String getImgTableBase64() {
		return ImgTableBase64;
	}
	public void setImgTableBase64(String imgTableBase64) {
		this.ImgTableBase64 = imgTableBase64;
	}
	public String getImgUserName() {
		return ImgUserName;
	}
	public void setImgUserName(String imgUserName) {
		this.ImgUserName = imgUserName;
	}
	public String getImgSignName() {
		return ImgSignName;
	}
	public void setImgSignName(String imgSignName) {
		this.ImgSignName = imgSignName;
	}
	public String getImgSignPass() {
		return ImgSignPass;
	}
	public void setImgSignPass(String imgSignPass) {
		ImgSignPass = imgSignPass;
	}
	public String getImgFileExt() {
		return ImgFileExt;
	}
	public void setImgFileExt(String imgFileExt) {
		this.ImgFileExt = imgFileExt;
	}
	public String getImgWidth() {
		return ImgWidth;
	}
	public void setImgWidth(String imgWidth) {
		this.ImgWidth = imgWidth;
	}
	public String getImgHeight() {
		return ImgHeight;
	}
	public void setImgHeight(String imgHeight) {
		this.ImgHeight = imgHeight;
	}
	public byte[] getImgValue() {
		return ImgValue;
	}
	public void setImgValue(byte[] imgValue) {
		ImgValue = imgValue;
	}
	public String getKeySN() {
		return keySN;
	}
	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}
	public String getImgType() {
		return ImgType;
	}
	public void setImgType(String imgType) {
		ImgType = imgType;
	}
    public String getSealData() {
        return sealData;
    }
    public void setSealData(String sealData) {
        this.sealData = sealData;
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
}
