/*
 * Signs data with SM2 through a signing server identified by URL and app id, caching the
 * certificate bytes and any chain from the last response. getCertificate builds X.509 certificates
 * from that cache, and asks the server for one signature over a fixed payload when nothing has
 * been signed yet.
 */
package com.almetix.pdf.signinter;

import com.alibaba.fastjson.JSONArray;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * 基于签名服务器提供的签名方法
 */
public class DigitalSignatureSM2ByServer extends DigitalSignatureSM2 {

	private static final String defaultAlgorithm = "SM2";
	private String serverUrl;
	private String appId;
	private byte[] certBytes;
	private Object[] chain;
	private String signSN;
	private KGHttpUtils httpUtils = new KGHttpUtils();

	public DigitalSignatureSM2ByServer(String serverUrl,String appId ) {
		this.serverUrl = serverUrl;
		this.appId = appId;
	}

	@Override
	public byte[] sign(byte[] bytes) throws GeneralSecurityException {
		Map signMap = httpUtils.sign(serverUrl, appId,signSN,bytes, defaultAlgorithm);
		String chainString = (String) signMap.get("chain");
		// An absent or empty chain keeps whatever chain an earlier call stored, while certBytes is
		// replaced on every call.
		if (chainString != null && !"".equals(chainString)) {
			chain=((JSONArray) JSONArray.parse(chainString)).toArray();
		}
		certBytes = (byte[]) signMap.get("certBytes");
		return (byte[]) signMap.get("signData");
	}

	@Override
	public X509Certificate[] getCertificate() {
		if(certBytes==null){
			// 尚未签名时，通过一次签名请求获取证书
			Map signMap = httpUtils.sign(serverUrl, appId, signSN, "1".getBytes(), defaultAlgorithm);
			certBytes = (byte[]) signMap.get("certBytes");
			String chainString = (String) signMap.get("chain");
			if (chainString != null && !"".equals(chainString)) {
				chain=((JSONArray) JSONArray.parse(chainString)).toArray();
			}
		}
		X509Certificate[] chainCert = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "KGBC");
			X509Certificate cert1 = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certBytes));
			// Without a chain the result holds only the signer certificate. With one, the array
			// holds only the decoded chain entries, so the signer certificate appears only if the
			// server included it.
			if(chain==null){
				chainCert = new X509Certificate[]{cert1};
			}else{
				chainCert = new X509Certificate[chain.length];
				KGBase64 base64 = new KGBase64();
				for(int i=0;i < chain.length;i++) {
					chainCert[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(base64.decode((String) chain[i])));
				}
			}
		} catch (Exception e) {
			// Any parsing or provider failure surfaces as an unchecked exception carrying the
			// original message.
			throw new RuntimeException(e.getMessage(), e);
		}
		return chainCert;
	}

	public String getSignSN() {
		return signSN;
	}

	public void setSignSN(String signSN) {
		this.signSN = signSN;
	}
}
