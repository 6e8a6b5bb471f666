package com.almetix.pdf.web;

import com.BriviLin.text.Rectangle;
import com.alibaba.fastjson.JSONObject;

/**
 * 电子印章信息，以JSON返回给页面
 */
public class SignInfo {

	private int index;
	private String signid;
	private String id;
	private String signName;
	private String appName;
	private String compName;
	private String userName;
	private String keySn;
	private String signSn;
	private String hash;
	private String hashType;
	private String signTime;
	private boolean tamper;
	private Rectangle rect;
	private String newHash;
	private String signData;
	private JSONObject cert;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getSignid() {
		return signid;
	}

	public void setSignid(String signid) {
		this.signid = signid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSignName() {
		return signName;
	}

	public void setSignName(String signName) {
		this.signName = signName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCompName() {
		return compName;
	}

	public void setCompName(String compName) {
		this.compName = compName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getKeySn() {
		return keySn;
	}

	public void setKeySn(String keySn) {
		this.keySn = keySn;
	}

	public String getSignSn() {
		return signSn;
	}

	public void setSignSn(String signSn) {
		this.signSn = signSn;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getHashType() {
		return hashType;
	}

	public void setHashType(String hashType) {
		this.hashType = hashType;
	}

	public String getSignTime() {
		return signTime;
	}

	public void setSignTime(String signTime) {
		this.signTime = signTime;
	}

	public boolean isTamper() {
		return tamper;
	}

	public void setTamper(boolean tamper) {
		this.tamper = tamper;
	}

	public Rectangle getRect() {
		return rect;
	}

	public void setRect(Rectangle rect) {
		this.rect = rect;
	}

	public String getNewHash() {
		return newHash;
	}

	public void setNewHash(String newHash) {
		this.newHash = newHash;
	}

	public String getSignData() {
		return signData;
	}

	public void setSignData(String signData) {
		this.signData = signData;
	}

	public JSONObject getCert() {
		return cert;
	}

	public void setCert(JSONObject cert) {
		this.cert = cert;
	}
}
