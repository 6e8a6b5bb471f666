/*
 * Talks to a signing server by posting IMsgServer messages over HTTP. Each public operation fills
 * named fields, then sendPacktToServer sends them, reads the whole reply back into the same
 * IMsgServer and throws if the server reports an error. The caller then reads the reply fields.
 * getServerSeal turns the reply into one SealInformation per seal entry, decoding each seal image
 * with a Base64 alphabet carried in that entry. The queryBy setting decides which field carries
 * the identifier in that lookup, and text is exchanged in GBK.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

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
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KGHttpUtils {
	public static final String DELETESEAL = "14";

	//服务器客户端数据编码
	private static final String CHARSET = "GBK";

	/*KEYSN:默认查询方式，按key编号查询
	 *  USERCODE: 按证书唯一标识码查询
	 **/
	private KGQueryByEnum queryBy  = KGQueryByEnum.KEYSN;

	public KGQueryByEnum getQueryBy() {
		return queryBy;
	}

	public void setQueryBy(KGQueryByEnum queryBy) {
		this.queryBy = queryBy;
	}

	/**
	 * Passes userCode as null, so modifyUserPwd sends the key number under KEYSN.
	 */
	public void modifyUserPwdByKeySN(String url,String keySN,String originalPwd,String newPwd)throws Exception{
		modifyUserPwd(url,keySN,null,originalPwd,newPwd);
	}

	/**
	 * Passes keySN as null, so modifyUserPwd takes the USERCODE branch.
	 */
	public void modifyUserPwdByUserCode(String url,String userCode,String originalPwd,String newPwd)throws Exception{
		modifyUserPwd(url,null,userCode,originalPwd,newPwd);
	}
	/**
	 * 修改签章用户的密码
	 * @param url
	 * @param keySN
	 * @param originalPwd 原密码
	 * @param newPwd 新密码
	 */
	private void modifyUserPwd(String url,String keySN, String userCode,String originalPwd,String newPwd)throws Exception{
		// The whole new password must match the class at 6 to 16 characters. Otherwise nothing is
		// sent and an IllegalArgumentException is thrown.
		Pattern p = Pattern.compile("[0-9a-zA-z,!,@,#,$,%,^,&,*,~]{6,16}");
		Matcher m = p.matcher(newPwd);
		if(m.matches()){
			IMsgServer msgServer =new IMsgServer();
			msgServer.setCharset(CHARSET);
			msgServer.SetMsgByName("OPTION", "MODIFYVIRTUALPASSWORD2");
			if(keySN!=null){
				msgServer.SetMsgByName("KEYSN", keySN);
			}else{
				msgServer.SetMsgByName("USERCODE", userCode);
			}

			msgServer.SetMsgByName("PASSWORD",originalPwd);
			msgServer.SetMsgByName("NEWPWD", newPwd);
			// A server-side failure surfaces as a RuntimeException from sendPacktToServer; no
			// reply field is read afterwards.
			sendPacktToServer(url,msgServer);
		}else{
			throw new IllegalArgumentException("密码必须为数字英文字母等，不能使用中文.且密码长度为6-16位.");
		}
	}

	/**
	 * 获取服务器签章用户的证书和签名的值
	 * @param url
	 * @param keySN
	 * @param text 需要签名的值
	 * @return
	 * @throws CertificateException
	 */
	public Map<String, Object> sign(String url,String keySN, byte[] text) throws CertificateException{
		IMsgServer msgServer =new IMsgServer();
		KGBase64 base64 = new KGBase64();
		msgServer.setCharset(CHARSET);
		msgServer.SetMsgByName("OPTION", "SIGNCONTEXT");
		msgServer.SetMsgByName("KEYSN", keySN);
		// A null text is sent as an empty CERTTEXT instead of being encoded.
		msgServer.SetMsgByName("CERTTEXT",text==null?"":base64.encode(text));
		sendPacktToServer(url,msgServer);
		// Only a STATUS of exactly "OK" counts as success. The reply then holds a Base64 X.509
		// certificate in CERTCONTEXT and the signature in SIGNRESULT, which are returned under the
		// keys "certificate" and "signData".
		if("OK".equals(msgServer.GetMsgByName("STATUS"))){
			byte[] cert = base64.decode(msgServer.GetMsgByName("CERTCONTEXT"));
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert));
			byte[] signData = base64.decode(msgServer.GetMsgByName("SIGNRESULT"));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("certificate", certificate);
			map.put("signData", signData);
			return map;
		}else{
			// Reached when the reply carried no error text but STATUS is not OK.
			throw new RuntimeException(keySN+" : " + msgServer.MsgError());
		}
	}

	public List<SealInformation> getServerSeal(String url,KGServerTypeEnum serverTypeEnum,String keySN,String sealName) {
		IMsgServer msgServer = new IMsgServer();
		msgServer.setCharset(CHARSET);
		msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
		// If queryBy is null, neither identifier field is set.
		if(KGQueryByEnum.KEYSN==queryBy){
			msgServer.SetMsgByName("VIRTUALKEYNUMBER", keySN);
		}else if (KGQueryByEnum.USERCODE==queryBy){
			msgServer.SetMsgByName("USERCODE", keySN);
		}
		msgServer.SetMsgByName("SIGNATURENAME", sealName);
		sendPacktToServer(url,msgServer);
		String userInfo = msgServer.GetMsgByName("USERINFO");
		String netFileSignatures = msgServer.GetMsgByName("NETFILESIGNATURES");
		// A missing or empty seal list gives null rather than an empty list; KGElectronicSeal
		// handles both cases the same way.
		if (netFileSignatures == null || "".equals(netFileSignatures)) {
			return null;
		}
		List<SealInformation> list = new ArrayList<SealInformation>();
		// USERINFO is read by position: 0 is the key number, 1 the user name, 2 the unit name and
		// 3 the password. Every seal built from this reply shares these values.
		String[] tmp  = userInfo.split(",");
		String[] signDatas = netFileSignatures.split(";");
		String signData = null;
		SealInformation sealInformation = null;
		if (signDatas == null || signDatas.length <= 0) {
			return list;
		}
		for (int i = 0; i < signDatas.length; i++) {
			sealInformation = new SealInformation();
			sealInformation.setImgUserName(tmp[1]);
			sealInformation.setKeySN(tmp[0]);
			// parserSignData later overwrites this keySerial with field 1 of the seal entry.
			sealInformation.setKeySerial(tmp[0]);//设置证书唯一标识
			sealInformation.setKeyPwd(tmp[3]);
			sealInformation.setImgSignPass(tmp[3]);
			sealInformation.setImgUnitName(tmp[2]);
			signData = signDatas[i];
			String[] signParams = signData.split(",");
			// The seal name is taken from the entry's second comma field only when the entry has
			// more than two fields.
			if(signParams.length>2){
				sealInformation.setImgSignName(signParams[1]);
			}

			// An empty entry skips parsing but is still added, holding only the user fields.
			parserSignData(signData,serverTypeEnum, sealInformation);
			list.add(sealInformation);
		}

		return list;

	}

	/**
	 * A seal entry has comma fields 0 sign number, 1 name, 2 image extension, 3 width, 4 height
	 * and 5 encoded image. The file name joins fields 1 and 2, so "A" and "B" give "AB".
	 */
	private void parserSignData(String signData,KGServerTypeEnum serverTypeEnum, SealInformation sealInformation) {
		if (!"".equalsIgnoreCase(signData)) {
			String[] tmp = signData.split(",");
			sealInformation.setFileName(tmp[1] + tmp[2]);
			sealInformation.setSignSN(tmp[0]);
			sealInformation.setKeySerial(tmp[1]);
			sealInformation.setImgFileExt(tmp[2]);
			sealInformation.setImgWidth(tmp[3]);
			sealInformation.setImgHeight(tmp[4]);

			// AUTO picks the layout from the data: if field 5 starts with the sign number it is
			// parsed as the NET layout, otherwise as the byte layout. Any type other than AUTO or
			// NET uses the byte layout.
			if (KGServerTypeEnum.AUTO==serverTypeEnum) {
				String signSN = sealInformation.getSignSN();
				if (tmp[5].startsWith(signSN)) {
					parserSignData4NET(tmp[5], sealInformation);
				}else{
					parserSignData2byte(tmp[5], sealInformation);
				}
			}else if (KGServerTypeEnum.NET==serverTypeEnum) {
				parserSignData4NET(tmp[5], sealInformation);
			}else{
				parserSignData2byte(tmp[5], sealInformation);
			}

		}
	}

	private void parserSignData4NET(String signData, SealInformation sealInformation) {
		// In the NET layout the first 65 characters are this seal's Base64 alphabet and the rest
		// is the image encoded with it. A string shorter than 65 characters throws
		// StringIndexOutOfBoundsException.
		String base64Table = signData.substring(0, 65);
		String imageData = signData.substring(65);
		sealInformation.setImgTableBase64(base64Table);
		parserImageData(imageData, base64Table, sealInformation);
	}

	private void  parserSignData2byte(String signData, SealInformation sealInformation) {
		// The byte layout skips a 32-character prefix, takes characters 32 to 96 (65 of them) as
		// the alphabet, and decodes the image from index 97.
		String base64Table = signData.substring(32, 97);
		String imageData = signData.substring(97);
		sealInformation.setImgTableBase64(base64Table);
		parserImageData(imageData, base64Table, sealInformation);
	}

	private void parserImageData(String imageData, String base64Table, SealInformation sealInformation) {
		// Each call uses its own KGBase64, so the seal's table is set only on that instance.
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(base64Table);
		sealInformation.setImgValue(base64.decode(imageData));
	}

	/**
	 * Only a server error raises here; no reply field is read.
	 */
	public void saveLog(String url,LogEntity logEntity){
		IMsgServer msgServer = new IMsgServer();
		msgServer.SetMsgByName("DBSTEP", "DBSTEP");
		msgServer.SetMsgByName("OPTION", "SAVELOG");
		msgServer.SetMsgByName("KEYSN",logEntity.getKeySN());
		msgServer.SetMsgByName("SIGNSN",logEntity.getSignSN());
		msgServer.SetMsgByName("LOGSORT", logEntity.getLogSort());
		msgServer.SetMsgByName("LOGTYPE", logEntity.getLogType());
		msgServer.SetMsgByName("LOGIP", logEntity.getLogIP());
		msgServer.SetMsgByName("LOGMEMO", logEntity.getLogMemo());
		msgServer.SetMsgByName("DOCUMENTID", logEntity.getDocumentID());
		msgServer.SetMsgByName("DOCUMENTNAME", logEntity.getDocumentName());
		msgServer.SetMsgByName("EXTPARAM1", logEntity.getExtparam1());
		msgServer.SetMsgByName("EXTPARAM2", logEntity.getExtparam2());
		sendPacktToServer(url,msgServer);
	}

	private void sendPacktToServer(String url,IMsgServer msgServer) {
		OutputStream outStream = null;
		InputStream inputStream = null;
		// Every request gets the DBSTEP field before it is packed, so callers need not set it.
		msgServer.SetMsgByName("DBSTEP", "DBSTEP");
		try {
			URL objUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) objUrl.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.connect();
			outStream = connection.getOutputStream();
			byte[] databytes = msgServer.MsgVariant();
			// The packed request is written in one piece and flushed before the response stream is
			// opened.
			outStream.write(databytes);
			outStream.flush();

			inputStream = connection.getInputStream();
			byte[] packData = readPack(inputStream);
			connection.disconnect();

			msgServer.MsgTextClear();
			// The same IMsgServer object receives the reply, which is how callers read reply
			// fields after this method returns.
			msgServer.MsgVariant(packData);
			// Any non-empty error text in the reply becomes a RuntimeException. URL and I/O
			// failures are also wrapped as RuntimeException, so callers see no checked exception.
			if (msgServer.MsgError() != null && !"".equals(msgServer.MsgError())) {
				throw new RuntimeException("签章服务器消息：" + msgServer.MsgError());
			}
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(outStream);
			close(inputStream);
		}
	}

	/**
	 * Reads until end of stream, 1024 bytes at a time, so the whole reply is held in memory.
	 */
	private byte[] readPack(InputStream is) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
		byte[] buf = new byte[1024];
		int length = -1;

		while ((length = bufferedInputStream.read(buf)) != -1) {
			byteArrayOutputStream.write(buf, 0, length);
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Errors on close are swallowed so they cannot replace the result or the exception already
	 * under way.
	 */
	private void close(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {

		}
	}
}
