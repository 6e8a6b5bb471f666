/*
 * Builds request messages for a remote seal and signature service, posts them over HTTP, and turns
 * the replies into SealInformation lists, signing results or nothing. Each public operation fills
 * a fresh IMsgServer with an OPTION and its fields, then passes it to sendPacktToServer. That
 * method adds the session fields, posts the encoded message and loads the reply back into the same
 * object for the caller to read. Seal replies are split on ";" per seal and "," per field, and
 * parserSignData picks one of several table-based Base64 decoders for the image bytes. The
 * instance settings (query mode, authorize code, locale, IP, image tag, seal type) are read at
 * request time, so they must be set before the calls that use them.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.MD5;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.kgcore.enmu.LanguageEnum;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.kg.bouncycastle.asn1.DERSequence;

public class KGHttpUtils {
	public static final String DELETESEAL = "14";
	private static final String charset = "GBK";

	/**
	 * Chooses which request field carries the caller's identifier in the seal queries:
	 * VIRTUALKEYNUMBER for KEYSN, USERCODE for USERCODE.
	 */
	private KGQueryByEnum queryBy = KGQueryByEnum.KEYSN;
	/**
	 * Sent as AUTHORIZECODE on every request; null until set.
	 */
	private String authorizeCode;
	/**
	 * Sent as LOCALE on every request through its toString value.
	 */
	private LanguageEnum language = LanguageEnum.ZH_CN;
	/**
	 * Only the net-file seal query sends this and imgTag, and only when they are non-empty.
	 */
	private String ipAddress;
	private String imgTag;
	/**
	 * Null by default, so getServerSeal takes the GM path only after setSealType(GM).
	 */
	private KGSealTypeEnum sealType;

	public String getImgTag() {
		return imgTag;
	}

	public void setImgTag(String imgTag) {
		this.imgTag = imgTag;
	}


	public KGQueryByEnum getQueryBy() {
		return queryBy;
	}

	public void setQueryBy(KGQueryByEnum queryBy) {
		this.queryBy = queryBy;
	}

	public String getAuthOrizeCode() {
		return authorizeCode;
	}

	public void setAuthOrizeCode(String authOrizeCode) {
		this.authorizeCode = authOrizeCode;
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

	public void setIPAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public KGHttpUtils() {
	}

	/**
	 * 使用KeySN修改密码的密码
	 *
	 * @param keySN       当前用户的keySN
	 * @param oldPassword 当前密码
	 * @param newPassword 新的密码
	 * @throws Exception
	 */
	public void modifyUserPwdByKeySN(String serverUrl, String keySN, String oldPassword, String newPassword) throws Exception {
		modifyPassword(serverUrl, keySN, null, oldPassword, newPassword);

	}

	/**
	 * 使用登录名修改用户的密码
	 *
	 * @param userCode    用户登录名
	 * @param oldPassword 用户原密码
	 * @param newPassword 用户新密码
	 * @throws Exception
	 */
	public void modifyUserPwdByUserCode(String serverUrl, String userCode, String oldPassword, String newPassword) throws Exception {
		modifyPassword(serverUrl, null, userCode, oldPassword, newPassword);

	}

	/**
	 * 修改用户 密码时的字符串必须是数字英文字母等, 不能是汉字,且密码长度为6-16位.
	 *
	 * @throws Exception
	 */
	private void modifyPassword(String serverUrl, String keySN, String userCode, String oldPassword, String newPassword) throws Exception {
		//验证密码
		boolean checkPasswd = Pattern.compile("[0-9a-zA-z,!,@,#,$,%,^,&,*,~]{6,16}").matcher(newPassword).matches();
		//如果不匹配
		if (!checkPasswd) {
			// The check runs before any message is built, so a rejected password never reaches the
			// server; the pattern must match the whole string with 6 to 16 characters, e.g.
			// "abc12" (5 characters) throws here.
			throw new IllegalArgumentException("密码必须为数字英文字母等，不能使用中文.且密码长度为6-16位.");
		}
		IMsgServer imsServer = new IMsgServer();
		imsServer.setCharset("GBK");
		imsServer.SetMsgByName("OPTION", "MODIFYVIRTUALPASSWORD2");
		// When both are given, keySN wins and userCode is not sent.
		if (keySN != null) {
			imsServer.SetMsgByName("KEYSN", keySN);
		} else {
			imsServer.SetMsgByName("USERCODE", userCode);
		}
		imsServer.SetMsgByName("PASSWORD", oldPassword);
		imsServer.SetMsgByName("NEWPWD", newPassword);
		this.sendPacktToServer(serverUrl, imsServer);

	}

    /**
     * ekey数字签名
     *
     * @param serverUrl 服务器地址
     * @param original  原文byte
     * @param encType   SM2或RSA
     * @return Map 返回证书字节、签名数据和证书链
     */
    public Map<String, Object> sign(String serverUrl, String keySerial, byte[] original, String encType) {
        return this.sign(serverUrl, keySerial, null, original, encType);
    }

    /**
     * ekey数字签名
     *
     * @param serverUrl 服务器地址
     * @param original  原文byte
     * @param encType   SM2或RSA
     * @return Map 返回证书字节、签名数据和证书链
     */
    public Map<String, Object> sign(String serverUrl, String keySerial, String keySN, byte[] original, String encType) {
        IMsgServer imsServer = new IMsgServer();
        KGBase64 base64 = new KGBase64();
        imsServer.setCharset("GBK");
        imsServer.SetMsgByName("OPTION", "SIGNCONTEXT");
        imsServer.SetMsgByName("RSAORSM2", encType);
        imsServer.SetMsgByName("KEYSN", keySerial);
        imsServer.SetMsgByName("SIGNSN", keySN);
        // The original bytes travel Base64-encoded; a null original is sent as an empty string.
        imsServer.SetMsgByName("CERTTEXT", original == null ? "" : base64.encode(original));
        this.sendPacktToServer(serverUrl, imsServer);
        // On STATUS "OK" the map holds the decoded CERTCONTEXT as certBytes, the decoded
        // SIGNRESULT as signData and CHAIN as a string; any other status throws with keySerial and
        // the message error text.
        if ("OK".equals(imsServer.GetMsgByName("STATUS"))) {
            byte[] certBytes = base64.decode(imsServer.GetMsgByName("CERTCONTEXT"));
            String signData = imsServer.GetMsgByName("SIGNRESULT");
            String chain = imsServer.GetMsgByName("CHAIN");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("certBytes", certBytes);
            map.put("signData", base64.decode(signData));
            map.put("chain", chain);
            return map;
        } else {
            throw new RuntimeException(keySerial + " : " + imsServer.MsgError());
        }
    }

	/**
	 * 结合服务器端数据. SealInformation.java
	 *
	 * @param serverUrl
	 * @param keyType
	 * @param serialNoOrKeySN
	 * @return
	 */
	public List<SealInformation> getServerSeal(String serverUrl, KGServerTypeEnum keyType, String serialNoOrKeySN, String signatureName) {
		// GA keys always go to the GA query, whatever sealType says; otherwise sealType GM selects
		// the SM2 query and anything else the net-file query below.
		if (keyType == KGServerTypeEnum.GA)
			return this.getGAServerSeal(serverUrl, serialNoOrKeySN, signatureName);
		else {
			if (sealType == KGSealTypeEnum.GM)
				return getServerGMSeal(serverUrl, keyType, serialNoOrKeySN, signatureName);
			else {
				IMsgServer imsServer = new IMsgServer();
				imsServer.setCharset("GBK");
				imsServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
				// With a queryBy other than KEYSN or USERCODE, no identifier field is sent.
				if (KGQueryByEnum.KEYSN == queryBy) {
					imsServer.SetMsgByName("VIRTUALKEYNUMBER", serialNoOrKeySN);
				} else if (KGQueryByEnum.USERCODE == queryBy) {
					imsServer.SetMsgByName("USERCODE", serialNoOrKeySN);
				}
				imsServer.SetMsgByName("SIGNATURENAME", signatureName);
				if (ipAddress != null && ipAddress.length() > 0) {
					imsServer.SetMsgByName("IPADDRESS", ipAddress);
				}
				if (imgTag != null && imgTag.length() > 0) {
					imsServer.SetMsgByName("SIGNTYPE", imgTag);
				}
				this.sendPacktToServer(serverUrl, imsServer);
				String userInfo = imsServer.GetMsgByName("USERINFO");
				String netFileSignature = imsServer.GetMsgByName("NETFILESIGNATURES");
				String phone = imsServer.GetMsgByName("PHONE");
				// An empty or missing signature list yields null here, not an empty list.
				if (netFileSignature != null && !"".equals(netFileSignature)) {
					return parseUserAndSignaturesInfo(userInfo, netFileSignature, phone, keyType);
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * 解析用户信息.
	 *
	 * @param userInfo
	 * @param netFileSignature
	 * @param phone
	 * @param keyType
	 * @return
	 */
	public List<SealInformation> parseUserAndSignaturesInfo(String userInfo, String netFileSignature, String phone, KGServerTypeEnum keyType) {
		List<SealInformation> siList = new ArrayList<SealInformation>();
		SealInformation si = null;
		String[] array;
		// Both inputs are required; an empty string is rejected the same way as null.
		if (netFileSignature == null || "".equals(netFileSignature)) {
			throw new IllegalArgumentException(
					"印章信息数据为空");
		}
		if (userInfo == null || "".equals(userInfo)) {
			throw new IllegalArgumentException(
					"用户信息数据为空");
		}
		// userInfo is positional: 0 key serial, 1 user name, 2 unit name, 3 password, 4 user code,
		// so it needs at least five comma fields.
		String[] userInfoArr = userInfo.split(",");
		array = netFileSignature.split(";");
		if (array != null && array.length > 0) {
			for (int i = 0; i < array.length; i++) {
				si = new SealInformation();
				si.setPhone(phone);
				// Every seal in the reply gets the same user fields.
				si.setImgUserName(userInfoArr[1]);
				si.setKeySN(userInfoArr[0]);
				si.setKeySerial(userInfoArr[0]);
				si.setKeyPwd(userInfoArr[3]);
				si.setImgSignPass(userInfoArr[3]);
				si.setImgUnitName(userInfoArr[2]);
				si.setUserCode(userInfoArr[4]);
				String str = array[i];

				// The seal name is taken only when the entry has more than two fields.
				String[] oneImgInfoArray = str.split(",");
				if (oneImgInfoArray.length > 2) {
					si.setImgSignName(oneImgInfoArray[1]);
				}
				// The whole entry string is parsed again; for non-GA types this overwrites
				// keySerial with the entry's field 1, replacing the userInfo value set above.
				this.parserSignData(str, keyType, si);
				siList.add(si);
			}
		}
		return siList;
	}

	/**
	 * 解析取印模和GA认证的印模.
	 *
	 * @param userInfo
	 * @param netFileSignature
	 * @param keyType
	 * @return
	 */
	public List<SealInformation> parseUserAndSignaturesInfo(String userInfo, String netFileSignature, KGServerTypeEnum keyType) {
		return this.parseUserAndSignaturesInfo(userInfo, netFileSignature, null, keyType);
	}

	/**
	 * 获取服务器端电子印章 国密类库.
	 *
	 * @param serverUrl
	 * @param keyType
	 * @param serialNoOrKeySN
	 * @param signatureName
	 * @return
	 */

	public List<SealInformation> getServerGMSeal(String serverUrl, KGServerTypeEnum keyType, String serialNoOrKeySN, String signatureName) {
		IMsgServer imsServer = new IMsgServer();
		imsServer.setCharset("GBK");
		imsServer.SetMsgByName("OPTION", "GETSIGNATUREBYSM2");
		if (KGQueryByEnum.KEYSN == queryBy) {
			imsServer.SetMsgByName("VIRTUALKEYNUMBER", serialNoOrKeySN);
		} else if (KGQueryByEnum.USERCODE == queryBy) {
			imsServer.SetMsgByName("USERCODE", serialNoOrKeySN);
		}
		imsServer.SetMsgByName("SIGNATURENAME", signatureName);
		this.sendPacktToServer(serverUrl, imsServer);
		String userInfo = imsServer.GetMsgByName("USERINFO");
		String netFileSignature = imsServer.GetMsgByName("NETFILESIGNATURES");
		String phone = imsServer.GetMsgByName("PHONE");
		if (netFileSignature != null && !"".equals(netFileSignature)) {
			List<SealInformation> siList = new ArrayList<SealInformation>();
			SealInformation si = null;
			String[] userInfoArr = userInfo.split(",");
			String[] array = netFileSignature.split(";");
			if (array != null && array.length > 0) {
				for (int i = 0; i < array.length; i++) {
					si = new SealInformation();
					si.setImgUserName(userInfoArr[1]);
					si.setKeySN(userInfoArr[0]);
					si.setKeySerial(userInfoArr[0]);//设置唯一标识
					si.setKeyPwd(userInfoArr[3]);
					si.setImgSignPass(userInfoArr[3]);
					si.setImgUnitName(userInfoArr[2]);
					si.setUserCode(userInfoArr[4]);
					si.setPhone(phone);
					String str = array[i];
					String[] oneImgInfoArray = str.split(",");
					// Entry fields: 0 signature ID, 1 name, 2 extension, 3 width, 4 height, 5
					// Base64 seal data, optional 6 type; fields 2 to 4 are read for every entry.
					String signID = oneImgInfoArray[0];
					if (oneImgInfoArray.length > 2) {
						si.setImgSignName(oneImgInfoArray[1]);
					}
					si.setSignSN(signID);
					String x = oneImgInfoArray[3];
					String y = oneImgInfoArray[4];
					String ext = oneImgInfoArray[2];
					si.setImgWidth(x);
					si.setImgHeight(y);
					// An extension given without a dot is normalised, e.g. "gif" becomes ".gif",
					// so the ".kgf" comparison works on both forms.
					if (!ext.contains(".")) {
						ext = "." + ext;
					}
					// Entries with the ".kgf" extension are left out of the returned list
					// entirely.
					if (!".kgf".equals(ext)) {
						String sealData = oneImgInfoArray[5];
						//添加验签
						try {
							KGBase64 Base64 = new KGBase64();
							byte[] decode = Base64.decode(sealData);
							VerifySealUtil verifySealUtil = new VerifySealUtil();
							// The seal structure is checked and verified before the picture is
							// extracted; an IOException from any of these steps aborts the whole
							// call with a RuntimeException rather than skipping the one seal.
							verifySealUtil.asn1SealComplete(DERSequence.getInstance(decode));
							verifySealUtil.verifySeal(decode, null);
							byte[] picData = SealUtil.getSealInfo(decode).getPicData();
							si.setImgValue(picData);
							si.setSealData(sealData);
							si.setImgFileExt(ext);
						} catch (IOException e) {
							throw new RuntimeException("验证电子印章失败：验证电子签章数据失败！");
						}
						if (oneImgInfoArray.length > 6) {
							si.setImgType(oneImgInfoArray[6]);
						}
						siList.add(si);
					}

				}
			}
			return siList;
		} else {
			return null;
		}
	}


	/**
	 * 加载GA 印模数据
	 *
	 * @param serverUrl
	 * @param keySN
	 * @param signName
	 * @return
	 */
	public List<SealInformation> getGAServerSeal(String serverUrl, String keySN, String signName) {
		IMsgServer server = new IMsgServer();
		server.setCharset("GBK");
		server.SetMsgByName("OPTION", "CHECKSIGNBYALL");
		server.SetMsgByName("COMMAND", "GETKEYSIGNINFO");
		server.SetMsgByName("SIGNPRIORPUB", "8");
		server.SetMsgByName("KEYSN", keySN);
		this.sendPacktToServer(serverUrl, server);
		String signPower = server.GetMsgByName("SIGNPOWER");
		List<SealInformation> signList = new ArrayList<SealInformation>();
		// A missing SIGNPOWER gives an empty list, unlike the other seal queries, which return
		// null.
		if (signPower == null) {
			return signList;
		}
		String[] array = signPower.split(";");
		SealInformation sealInformation = null;
		String[] signArray = null;
		for (int i = 0; i < array.length; i++) {
			sealInformation = new SealInformation();
			// GA entry fields: 0 seal serial, 2 Base64 name, 4 extension, 5 width, 6 height, 9
			// image data, 10 Base64 unit name, 12 Base64 user name, so each entry needs at least
			// thirteen fields.
			signArray = array[i].split(",");
			sealInformation.setKeySN(keySN);
			sealInformation.setSignSN(signArray[0]);
			sealInformation.setImgSignName(server.DecodeBase64(signArray[2]));
			sealInformation.setImgUnitName(server.DecodeBase64(signArray[10]));
			sealInformation.setImgUserName(server.DecodeBase64(signArray[12]));
			sealInformation.setImgFileExt(signArray[4]);
			sealInformation.setImgWidth(signArray[5]);
			sealInformation.setImgHeight(signArray[6]);
			// Only field 9 is passed on, and decodeGaImage drops its first 65 characters before
			// decoding.
			this.parserSignData(signArray[9], KGServerTypeEnum.GA, sealInformation);
			signList.add(sealInformation);
		}
		return signList;
	}

	/**
	 * 解析印模数据.
	 *
	 * @param signData
	 * @param keyType
	 * @param si
	 */
	public void parserSignData(String signData, KGServerTypeEnum keyType, SealInformation si) {
		// An empty string leaves si untouched.
		if (!"".equalsIgnoreCase(signData)) {
			if (KGServerTypeEnum.GA == keyType) {
				this.decodeGaImage(signData, si);
			} else {
				// Non-GA entries share one layout: 0 sign serial, 1 key serial, 2 extension, 3
				// width, 4 height, 5 encoded image, optional 6 type; e.g. "S1,K1,.gif,120,80,..."
				// gives fileName "K1.gif", width "120", height "80".
				String[] base64DataArray = signData.split(",");
				si.setFileName(base64DataArray[1] + base64DataArray[2]);
				si.setSignSN(base64DataArray[0]);
				si.setKeySerial(base64DataArray[1]);
				si.setImgFileExt(base64DataArray[2]);
				si.setImgWidth(base64DataArray[3]);
				si.setImgHeight(base64DataArray[4]);
				// 根据印章文件类型判断解析数据方法
				if (KGServerTypeEnum.AUTO == keyType) {
					// AUTO inspects the data: a prefix equal to the upper-case MD5 of the key
					// serial already set by the caller means the offset-table layout, a sign
					// serial starting with "{" means the fixed table over the whole field, and
					// anything else means a leading 65-character table.
					String signSN = si.getSignSN();
					String md5KeySN = MD5.stringToMD5(si.getKeySN(), "UTF-8").toUpperCase();
					if (base64DataArray[5].startsWith(md5KeySN)) {
						this.decodeImageWithOffsetTable(base64DataArray[5], si);
					} else {
						if (signSN.startsWith("{")) {
							this.decodeImageWithTable(base64DataArray[5], "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=", si);
						} else {
							this.decodeSealData(base64DataArray[5], si);
						}
					}
				} else {
					//根据类型判断,如果是服务器端电子印章.解析方式不同
					if (KGServerTypeEnum.NET == keyType) {
						this.decodeSealData(base64DataArray[5], si);
					} else {
						// NET seals carry their table at the start; every other non-AUTO type uses
						// the offset layout.
						this.decodeImageWithOffsetTable(base64DataArray[5], si);
					}
				}
				// Decoding comes first because a ".bmp" image is stored compressed and is inflated
				// from the decoded bytes.
				if (".bmp".equals(si.getImgFileExt())) {
					byte[] imgBytes = this.inflate(si.getImgValue());
					si.setImgValue(imgBytes);
				}
				if (base64DataArray.length > 6) {
					si.setImgType(base64DataArray[6]);
				}
			}
		}
	}

	/**
	 * 根据服务器端电子印章  解析印模值.
	 *
	 * @param imgBase64Data
	 * @param si
	 */
	private void decodeSealData(String imgBase64Data, SealInformation si) {
		// The first 65 characters form the decoding table and the rest is the image, e.g. a
		// 165-character field gives a 65-character table and 100 image characters; the field must
		// be at least 65 characters long.
		String base64Table = imgBase64Data.substring(0, 65);
		String image = imgBase64Data.substring(65);
		si.setImgTableBase64(base64Table);
		this.decodeImageWithTable(image, base64Table, si);
	}

	/**
	 * 解析GA 印模值.
	 *
	 * @param signData
	 * @param si
	 */
	private void decodeGaImage(String signData, SealInformation si) {
		String base64Table = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		// The table is fixed and the first 65 characters of the data are skipped, so their content
		// is not used.
		String image = signData.substring(65);
		si.setImgTableBase64(base64Table);
		this.decodeImageWithTable(image, base64Table, si);
	}

	/**
	 * 从纯文本中解密表和印模数据,共用.
	 *
	 * @param base64Data
	 * @param si
	 */
	private void decodeImageWithOffsetTable(String base64Data, SealInformation si) {
		// Characters 0 to 31 are skipped, 32 to 96 form the 65-character table, and 97 onward is
		// the image; a 200-character field leaves 103 image characters.
		String basic64Table = base64Data.substring(32, 97);
		String imgBase64 = base64Data.substring(97);
		si.setImgTableBase64(basic64Table);
		this.decodeImageWithTable(imgBase64, basic64Table, si);
	}

	/**
	 * 根据解密表解密印模数据.
	 *
	 * @param imgBase64
	 * @param basic64Table
	 * @param si
	 */
	private void decodeImageWithTable(String imgBase64, String basic64Table, SealInformation si) {
		// A new decoder per call keeps one seal's custom table from affecting the next decode.
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(basic64Table);
		byte[] imgBytes = base64.decode(imgBase64);
		si.setImgValue(imgBytes);
	}

	private byte[] inflate(byte[] imgByte) {
		// The first 4 bytes are dropped and the rest is read as a zlib stream, so 104 decoded
		// bytes give 100 compressed bytes; the input must hold at least 4 bytes.
		byte[] srcbyte = new byte[imgByte.length - 4];
		System.arraycopy(imgByte, 4, srcbyte, 0, srcbyte.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream i = null;
		try {
			i = new InflaterInputStream(new ByteArrayInputStream(srcbyte));
			int size;
			byte[] b = new byte[1024];
			while ((size = i.read(b)) != -1) {
				out.write(b, 0, size);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				i.close();
			} catch (IOException e) {
			}
		}
		return out.toByteArray();
	}

	/**
	 * 保存日志 操作日志
	 *
	 * @param serverUrl
	 * @param logEntity
	 */
	public void saveLog(String serverUrl, LogEntity logEntity) {
		// Every LogEntity value is copied as it stands, nulls included; OPTION is fixed to SAVELOG
		// here, so the entity's version, option and xmlParam are not sent.
		IMsgServer isMsgServer = new IMsgServer();
		isMsgServer.SetMsgByName("DBSTEP", "DBSTEP");
		isMsgServer.SetMsgByName("OPTION", "SAVELOG");
		isMsgServer.SetMsgByName("KEYSN", logEntity.getKeySN());
		isMsgServer.SetMsgByName("SIGNSN", logEntity.getSignSN());
		isMsgServer.SetMsgByName("LOGSORT", logEntity.getLogSort());
		isMsgServer.SetMsgByName("LOGTYPE", logEntity.getLogType());
		isMsgServer.SetMsgByName("LOGIP", logEntity.getLogIP());
		isMsgServer.SetMsgByName("LOGMEMO", logEntity.getLogMemo());
		isMsgServer.SetMsgByName("DOCUMENTID", logEntity.getDocumentID());
		isMsgServer.SetMsgByName("DOCUMENTNAME", logEntity.getDocumentName());
		isMsgServer.SetMsgByName("EXTPARAM1", logEntity.getExtparam1());
		isMsgServer.SetMsgByName("EXTPARAM2", logEntity.getExtparam2());
		this.sendPacktToServer(serverUrl, isMsgServer);
	}

	/**
	 * 消息传递接口.
	 *
	 * @param serverUrl
	 * @param imsServer
	 */
	public void sendPacktToServer(String serverUrl, IMsgServer imsServer) {
		OutputStream out = null;
		InputStream in = null;
		// These session fields are added to whatever message the caller built, so callers do not
		// set them themselves.
		imsServer.SetMsgByName("DBSTEP", "DBSTEP");
		imsServer.SetMsgByName("AUTHORIZECODE", this.authorizeCode);
		imsServer.SetMsgByName("LOCALE", language.toString());
		// init replaces the process-wide default HTTPS socket factory on every call, which affects
		// all HttpsURLConnection users in the JVM.
		HttpURLConnection conn = null;
        /*for https ssl*/
		init();
		try {
			conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Connect and read each wait up to 10 seconds before failing with an IOException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.connect();
			out = conn.getOutputStream();
			out.write(imsServer.MsgVariant());
			out.flush();
			in = conn.getInputStream();
			byte[] data = readResponse(in);
			// The request fields are cleared before the reply is loaded, so after return the same
			// object holds only the reply for the caller to read.
			imsServer.MsgTextClear();
			imsServer.MsgVariant(data);
			// A non-empty error text in the reply becomes a KGServerInterfaceErrorException, so
			// callers that return normally only see replies without an error.
			if (imsServer.MsgError() != null && !"".equals(imsServer.MsgError())) {
				throw new KGServerInterfaceErrorException(imsServer.MsgError());
			}
		} catch (ConnectException e) {
			// A refused connection is reported with the URL; other I/O errors, timeouts included,
			// are wrapped in a plain RuntimeException.
			throw new KGServerInterfaceErrorException("请求 " + serverUrl + " 地址失败！", e);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			closeQuietly(out);
			closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 初始化https请求,使用平台默认的证书验证.
	 */
	public static void init() {
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, null, new SecureRandom());
			// A TLS context initialised with null managers uses the JVM's default key and trust
			// material.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads until end of stream in 1024-byte chunks, so the whole reply is held in memory.
	 */
	private byte[] readResponse(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedInputStream bufferedInput = new BufferedInputStream(in);
		int count = 1;
		byte[] buf = new byte[1024];
		while ((count = bufferedInput.read(buf)) != -1) {
			bos.write(buf, 0, count);
		}
		return bos.toByteArray();
	}

	/**
	 * Close failures are ignored so that cleanup in finally does not replace the exception already
	 * in flight.
	 */
	private void closeQuietly(Closeable close) {
		try {
			if (close != null) {
				close.close();
			}
		} catch (IOException e) {
		}
		;
	}

}
