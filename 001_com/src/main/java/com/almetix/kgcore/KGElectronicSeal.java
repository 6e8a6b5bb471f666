/*
 * Locates one electronic seal, either in a local key file or through a server. The constructor
 * chosen sets the source. The key-file constructor uses a path, index and password. Two server
 * constructors use a URL and select by sign name or by index. The last uses userInfo and
 * netFileSignatures with no URL. getSeal() branches on that source. For server lookups, set the
 * query mode, authorization code, language and seal type through the setters before calling
 * getSeal(). A server seal chosen by index or name has its password checked against the seal's
 * stored MD5 value when the type is CA0 or forceValidatePwd() was called.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.MD5;
import com.almetix.exception.KGErrorPwdException;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGSealSourceEnum;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.kgcore.enmu.LanguageEnum;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class KGElectronicSeal {
	private KGSealSourceEnum sealSourceEnum;
	private String keyPath;
	private int sealIndex;
	private String sealPwd;

	private String url;
	private KGServerTypeEnum type;
	private String keySN;
	private String authOrizeCode;
	private String password;
	
	private boolean forceValidatePwd = false; 	// 是否强制验证印章口令；
												// 默认情况下，仅CA0验证口令。
	
	private String signName;
	/**
	 * -1 means select by signName; the index constructor sets 0 or more.
	 */
	private int index = -1;
	
	private KGQueryByEnum queryBy = KGQueryByEnum.KEYSN;// 查询印章的方式：默认通过keySN
	private LanguageEnum language = LanguageEnum.ZH_CN;	// 前端页面中语言：中文/English
	private KGSealTypeEnum sealType = KGSealTypeEnum.GENERAL; //查询印章的类型：通用印章（默认）
	// 在线文档信息
	private String userInfo;
	private String netFileSignatures;
	
	public KGElectronicSeal(String keyPath, int sealNumb, String sealPwd) {
		this.keyPath = keyPath;
		this.sealIndex = sealNumb;
		this.sealPwd = sealPwd;
		sealSourceEnum = KGSealSourceEnum.KEY;
	}
	
	public KGElectronicSeal(String url, KGServerTypeEnum type, String keySN, String password, String signName) {
		this.url = url;
		this.type = type;
		this.keySN = keySN;
		this.password = password;
		this.signName = signName;
		index = -1;
		sealSourceEnum = KGSealSourceEnum.SERVER;
	}
	
	/**
	 * Selects the server seal by position; a negative index is rejected at once.
	 */
	public KGElectronicSeal(String url, KGServerTypeEnum type, String keySN, String password, int index) {
		if (index < 0) {
			throw new RuntimeException("印章序号不能小于0：index="+index);
		}
		
		this.url = url;
		this.type = type;
		this.keySN = keySN;
		this.password = password;
		this.index = index;
		sealSourceEnum = KGSealSourceEnum.SERVER;
		}
	 /**
	  * Leaves url null, so getSealfromServer parses these two strings instead of querying a
	  * server.
	  */
	 public KGElectronicSeal(String userInfo,String netFileSignatures,KGServerTypeEnum type){
	    	this.userInfo=userInfo;
	    	this.netFileSignatures=netFileSignatures;
	    	this.type=type;
	    	sealSourceEnum=KGSealSourceEnum.SERVER;
	    }

	public SealInformation getSeal() throws IOException {
		SealInformation sealInformation = null;
		if (sealSourceEnum == KGSealSourceEnum.KEY) {
			sealInformation = getSealfromKey(); 
		} else {
			sealInformation = getSealfromServer();
		}
		return sealInformation;
	}
	
	private SealInformation getSealfromKey() throws IOException {
		ParserKeySealData parserSealData = new ParserKeySealData();
		// The key file is parsed again on each getSeal() call.
		parserSealData.parserKeyFileData(keyPath);
		return parserSealData.getSealByIndex(sealIndex,sealPwd);
	}
	
	private SealInformation getSealfromServer() {
		List<SealInformation> seals = null;
		KGHttpUtils http = new KGHttpUtils();
		// A non-empty url sends an HTTP query with the settings taken from the setters; otherwise
		// the seals come from userInfo and netFileSignatures.
		if(url!=null&&!url.isEmpty()){//给定url从远端服务器获取印章数据
			http.setQueryBy(queryBy);
			http.setAuthOrizeCode(authOrizeCode);
			http.setLanguage(language);
			http.setSealType(sealType);
			seals = http.getServerSeal(url, type, keySN,null);
		}else{//从userInfo、netFileSignatures参数获取印章数据
			seals=http.parseUserAndSignaturesInfo(userInfo, netFileSignatures, type);
		}
			if(seals==null||seals.size()<=0)
				throw new IllegalArgumentException(keySN+"用户没有可用的印章.");

		// When userInfo is set, the first seal is returned, with no index, name or password check.
		if (userInfo != null){
			return seals.get(0);
		}else {
			if (index > -1) {
				// The index is checked against the list size here, so it cannot go out of range on
				// get().
				if(index>=seals.size()){
					throw new RuntimeException("该用户【keySN="+keySN+"】只有"+seals.size()+"个印章，当前序号（index）值："+index);
				}
				SealInformation seal=seals.get(index);
				validatePwd(seal);
				return seal;
			}

			// The first seal whose name matches wins, and seals with no name are skipped. A null
			// signName matches none, so the lookup throws below.
			for (SealInformation seal : seals) {
				String imgSignName=seal.getImgSignName();
				if (imgSignName == null) {
					continue;
				}
				if (imgSignName.equals(this.signName)) {
					validatePwd(seal);
					return seal;
				}
			}
			throw new IllegalArgumentException(keySN+"用户没有名称为【"+signName+"】的印章.");
		}
	}
	
	private void validatePwd(SealInformation seal) {
		//如果是CA0或者forceValidatePwd为true时验证口令是否正确
		if(type==KGServerTypeEnum.CA0||forceValidatePwd){
			// The password is hashed with MD5 over UTF-8 bytes and compared to the seal's stored
			// key password.
			String pwd = MD5.stringToMD5(password, "UTF-8");
			if(!seal.getKeyPwd().equals(pwd)) {
				throw new KGErrorPwdException("用户【"+keySN+"】密码不正确.");
			}
		}
	}

	public boolean isSealFromServer() {
		if(sealSourceEnum == KGSealSourceEnum.SERVER) {
			return true;
		}
		return false;
	}
	
	public String getUrl() {
		return url;
	}
	
	public boolean isForceValidatePwd() {
		return forceValidatePwd;
	}

	public void forceValidatePwd() {
		this.forceValidatePwd = true;
	}

	public KGQueryByEnum getQueryBy() {
		return queryBy;
	}

	public void setQueryBy(KGQueryByEnum queryBy) {
		this.queryBy = queryBy;
	}

	public void setAuthOrizeCode(String authOrizeCode) {
		this.authOrizeCode = authOrizeCode;
	}

	public LanguageEnum getLanguage() {
		return language;
	}

	public void setLanguage(LanguageEnum language) {
		this.language = language;
	}

	public KGSealTypeEnum getSealType() {
		return sealType;
	}

	public void setSealType(KGSealTypeEnum sealType) {
		this.sealType = sealType;
	}
	
}
