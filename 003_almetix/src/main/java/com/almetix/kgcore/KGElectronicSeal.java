/*
 * Describes an electronic seal and loads its data either by parsing a local key file or by asking
 * a seal server. The constructor used fixes sealSourceEnum, and getSeal dispatches on it. The
 * server path builds a KGHttpUtils from the query mode, authorize code, language and seal type. It
 * then picks one seal from the returned list by index or by name, and may check the password.
 * Setters and forceValidatePwd only affect a later getSeal call, so call them first.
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

/**
 * 印章
 * 
 */
public class KGElectronicSeal {

	/** 印章来源 */
	private KGSealSourceEnum sealSourceEnum;

	/** key路径：读取来源为key文件的时候设置 */
	private String keyPath;
	/** key中的印章序号 ：读取来源为key文件的时候设置 */
	private int sealIndex;
	/** key中的印章的密码：读取来源为key文件的时候设置 */
	private String sealPwd;

	/** 请求印章的服务端地址：读取来源为Server的时候设置*/
	private String url;
	/** 印章服务端类型：读取来源为Server的时候设置*/
	private KGServerTypeEnum type;
	/**
	 * 印章标识：读取印章来源是Server的时候设置，含义取决于查找印章方式
	 */
	private String keySN;
	/** 获取印章的授权码 */
	private  String authOrizeCode;
	
	/** 印章密码:读取来源为Server，并且type=CA0或强制校验时用于校验  */
	private String password;
	/** 是否强制校验印章密码*/
	private boolean forceValidatePwd = false;

	/** 印章名称，和印章的序列号【 index】其中一个不能为空: 读取来源为Server的时候设置**/
	private String signName;
	/** 印章序列号，和印章名称【 signName】其中一个不能为空:读取来源为Server的时候设置 */
	private int index = -1;

	/** 查找印章方式 */
	private KGQueryByEnum queryBy = KGQueryByEnum.KEYSN;
	/** 语言 */
	private LanguageEnum language = LanguageEnum.ZH_CN;
	/** 印章类型 */
	private KGSealTypeEnum sealType = KGSealTypeEnum.GENERAL;
	/**
	 * 
	 * @param keyPath key路径
	 * @param sealNumb key中的印章的序号
	 * @param sealPwd 印章密码：key中的印章的密码
	 */
	public KGElectronicSeal(String keyPath, int sealNumb, String sealPwd) {
		super();
		this.keyPath = keyPath;
		this.sealIndex = sealNumb;
		this.sealPwd = sealPwd;
		// Only the key-file fields are set here; the server fields stay null and the index stays
		// -1.
		this.sealSourceEnum = KGSealSourceEnum.KEY;
	}

	/**
	 * 
	 * @param url 印章服务端地址
	 * @param type 服务端类型
	 * @param keySN 印章标识
	 * @param password 印章解锁密码；当type为CA0或强制校验时，验证印章解锁密码是否正确
	 * @param signName 印章名称; 返回印章列表中名称与之相同的印章，找不到时抛出异常
	 */
	public KGElectronicSeal(String url, KGServerTypeEnum type, String keySN,String password, String signName) {
		super();
		this.url = url;
		this.type = type;
		this.keySN = keySN;
		this.password = password;
		this.signName = signName;
		// An index of -1 means lookup by name; getSealfromServer only uses the list position when
		// index is greater than -1.
		this.index = -1;
		this.sealSourceEnum = KGSealSourceEnum.SERVER;
	}

	/**
	 * 
	 * @param url 印章服务端地址
	 * @param type 服务端类型
	 * @param keySN 印章标识
	 * @param password 印章解锁密码
	 * @param index 序号；返回印章在印章列表中指定序号的印章，不能小于0
	 */
	public KGElectronicSeal(String url, KGServerTypeEnum type, String keySN,String password, int index) {
		super();
		// Negative values are rejected because -1 is reserved as the marker for lookup by name.
		if( index < 0 ) {
			throw new RuntimeException("印章序号不能小于0：index="+index);
		}
		this.url = url;
		this.type = type;
		this.keySN = keySN;
		this.password = password;
		this.index = index;
		this.sealSourceEnum = KGSealSourceEnum.SERVER;

	}

	/**
	 * 获取印章数据
	 * @return 印章数据
	 * @throws IOException
	 */
	public SealInformation getSeal() throws IOException {
		SealInformation sealInfo = null;
		// Any source other than KEY takes the server path.
		if (sealSourceEnum == KGSealSourceEnum.KEY ){
			sealInfo =getSealfromKey(); 
		}else{
			sealInfo =getSealfromServer(); 
		} 
		return sealInfo;
	}

