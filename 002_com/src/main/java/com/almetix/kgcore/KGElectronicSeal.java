/*
 * Describes where a seal comes from, either a local key file picked by index and password or a
 * signing server, and fetches it as a SealInformation. The constructor chosen fixes the source,
 * and getSeal dispatches on it: files go to ParserKeySealData, and server requests go to
 * KGHttpUtils. For the server, the seal is matched by name and its password is optionally checked.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.MD5;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGSealSourceEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class KGElectronicSeal {
	private KGSealSourceEnum sealSourceEnum;
	
	private String keyPath;

	private String url;

	private KGServerTypeEnum type;

	private String keySN;

	private String password;

	private String signName;
	
	private boolean forceValidatePwd = false;
	
	/**
	 * Handed to KGHttpUtils so the server lookup sends keySN either as a key number or as a user
	 * code.
	 */
	private KGQueryByEnum queryBy = KGQueryByEnum.KEYSN;
	
	private int sealIndex;
	
	private String sealPwd;
	
	public KGElectronicSeal(String keyPath, int sealNumb, String sealPwd){
		this.keyPath = keyPath;
		this.sealIndex = sealNumb;
		this.sealPwd = sealPwd;
		this.sealSourceEnum = KGSealSourceEnum.KEY;
	}

	public KGElectronicSeal(String url, KGServerTypeEnum type, String keySN,
			String password, String signName) {
		this.url = url;
		this.type = type;
		this.keySN = keySN;
		this.password = password;
		this.signName = signName;
		this.sealSourceEnum = KGSealSourceEnum.SERVER;
	}
	
	public SealInformation getSeal() throws IOException{
		SealInformation sealInformation = null;
		if(sealSourceEnum==KGSealSourceEnum.KEY){
			sealInformation = getSealfromKey();
		}else{
			sealInformation = getSealfromServer();
		}
		
		return sealInformation;
	}

	private SealInformation getSealfromKey() throws IOException {
		ParserKeySealData parserSealData = new ParserKeySealData();
		parserSealData.parserKeyFileData(keyPath);
		return parserSealData.getSealByIndex(sealIndex, sealPwd);
	}

	/**
	 * Throws IllegalArgumentException when the server returns no seals, has no seal named
	 * signName, or the password check fails.
	 */
	private SealInformation getSealfromServer() {
		KGHttpUtils http = new KGHttpUtils();
		http.setQueryBy(queryBy);
		List<SealInformation> seals = http.getServerSeal(url, this.type, this.keySN, null);
		if (seals == null || seals.size() <= 0) {
			throw new IllegalArgumentException(this.keySN + "用户没有可用的印章.");
		}

		for(SealInformation seal:seals){
			String imgSignName = seal.getImgSignName();
			if(imgSignName!=null&&imgSignName.equals(this.signName)){
				//密码验证
				if(this.type == KGServerTypeEnum.CA0||this.forceValidatePwd){
					String pwd = MD5.stringToMD5(this.password, "UTF-8");
					if (!seal.getKeyPwd().equals(pwd)) {
						throw new IllegalArgumentException("用户【" + this.keySN + "】密码不正确.");
					}
				}
				
				// The first seal whose name matches is returned; any later seal with the same name
				// is ignored.
				return seal;
			}
		}
		throw new IllegalArgumentException(this.keySN + "用户没有名称为【"+ this.signName + "】的印章.");
	}

	public boolean isSealFromServer() {
		if(sealSourceEnum == KGSealSourceEnum.SERVER){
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

	/**
	 * This switch only turns checking on; no method turns it back off.
	 */
	public void forceValidatePwd() {
		this.forceValidatePwd = true;
	}
	
	public KGQueryByEnum getQueryBy() {
		return queryBy;
	}

	public void setQueryBy(KGQueryByEnum queryBy) {
		this.queryBy = queryBy;
	}
	 
}
