/*
 * Signs data through a signing server reached with an app id and secret, and records the
 * certificate chain the server returns with each signature. Every sign call replaces the stored
 * certificates, and the validity dates too when no chain comes back. The first getCertificate call
 * triggers a sign call with a null message, so certificates are available before any real signing.
 * signSN is sent with every request, so it only affects calls made after it is set.
 */
package com.almetix.pdf.signinter;

import com.alibaba.fastjson.JSONArray;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * <p>Description: 通过签名服务器签名类</p>
 */
public class DigitalSignatureByServer implements DigitalSignature {

	private static final String defaultEncryptionAlgorithm= "RSA";
	private static final String defaultHashAlgorithm= "SHA-1";

	private String encryptionAlgorithm = defaultEncryptionAlgorithm;
	private String hashAlgorithm = defaultHashAlgorithm;

	private String appId;
	private String appSecret;
	private X509Certificate[] certificates;
	private String signSN;
	private KGHttpUtils httpUtils = new KGHttpUtils();
	//证书开始时间
	private String startTime;
	//证书结束时间
	private String endTime;

	public DigitalSignatureByServer(String appId,String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	@Override
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		Map signMap= httpUtils.sign(appId, appSecret, signSN, message, encryptionAlgorithm);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// An absent or empty chain falls back to the single certificate in certBytes, and only
		// this branch sets startTime and endTime.
		if (signMap.get("chain") == null || "".equals(signMap.get("chain"))) {
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) signMap.get("certBytes")));
			startTime= KGDateUtils.dateTime(cert.getNotBefore());
			endTime=KGDateUtils.dateTime(cert.getNotAfter());
			certificates=new X509Certificate[] { cert };
		}else{
			// Otherwise the chain is a JSON array of Base64 strings decoded in order, so a
			// three-entry array yields a three-element certificate array in the same order.
			Object[] chain= JSONArray.parseArray((String) signMap.get("chain")).toArray();
			certificates=new X509Certificate[chain.length];
			KGBase64 base64=new KGBase64();
			for (int i = 0; i < chain.length; i++) {
				byte[] encoded = base64.decode((String) chain[i]);
	            ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
	            X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
	            certificates[i] = cert;
			}
		}
		return (byte[]) signMap.get("signData");
	}

	@Override
	public X509Certificate[] getCertificate(){
		// The server is contacted here only while no sign call has yet stored certificates.
		if (certificates == null) {
			try {
				sign(null); // 签名前从签名服务器取得证书
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
		return certificates;
	}
	
	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/** 当前签名者签名算法 */
	@Override
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}
	/** 当前签名Hash算法 */
	@Override
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}
}
