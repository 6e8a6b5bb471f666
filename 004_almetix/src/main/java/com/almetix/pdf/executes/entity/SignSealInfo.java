/*
 * Mutable holder for the pieces of a seal signature record: raw byte arrays for signatures, seal,
 * time-stamp, certificate and picture data, strings for header, type, name and date values, and an
 * ASN.1 sequence of certificates. Nothing is validated or derived; every getter returns exactly
 * what its setter stored, and arrays are kept by reference rather than copied, so a caller
 * mutating an array changes what later readers see.
 */
package com.almetix.pdf.executes.entity;

import org.kg.bouncycastle.asn1.DLSequence;

public class SignSealInfo {

	/**
	 * Stored exactly as given; no encoding or length is checked.
	 */
	private byte[] sesSignature;
	private byte[] sealData;
	private byte[] timeData;
	/**
	 * Kept independently of timeData; setting one does not update the other.
	 */
	private String timeStamp;
	private byte[] tosignData;
	/**
	 * signData and tosignData are separate slots; nothing here checks that one matches the other.
	 */
	private byte[] signData;
	private byte[] cert;
	private String version;
	/**
	 * Dates and validity bounds are plain strings with no format enforced and no parsing.
	 */
	private String signDate;
	private byte[] zcert;
	private String esId;
	private String headerbs;
	private String headerVer;
	private String headerfacVer;
	private String sealType;
	private String sealName;
	private String certType;
	/**
	 * ASN.1 sequence from the bundled BouncyCastle package, held as-is without decoding.
	 */
	private DLSequence certList;
	private String createDate;
	private String validStart;
	/**
	 * No ordering is checked, so a validEnd earlier than validStart is accepted.
	 */
	private String validEnd;
	/**
	 * Stored by reference; a later change to the caller's array shows through getHash.
	 */
	private byte[] hash;
	private byte[] eseal;
	private byte[] picData;


	public byte[] getTimeData() {
		return timeData;
	}

	public void setTimeData(byte[] timeData) {
		this.timeData = timeData;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public byte[] getTosignData() {
		return tosignData;
	}

	public void setTosignData(byte[] tosignData) {
		this.tosignData = tosignData;
	}

	public byte[] getSignData() {
		return signData;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSignDate() {
		return signDate;
	}

	public void setSignDate(String signDate) {
		this.signDate = signDate;
	}

	public byte[] getZcert() {
		return zcert;
	}

	public void setZcert(byte[] zcert) {
		this.zcert = zcert;
	}

	public String getEsId() {
		return esId;
	}

	public void setEsId(String esId) {
		this.esId = esId;
	}

	public String getHeaderbs() {
		return headerbs;
	}

	public void setHeaderbs(String headerbs) {
		this.headerbs = headerbs;
	}

	public String getHeaderVer() {
		return headerVer;
	}

	public void setHeaderVer(String headerVer) {
		this.headerVer = headerVer;
	}

	public String getHeaderfacVer() {
		return headerfacVer;
	}

	public void setHeaderfacVer(String headerfacVer) {
		this.headerfacVer = headerfacVer;
	}

	public String getSealType() {
		return sealType;
	}

	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public DLSequence getCertList() {
		return certList;
	}

	public void setCertList(DLSequence certList) {
		this.certList = certList;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getValidStart() {
		return validStart;
	}

	public void setValidStart(String validStart) {
		this.validStart = validStart;
	}

	public String getValidEnd() {
		return validEnd;
	}

	public void setValidEnd(String validEnd) {
		this.validEnd = validEnd;
	}

	public byte[] getHash() {
		return hash;
	}

	/**
	 * Keeps the caller's array itself, so that array must not be reused for other data afterwards.
	 */
	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public byte[] getEseal() {
		return eseal;
	}

	public void setEseal(byte[] eseal) {
		this.eseal = eseal;
	}

	public byte[] getSesSignature() {
		return sesSignature;
	}

	public void setSesSignature(byte[] sesSignature) {
		this.sesSignature = sesSignature;
	}

	public byte[] getSealData() {
		return sealData;
	}

	public void setSealData(byte[] sealData) {
		this.sealData = sealData;
	}

    public byte[] getPicData() {
		return picData;
	}
	public void setPicData(byte[] picData) {
		this.picData = picData;
	}
}
