/*
 * Holds the values of one client log record. saveLog in KGHttpUtils copies its key, seal, sort,
 * type, IP, memo, document and two extra-parameter fields into a SAVELOG request. Instances are
 * plain mutable beans with no validation, and unset fields stay null.
 */
package com.almetix.kgcore;

public class LogEntity {
	
	/**
	 * Not sent by saveLog; it stays on the object only.
	 */
	private String version = "1.0";
	
	/**
	 * Defaults to the operation name that saveLog puts in OPTION, but saveLog sets OPTION itself
	 * rather than reading this field.
	 */
	private String option = "SAVELOG";
	
	private String keySN;
	
	private String signSN;
	
	private String logSort;
	
	private String logType;
	
	private String logIP;
	
	private String logMemo;
	
	private String documentID;
	
	private String documentName;
	
	private String extparam1;
	
	private String extparam2;
	
	/**
	 * Not read by saveLog, so it never reaches the server through that call.
	 */
	private String xmlParam;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getKeySN() {
		return keySN;
	}

	public void setKeySN(String keySN) {
		this.keySN = keySN;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}

	public String getLogSort() {
		return logSort;
	}

	public void setLogSort(String logSort) {
		this.logSort = logSort;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	public String getLogIP() {
		return logIP;
	}

	public void setLogIP(String logIP) {
		this.logIP = logIP;
	}

	public String getLogMemo() {
		return logMemo;
	}

	public void setLogMemo(String logMemo) {
		this.logMemo = logMemo;
	}

	public String getXmlParam() {
		return xmlParam;
	}

	public void setXmlParam(String xmlParam) {
		this.xmlParam = xmlParam;
	}

	public String getDocumentID() {
		return documentID;
	}

	public void setDocumentID(String documentID) {
		this.documentID = documentID;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getExtparam1() {
		return extparam1;
	}

	public void setExtparam1(String extparam1) {
		this.extparam1 = extparam1;
	}

	public String getExtparam2() {
		return extparam2;
	}

	public void setExtparam2(String extparam2) {
		this.extparam2 = extparam2;
	}
	
}
