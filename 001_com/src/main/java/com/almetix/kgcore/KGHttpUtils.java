/*
 * Talks to a remote seal service over HTTP POST. Each public operation fills an IMsgServer with
 * named fields, and sendPacktToServer adds the shared fields (DBSTEP, authorization code, locale),
 * posts the serialized message and loads the reply back into the same IMsgServer, from which the
 * caller then reads reply fields. Seal listings are split on ';' into records and on ',' into
 * fields. parserSignData then picks a decoding layout for each server type and turns the image
 * text into bytes through KGBase64 with either a per-record or a fixed Base64 table. authOrizeCode
 * and language go into every request, while queryBy and sealType steer the listing calls, so set
 * them before calling.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.MD5;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.kgcore.enmu.LanguageEnum;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class KGHttpUtils {
	
	public static final String DELETESEAL = "14";
	
	/**
	 * Character set given to each IMsgServer built by the password, signing and seal-listing
	 * calls; saveLog does not set it.
	 */
	private static final String CHARSET = "GBK";
	
	/**
	 * Decides which request field carries the keySN argument in both listing calls: KEYSN puts it
	 * in VIRTUALKEYNUMBER, USERCODE in USERCODE.
	 */
	private KGQueryByEnum queryBy = KGQueryByEnum.KEYSN; // 按 [KEYSN|USERCODE] 方式查询签章数据
	
	/**
	 * Sent as AUTHORIZECODE on every request by sendPacktToServer, including when it is null.
	 */
	private String authOrizeCode; // 授权码 ,无授权码时此项为空
	
	/**
	 * Its toString() becomes the LOCALE field of each request, so it must not be null.
	 */
	private LanguageEnum language = LanguageEnum.ZH_CN; //语言信息，默认为ZH_CN
	
	/**
	 * Only GM diverts getServerSeal to getServerGMSeal; null or any other value keeps the legacy
	 * listing path.
	 */
	private KGSealTypeEnum sealType;
	
	
	
	/**
	 * @return the queryBy
	 */
	public KGQueryByEnum getQueryBy() {
		return queryBy;
	}

	/**
	 * @param queryBy the queryBy to set
	 */
	public void setQueryBy(KGQueryByEnum queryBy) {
		this.queryBy = queryBy;
	}

	/**
	 * @return the authOrizeCode
	 */
	public String getAuthOrizeCode() {
		return authOrizeCode;
	}

	/**
	 * @param authOrizeCode the authOrizeCode to set
	 */
	public void setAuthOrizeCode(String authOrizeCode) {
		this.authOrizeCode = authOrizeCode;
	}

	/**
	 * @return the language
	 */
	public LanguageEnum getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(LanguageEnum language) {
		this.language = language;
	}

	public KGSealTypeEnum getSealType() {
		return sealType;
	}

	public void setSealType(KGSealTypeEnum sealType) {
		this.sealType = sealType;
	}

	
	
	/**
	 * 通过服务器方式修改加密锁用户密码
	 * @param url 服务地址
	 * @param keySN 加密锁设备号
	 * @param originalPwd 原始用户密码
	 * @param newPwd 新密码 ( 限制6-16位，数字，英文，英文字母，英文特殊符号 ！@#$%^&*~ )
	 * @throws Exception 错误信息
	 */
	public void modifyUserPwdByKeySN(String url, String keySN, String originalPwd, String newPwd) throws Exception{
		this.modifyUserPwd(url, keySN, null, originalPwd, newPwd);
	}
	
	/**
	 * 通过服务器方式修改加密锁用户密码
	 * @param url 服务地址
	 * @param userCode 加密锁唯一代码
	 * @param originalPwd 原始用户密码
	 * @param newPwd 新密码 ( 限制6-16位，数字，英文，英文字母，英文特殊符号 ！@#$%^&*~ )
	 * @throws Exception 错误信息
	 */
	public void modifyUserPwdByUserCode(String url, String userCode, String originalPwd, String newPwd) throws Exception{
		this.modifyUserPwd(url, null, userCode, originalPwd, newPwd);
	}
	
	/**
	 * Validates newPwd locally before any network call: it must fully match 6 to 16 characters
	 * from the bracketed class, otherwise IllegalArgumentException is thrown and nothing is sent.
	 * A non-null keySN wins over userCode, so only one identifier is sent.
	 */
	private void modifyUserPwd(String url, String keySN, String userCode, String originalPwd, String newPwd) throws Exception{
		Pattern p = Pattern.compile("[0-9a-zA-z,!,@,#,$,%,^,&,*,~]{6,16}");
		Matcher m = p.matcher(newPwd);
		if(m.matches()){
			IMsgServer msgServer = new IMsgServer();
			msgServer.setCharset(CHARSET);
			msgServer.SetMsgByName("OPTION", "MODIFYVIRTUALPASSWORD2");
			if(keySN != null)msgServer.SetMsgByName("KEYSN", keySN);
			else msgServer.SetMsgByName("USERCODE", userCode);
			msgServer.SetMsgByName("PASSWORD", originalPwd);
			msgServer.SetMsgByName("NEWPWD", newPwd);
			// No reply field is read; server-reported errors surface as exceptions from
			// sendPacktToServer.
			this.sendPacktToServer(url, msgServer);
		}else {
			throw new IllegalArgumentException("密码必须为数字英文字母等，不能使用中文.且密码长度为6-16位.");
		}
	}
	/**
	 * 对电子数据进行签名
	 * @param url 服务地址
	 * @param keySN 加密锁设备号
	 * @param text 待签名原文数据
	 */
	public Map<String, Object> sign(String url, String keySN, byte[] text, String encryptionAlgorithm){
		// Delegates with a null signature serial number, which is still set as the SIGNSN field.
		return sign(url, keySN, null, text, encryptionAlgorithm);
	}
	
	/**
	 * 对电子数据进行签名
	 * @param url 服务地址
	 * @param keySN 加密锁设备号
	 * @param signSN 签名序列号
	 * @param text 待签名原文数据
	 */
	public Map<String, Object> sign(String url, String keySN, String signSN, byte[] text, String encryptionAlgorithm){
		// Sends the text Base64-encoded (an empty string when null). When the reply STATUS is OK
		// it returns a map with certBytes and signData decoded from Base64 plus the raw chain
		// string; any other status throws a RuntimeException prefixed with keySN. The same
		// KGBase64 instance encodes the request and decodes the reply.
		IMsgServer msgServer = new IMsgServer();
		KGBase64 base64 = new KGBase64();
		msgServer.setCharset(CHARSET);
		msgServer.SetMsgByName("OPTION", "SIGNCONTEXT");
		msgServer.SetMsgByName("RSAORSM2", encryptionAlgorithm);
		msgServer.SetMsgByName("KEYSN", keySN);
		msgServer.SetMsgByName("SIGNSN", signSN);
		msgServer.SetMsgByName("CERTTEXT", text == null ? "" : base64.encode(text));
		this.sendPacktToServer(url, msgServer);
		if("OK".equals(msgServer.GetMsgByName("STATUS"))){
			byte[] cert = base64.decode(msgServer.GetMsgByName("CERTCONTEXT"));
			byte[] signData = base64.decode(msgServer.GetMsgByName("SIGNRESULT"));
			String chain = msgServer.GetMsgByName("CHAIN");
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("certBytes", cert);
			map.put("signData", signData);
			map.put("chain", chain);
			return map;
		}else {
			throw new RuntimeException(keySN + " : " + msgServer.MsgError());
		}
	}
	
	
	
	/**
	 * 获得服务器端UKey签章集合
	 * @param url 服务地址
	 * @param serverTypeEnum  服务类型
	 * @param keySN 加密锁设备号
	 * @param sealName 签章名称，为空时，获取该用户下所有印章
	 */
	public List<SealInformation> getServerSeal(String url, KGServerTypeEnum serverTypeEnum, 
			String keySN, String sealName){
		// GA servers are checked first, so sealType is ignored for them; the GA path returns an
		// empty list rather than null when nothing is found.
		if(serverTypeEnum == KGServerTypeEnum.GA){
			return this.getGAServerSeal(url, keySN, sealName);
		}
		if(sealType == KGSealTypeEnum.GM){
			return getServerGMSeal(url, serverTypeEnum, keySN, sealName);
		}
		IMsgServer msgServer = new IMsgServer();
		msgServer.setCharset(CHARSET);
		msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
		// With queryBy USERCODE the keySN argument is sent as a user code; a null queryBy sends
		// neither field.
		if(KGQueryByEnum.KEYSN == queryBy){
			msgServer.SetMsgByName("VIRTUALKEYNUMBER", keySN);
		}else if(KGQueryByEnum.USERCODE == queryBy){
			msgServer.SetMsgByName("USERCODE", keySN);
		}
		msgServer.SetMsgByName("SIGNATURENAME", sealName);
		this.sendPacktToServer(url, msgServer);
		String userInfo = msgServer.GetMsgByName("USERINFO");
		String netFileSignatures = msgServer.GetMsgByName("NETFILESIGNATURES");
		String phone = msgServer.GetMsgByName("PHONE");
		// An empty listing yields null here, not an empty list, so callers must test for null.
		if(netFileSignatures == null || "".equals(netFileSignatures))return null;
		return parseUserAndSignaturesInfo(userInfo, netFileSignatures, phone, serverTypeEnum);
	}
	
	public List<SealInformation> parseUserAndSignaturesInfo(String userInfo, 
			       String netFileSignatures, String phone, KGServerTypeEnum serverTypeEnum){
		// Builds one SealInformation for each ';'-separated record and copies the same user fields
		// onto each. userInfo is split on ',' and must hold at least four fields (0 key serial, 1
		// user name, 2 unit name, 3 password), else ArrayIndexOutOfBoundsException. Example:
		// userInfo "A,B,C,D" with two records gives two entries, each with keySN A.
		List<SealInformation> list = new ArrayList<SealInformation>(); 
		if(netFileSignatures == null || "".equals(netFileSignatures))throw new IllegalArgumentException("印章信息数据为空"); ; 
		if(userInfo == null || "".equals(userInfo))throw new IllegalArgumentException("用户信息数据为空"); ; 
		String[] tmp = userInfo.split(",");
		String[] signDatas = netFileSignatures.split(";");
		String signData = null;
		SealInformation sealInformation = null;
		if(signDatas != null && signDatas.length > 0){
			for (int i = 0; i < signDatas.length; i++) {
				sealInformation = new SealInformation();
				sealInformation.setPhone(phone);
				sealInformation.setImgUserName(tmp[1]);
				sealInformation.setKeySN(tmp[0]);
				// For non-GA types, parserSignData overwrites this keySerial with the record's
				// second field.
				sealInformation.setKeySerial(tmp[0]);
				sealInformation.setKeyPwd(tmp[3]);
				sealInformation.setImgSignPass(tmp[3]);
				sealInformation.setImgUnitName(tmp[2]);
				signData = signDatas[i];
				String[] signParams = signData.split(",");
				// The seal name needs more than two record fields; parserSignData then sets the
				// remaining fields from the same record.
				if(signParams.length > 2){
					sealInformation.setImgSignName(signParams[1]);
				}
				// keySN must already be set, because the AUTO branch of parserSignData hashes it
				// to detect the record layout.
				parserSignData(signData, serverTypeEnum, sealInformation);
				list.add(sealInformation);
			}
		}
		return list;
	}
	/**
	 * 解析用户和印章数据
	 * @param userInfo 用户数据
	 * @param netFileSignatures 印章数据
	 * @return List<SealInformation>
	 */
	public List<SealInformation> parseUserAndSignaturesInfo(String userInfo, 
			       String netFileSignatures, KGServerTypeEnum serverTypeEnum){
		// Same parse with no phone number attached to the entries.
		return parseUserAndSignaturesInfo(userInfo, netFileSignatures, null, serverTypeEnum);
	}
	/**
	 * 获得服务器端UKey签章集合
	 * @param url 服务地址
	 * @param serverTypeEnum  服务类型
	 * @param keySN 加密锁设备号
	 * @param sealName 签章名称，为空时，获取该用户下所有印章
	 */
	public List<SealInformation> getServerGMSeal(String url, KGServerTypeEnum serverTypeEnum, 
			String keySN, String sealName){
		// Same request shape as the legacy listing but with OPTION GETSIGNATUREBYSM2. Each record
		// needs at least six ',' fields (0 serial, 1 name, 2 extension, 3 width, 4 height, 5
		// Base64 seal data, optional 6 type).
		IMsgServer msgServer = new IMsgServer();
		msgServer.setCharset(CHARSET);
		msgServer.SetMsgByName("OPTION", "GETSIGNATUREBYSM2");
		if(KGQueryByEnum.KEYSN == queryBy){
			msgServer.SetMsgByName("VIRTUALKEYNUMBER", keySN);
		}else if(KGQueryByEnum.USERCODE == queryBy){
			msgServer.SetMsgByName("USERCODE", keySN);
		}
		msgServer.SetMsgByName("SIGNATURENAME", sealName);
		this.sendPacktToServer(url, msgServer);
		String userInfo = msgServer.GetMsgByName("USERINFO");
		String netFileSignatures = msgServer.GetMsgByName("NETFILESIGNATURES");
		String phone = msgServer.GetMsgByName("PHONE");
		if(netFileSignatures == null || "".equals(netFileSignatures))return null;
		List<SealInformation> list = new ArrayList<SealInformation>(); 
		// Requires a non-null USERINFO with at least four fields whenever NETFILESIGNATURES is
		// non-empty.
		String[] tmp = userInfo.split(",");
		String[] signDatas = netFileSignatures.split(";");
		String signData = null;
		SealInformation sealInformation = null;
		if(signDatas != null && signDatas.length > 0){
			for (int i = 0; i < signDatas.length; i++) {
				sealInformation = new SealInformation();
				sealInformation.setImgUserName(tmp[1]);
				sealInformation.setKeySN(tmp[0]);
				sealInformation.setKeySerial(tmp[0]);
				sealInformation.setKeyPwd(tmp[3]);
				sealInformation.setImgSignPass(tmp[3]);
				sealInformation.setImgUnitName(tmp[2]);
				sealInformation.setPhone(phone);
				signData = signDatas[i];
				String[] signParams = signData.split(",");
				String signsn = signParams[0];
				if(signParams.length > 2){
					sealInformation.setImgSignName(signParams[1]);
				}
				sealInformation.setSignSN(signsn);
				sealInformation.setImgWidth(signParams[3]);
				sealInformation.setImgHeight(signParams[4]);
				String imageExt = signParams[2];
				if(!imageExt.contains(".")){//扩展名缺少点号时补上
					imageExt = "." + imageExt;
				}
				// Skipped records are not added, so the list can be shorter than the record count,
				// or even empty.
				if(".kgf".equals(imageExt))continue;//跳过.kgf格式的印章
				String imageData = signParams[5];
				try {
					KGBase64 base64 = new KGBase64();
					// The decoded seal is verified before its picture is extracted; an IOException
					// from decoding, verification or parsing becomes a RuntimeException and aborts
					// the whole listing.
					byte[] gmData = base64.decode(imageData);
					VerifySealUtil verifySealUtil = new VerifySealUtil();
					verifySealUtil.verifySeal(gmData);
					SealGM seal = SealUtil.getSealInfo(gmData );
					sealInformation.setImgValue(seal.getPicData());
					// imgValue holds only the picture, while sealData keeps the original Base64
					// text of the whole seal.
					sealInformation.setSealData(imageData);
					sealInformation.setImgFileExt(imageExt);
				} catch (IOException e) {
					throw new RuntimeException("验证电子印章失败：验证电子签章数据失败！");
				}
				if(signParams.length > 6){
					sealInformation.setImgType(signParams[6]);
				}
				list.add(sealInformation);
			}
		}
		return list;
	}
	
	
	/**
	 * 获得服务器端UKey签章集合
	 * @param url 服务地址
	 * @param keySN 加密锁设备号
	 * @param sealName 签章名称
	 */
	public List<SealInformation> getGAServerSeal(String url, String keySN, 
			String sealName){
		// Asks for the key's seal rights in one call. SIGNPOWER holds ';'-separated records whose
		// ',' fields are read by fixed index up to 12, so each record needs at least 13 fields; a
		// missing SIGNPOWER gives an empty list.
		IMsgServer msgServer = new IMsgServer();
		msgServer.setCharset(CHARSET);
		msgServer.SetMsgByName("OPTION", "CHECKSIGNBYALL");
		msgServer.SetMsgByName("COMMAND", "GETKEYSIGNINFO");
		msgServer.SetMsgByName("SIGNPRIORPUB", "8");
		msgServer.SetMsgByName("KEYSN", keySN);
		this.sendPacktToServer(url, msgServer);
		String signsString = msgServer.GetMsgByName("SIGNPOWER");
		List<SealInformation> list = new ArrayList<SealInformation>();
		if(signsString == null)return list;
		String[] signs = signsString.split(";");
		SealInformation sealInformation = null;
		String[] sign = null;
		String signImageData = null;
		for (int i = 0; i < signs.length; i++) {
			sealInformation = new SealInformation();
			sign = signs[i].split(",");
			sealInformation.setKeySN(keySN);
			sealInformation.setSignSN(sign[0]);
			// Name, unit and user fields arrive Base64-encoded and are decoded by the message
			// object itself, not by KGBase64.
			sealInformation.setImgSignName(msgServer.DecodeBase64(sign[2]));
			sealInformation.setImgUnitName(msgServer.DecodeBase64(sign[10]));
			sealInformation.setImgUserName(msgServer.DecodeBase64(sign[12]));
			sealInformation.setImgFileExt(sign[4]);
			sealInformation.setImgWidth(sign[5]);
			sealInformation.setImgHeight(sign[6]);
			signImageData = sign[9];
			// Field 9 holds the image text, which the GA layout in parserSignData decodes.
			parserSignData(signImageData, KGServerTypeEnum.GA, sealInformation);
			list.add(sealInformation);
		}
		return list;
		
	}
	
	public void parserSignData(String signData, KGServerTypeEnum serverTypeEnum, SealInformation sealInformation){
		// An empty signData leaves sealInformation untouched. Otherwise the record is split on ','
		// and needs at least six fields: 0 sign serial, 1 key serial, 2 extension, 3 width, 4
		// height, 5 image text, optional 6 type. fileName joins fields 1 and 2.
		if(!"".equalsIgnoreCase(signData)){
			if(KGServerTypeEnum.GA == serverTypeEnum){
				// GA returns before the bmp inflation and type steps below.
				this.parserSignData4GA(signData,sealInformation);
				return ;
			}
			String[] tmp = signData.split(",");
			sealInformation.setFileName(tmp[1] + tmp[2]);
			sealInformation.setSignSN(tmp[0]);
			sealInformation.setKeySerial(tmp[1]);
			sealInformation.setImgFileExt(tmp[2]);
			sealInformation.setImgWidth(tmp[3]);
			sealInformation.setImgHeight(tmp[4]);
			// AUTO detects the layout. Image text starting with the uppercase MD5 hex of keySN is
			// the second layout, a sign serial starting with '{' is the fourth with a fixed table,
			// and anything else is the first or third.
			if(KGServerTypeEnum.AUTO == serverTypeEnum ){
				String signSN = sealInformation.getSignSN();
				String keysnMd5 = MD5.stringToMD5(sealInformation.getKeySN(), "UTF-8").toUpperCase();
				if(tmp[5].startsWith(keysnMd5)){
					//第2版网络签章数据结构
					this.parserSignData2byte(tmp[5], sealInformation);
				}else if(signSN.startsWith("{")){
					//第4版网络签章数据结构
					String base64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
					this.parserImageData(tmp[5], base64Table, sealInformation);
				}else{
					//第1版、第3版网络签章数据结构
					this.parserSignData4NET(tmp[5], sealInformation);
				}
			}else if(KGServerTypeEnum.NET == serverTypeEnum){
				//第1版、第3版网络签章数据结构
				this.parserSignData4NET(tmp[5], sealInformation);
			}else{
				//第2版网络签章数据结构
				this.parserSignData2byte(tmp[5], sealInformation);
			}
			// Only the exact lowercase extension .bmp is inflated, and only after the image has
			// been decoded.
			if(".bmp".equals(sealInformation.getImgFileExt())){
				byte[] imgValue = sealInformation.getImgValue();
				sealInformation.setImgValue(this.getDecompressedBmp(imgValue));
			}
			if(tmp.length > 6){
				sealInformation.setImgType(tmp[6]);
			}
		}
	}
	
	
	/**
	 * 第1版、第3版网络签章数据结构
	 */
	private void parserSignData4NET(String signData, SealInformation sealInformation){
		// The first 65 characters are the record's own Base64 table and the rest is image text;
		// e.g. 200 characters leave a 135-character image part. Input shorter than 65 throws
		// StringIndexOutOfBoundsException.
		String base64Table = signData.substring(0, 65);
		String imageData = signData.substring(65);
		sealInformation.setImgTableBase64(base64Table);
		parserImageData(imageData, base64Table, sealInformation);
	}
	
	/**
	 * GA签章数据结构，跳过前65位，使用固定的base64码表
	 */
	private void parserSignData4GA(String signData, SealInformation sealInformation){
		String base64Table = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		// The first 65 characters are skipped and a fixed table is used instead of them.
		String imageData = signData.substring(65);
		sealInformation.setImgTableBase64(base64Table);
		parserImageData(imageData, base64Table, sealInformation);
	}
	
	/**
	 * 第2版网络签章数据结构
	 */
	private void parserSignData2byte(String signData, SealInformation sealInformation){
		// Characters 0-31 are the MD5 hex prefix matched by the AUTO branch, 32-96 the
		// 65-character table, and the rest image text; e.g. 150 characters leave 53 for the image.
		String base64Table = signData.substring(32, 97);
		String imageData = signData.substring(97);
		sealInformation.setImgTableBase64(base64Table);
		parserImageData(imageData, base64Table, sealInformation);
	}
	
	private void parserImageData(String imageData, String base64Table, SealInformation sealInformation){
		KGBase64 base64 = new KGBase64();
		// A fresh KGBase64 per call keeps each custom table confined to this record.
		base64.setBase64Table(base64Table);
		sealInformation.setImgValue(base64.decode(imageData));
	}
	
	/**
	 * 解压缩bmp数据（跳过前4个字节）
	 */
	private byte[] getDecompressedBmp(byte[] imgb){
		// Drops a 4-byte header and inflates the rest as a zlib stream; e.g. 500 input bytes give
		// 496 compressed bytes. Input shorter than 4 bytes throws NegativeArraySizeException.
		byte[] img = new byte[imgb.length - 4];
		System.arraycopy(imgb, 4, img, 0, img.length);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = null;
		try {
			is = new InflaterInputStream(new ByteArrayInputStream(img));
			int len = 0;
			byte[] bytes = new byte[1024];
			while ((len = is.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
		} catch (IOException e) {
			// Corrupt compressed data ends the whole parse with a RuntimeException.
			throw new RuntimeException(e);
		} finally{
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return baos.toByteArray();
	}
	
	/**
	 * 保存客户的日志
	 * @param url 服务地址
	 * @param logEntity 日志对象
	 */
	public void saveLog(String url, LogEntity logEntity){
		// Copies ten LogEntity fields into the request; its version, option and xmlParam are not
		// sent. No reply field is read, so only a server error or an I/O failure is visible.
		IMsgServer msgServer = new IMsgServer();
		msgServer.SetMsgByName("DBSTEP", "DBSTEP");
		msgServer.SetMsgByName("OPTION", "SAVELOG");
		msgServer.SetMsgByName("KEYSN", logEntity.getKeySN());
		msgServer.SetMsgByName("SIGNSN", logEntity.getSignSN());
		msgServer.SetMsgByName("LOGSORT", logEntity.getLogSort());
		msgServer.SetMsgByName("LOGTYPE", logEntity.getLogType());
		msgServer.SetMsgByName("LOGIP", logEntity.getLogIP());
		msgServer.SetMsgByName("LOGMEMO", logEntity.getLogMemo());
		msgServer.SetMsgByName("DOCUMENTID", logEntity.getDocumentID());
		msgServer.SetMsgByName("DOCUMENTNAME", logEntity.getDocumentName());
		msgServer.SetMsgByName("EXTPARAM1", logEntity.getExtparam1());
		msgServer.SetMsgByName("EXTPARAM2", logEntity.getExtparam2());
		this.sendPacktToServer(url, msgServer);
	}
	
	/**
	 * 发送请求信息到指定的地址
	 * @param url 服务地址
	 * @param msgServer 请求消息对象
	 */
	public void sendPacktToServer(String url, IMsgServer msgServer){
		OutputStream outStream = null;
		InputStream inputStream = null;
		// These shared fields are added to every message after the caller's own fields.
		msgServer.SetMsgByName("DBSTEP", "DBSTEP");
		msgServer.SetMsgByName("AUTHORIZECODE", authOrizeCode);
		msgServer.SetMsgByName("LOCALE", language.toString());
		HttpURLConnection connection = null;
		// Replaces the JVM-wide default HTTPS socket factory on each request, which affects every
		// HttpsURLConnection opened afterwards in the process.
		KGHttpUtils.init();
		try {
			URL objUrl = new URL(url);
			connection = (HttpURLConnection) objUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Connect and read each give up after 10 seconds, which surfaces as an IOException
			// wrapped in a RuntimeException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();
			outStream = connection.getOutputStream();
			byte[] databytes = msgServer.MsgVariant();
			outStream.write(databytes);
			outStream.flush();
			inputStream = connection.getInputStream();
			byte[] packData = this.readPack(inputStream);
			// The reply replaces the request's text in the same object, which is how callers read
			// reply fields after this method returns.
			msgServer.MsgTextClear();
			msgServer.MsgVariant(packData);
			// A non-empty MsgError after parsing the reply is raised as
			// KGServerInterfaceErrorException.
			if(msgServer.MsgError() != null && !"".equals(msgServer.MsgError())){
				throw new KGServerInterfaceErrorException(msgServer.MsgError());
			}
		} catch (MalformedURLException e1) {
			throw new RuntimeException(e1);
		} catch (IOException e2) {
			throw new RuntimeException(e2);
		}finally{
			// Streams are closed and the connection is disconnected on every path, with close
			// errors ignored.
			close(outStream);
			close(inputStream);
			if(connection != null)connection.disconnect();
		}
	}
	
	/**
	 * http初始化SSL连接（使用平台默认的证书认证）
	 */
	public static void init(){
		try {
			// Null key and trust managers select the platform defaults.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
	private byte[] readPack(InputStream is) throws IOException{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();  
        BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
        byte[] buf = new byte[1024]; 
        boolean reading = true;
        int length;
        // Reads to the end of the stream, so the response body must end for this to return.
        while ((length = bufferedInputStream.read(buf)) != -1) {
            byteArrayOutputStream.write(buf, 0, length);
        }
		return byteArrayOutputStream.toByteArray();
	}
	
	private void close(Closeable stream){
		// Tolerates null so finally blocks can pass streams that were never opened.
		try {
			if(stream != null)stream.close();
		} catch (IOException e) {
			//ignore
		}
	}
}
