/*
 * Holds the inputs of one sealing operation as plain mutable properties: certificate password and
 * serial, a file name, two serial strings and the attributes of a seal image. No method validates
 * or converts a value; each getter returns the field as stored and each setter replaces it. Every
 * String field starts as an empty string except keyPwd, which starts null, and ImgValue also
 * starts null.
 */
package com.almetix.kgcore;

public class SealInformation {
	
	
	
	/**
	 * PKC12证书的密码
	 */
	private String keyPwd;
	/**
	 * PKC12证书的序列号
	 */
	private String keySerial = "";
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
	
	private String fileName="";
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	private String signSN="";
	public String getImgUnitName() {
		return ImgUnitName;
	}

	public void setImgUnitName(String imgUnitName) {
		// The field name is capitalised and differs from the parameter name, so the assignment
		// needs no "this." prefix.
		ImgUnitName = imgUnitName;
	}

	private String ImgPosition="";
	/**
	 * Kept as the text it was set with; nothing in this class encodes or decodes it.
	 */
	private String ImgTableBase64="";
	private String ImgUserName="";
	private String ImgSignName="";
	private String ImgSignPass="";
	private String ImgFileExt="";
	/**
	 * Width and height are stored as strings; any parsing into numbers must happen in the caller.
	 */
	private String ImgWidth="";
	private String ImgHeight="";
	/**
	 * Stays null until setImgValue is called, so readers must handle a null array.
	 */
	private byte[] ImgValue=null;
	private String ImgUnitName="";
	
	public String getImgPosition() {
		return ImgPosition;
	}

	public void setImgPosition(String imgPosition) {
		ImgPosition = imgPosition;
	}

	public String getImgTableBase64() {
		return ImgTableBase64;
	}

	public void setImgTableBase64(String imgTableBase64) {
		ImgTableBase64 = imgTableBase64;
	}

	public String getImgUserName() {
		return ImgUserName;
	}

	public void setImgUserName(String imgUserName) {
		ImgUserName = imgUserName;
	}

	public String getImgSignName() {
		return ImgSignName;
	}

	public void setImgSignName(String imgSignName) {
		ImgSignName = imgSignName;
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
		ImgFileExt = imgFileExt;
	}

	public String getImgWidth() {
		return ImgWidth;
	}

	public void setImgWidth(String imgWidth) {
		ImgWidth = imgWidth;
	}

	public String getImgHeight() {
		return ImgHeight;
	}

	public void setImgHeight(String imgHeight) {
		ImgHeight = imgHeight;
	}

	/**
	 * Returns the stored array reference itself, so changes made by the caller to the array are
	 * visible through this object.
	 */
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

	private String keySN="";

}