	/** 从key中读取印章 */
	private SealInformation getSealfromKey() throws IOException {
		SealInformation sealInfo = null;
		ParserKeySealData keyData = new ParserKeySealData();
		// The key file must be parsed before getSealByIndex can look up the seal at sealIndex with
		// sealPwd.
		keyData.parserKeyFileData(keyPath);
		sealInfo = keyData.getSealByIndex(sealIndex, sealPwd);
		return sealInfo;
	}

	/** 从sealServer 中读取印章 */
	private SealInformation getSealfromServer() {
		SealInformation sealInfo = null;
		KGHttpUtils util = new KGHttpUtils();
		util.setQueryBy(queryBy);
		util.setAuthOrizeCode(authOrizeCode);
		util.setLanguage(language);
		util.setSealType(sealType);
		List<SealInformation> seal_list = util.getServerSeal(url, type, keySN,
				null);

		// A null or empty list falls to the else branch and raises IllegalArgumentException.
		if (seal_list != null && seal_list.size() > 0) {
			if (this.index >-1) {
				// Positions are zero-based: with 3 seals, index 2 returns the third seal and index
				// 3 throws.
				if(this.index >= seal_list.size()){
					throw new RuntimeException("该用户【keySN="+keySN+"】只有"+seal_list.size()+"个印章，当前序号（index）值："+this.index);
				}
				sealInfo = seal_list.get(this.index);
				// Only the chosen seal's password is checked, after it has been selected.
				validatePwd(sealInfo);
			} else { // 按印章名称查找
				// The first seal whose name equals signName is taken, and later seals with the
				// same name are ignored. Seals with a null name are skipped, and a null signName
				// never matches, so it ends in the exception below.
				for (Iterator<SealInformation> it = seal_list.iterator(); it
						.hasNext();) {
					SealInformation seal = it.next();
					String sName = seal.getImgSignName();
					if (sName != null
							&& sName
									.equals(this.signName)) {
						sealInfo = seal;
						validatePwd(sealInfo);
						break;
					}
				}
				if (null == sealInfo) {
					throw new IllegalArgumentException(keySN + "用户没有名称为【"
							+ signName + "】的印章.");
				}
			}
		} else {
			throw new IllegalArgumentException(keySN + "用户没有可用的印章.");
		}

		return sealInfo;
	}

	/** 验证印章密码 */
	private void validatePwd(SealInformation seal) {
		// The password is checked only for CA0 servers or after forceValidatePwd(); otherwise the
		// password field is never used.
		if ( type == KGServerTypeEnum.CA0 || this.forceValidatePwd) {
			// The seal's stored key password must equal the MD5.stringToMD5 result of the given
			// password, encoded as UTF-8.
			String md5_pwd = MD5.stringToMD5(password, "UTF-8");
			if (!seal.getKeyPwd().equals(md5_pwd)) {
				throw new KGErrorPwdException("用户【" + keySN + "】密码不正确.");
			}
		}
	}
	
	/** 是否从印章服务端中获取印章 */
	public boolean isSealFromServer(){
		if (sealSourceEnum == KGSealSourceEnum.SERVER ){
			return true;
		}else{
			return  false;
		}
		
	}
	/** 返回印章服务器地址 */
	public  String getUrl(){
		return url;
	}
	
	/** 是否强制校验印章密码 */
	public boolean isForceValidatePwd() {
		return forceValidatePwd;
	}

	/** 强制校验印章密码 */
	public void forceValidatePwd() {
		// This sets the flag one way only; no method clears it again.
		this.forceValidatePwd = true;
	}
	
	/** 获取查找印章方式 */
	public KGQueryByEnum getQueryBy() {
		return queryBy;
	}

	/** 设置查找印章方式  */
	public void setQueryBy(KGQueryByEnum queryBy) {
		this.queryBy = queryBy;
	}
	
	/** 设置获取印章授权码 */
	public void setAuthOrizeCode(String authOrizeCode){
		// The authorize code is passed on only in the server path.
		this.authOrizeCode = authOrizeCode;
		
	}
	/** 获取印章服务端返回提示语言 */
	public LanguageEnum getLanguage() {
		return language;
	}
	
	/** 设置印章服务端返回提示语言 */
	public void setLanguage(LanguageEnum language) {
		this.language = language;
	}
	
	/** 获取印章类型 */
	public KGSealTypeEnum getSealType() {
		return sealType;
	}
	
	/** 设置印章类型 */
	public void setSealType(KGSealTypeEnum sealType) {
		this.sealType = sealType;
	}
	

}
