/*
 * Signs data with SM2 through a signing server and keeps the certificate bytes the server returns,
 * which getCert exposes after a sign call. Its certificate and algorithm getters return null.
 */
package com.almetix.pdf.signinter;

import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * 基于签名服务器提供的签名方法
 */
public class DigitalSignatureByServerSM2 implements DigitalSignatureCertBytes {

	private static final String defaultAlgorithm = "SM2";
	private String serverUrl;
	private String appId;
	private String signAlgorithm = defaultAlgorithm;
	/**
	 * Selects the output format of sign; false by default.
	 */
	private boolean clientVerify = false;
	private byte[] certBytes;

	public DigitalSignatureByServerSM2(String serverUrl, String appId) {
		this.serverUrl = serverUrl;
		this.appId = appId;
	}

	@Override
	public X509Certificate[] getCertificate() {
		return null;
	}

	@Override
	public String getHashAlgorithm() {
		return null;
	}

	@Override
	public String getEncryptionAlgorithm() {
		return null;
	}

	@Override
	public byte[] sign(byte[] bytes) throws GeneralSecurityException {
		Map signMap = new KGHttpUtils().sign(serverUrl, appId, bytes, signAlgorithm);
		certBytes = (byte[])signMap.get("certBytes");
		KGBase64 base64=new KGBase64();
		if(!clientVerify) {
			// Default output: the server signature encoded to Base64 and returned as the bytes of
			// that text.
			return base64.encode((byte[])signMap.get("signData")).getBytes();
		}else{
			byte[] signdata = null;
			try {
				// With client verification on, DisposeSigndataToClient combines the Base64
				// certificate with the raw signature, and its result is returned instead.
				signdata = DisposeSigndataToClient.spellSignadata(base64.encode((byte[])signMap.get("certBytes")), (byte[])signMap.get("signData"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return signdata;
		}
	}

	@Override
	public byte[] getCert(){
        return certBytes;
	}

	public boolean isClientVerify() {
		return clientVerify;
	}

	public void setClientVerify(boolean clientVerify) {
		this.clientVerify = clientVerify;
	}

}
