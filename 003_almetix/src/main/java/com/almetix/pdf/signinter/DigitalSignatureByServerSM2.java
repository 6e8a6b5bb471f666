/*
 * Signs a message with SM2 through a remote service via KGHttpUtils and keeps the returned
 * certificate bytes for getCert. With client verification off, the raw signature data is returned.
 * After setClientVerify(true), the Base64 certificate and the signature are combined by
 * DisposeSigndataToClient.spellSignadata. The certificate and algorithm getters return null even
 * though SM2 is the algorithm sent.
 */
package com.almetix.pdf.signinter;

import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

public class DigitalSignatureByServerSM2 implements DigitalSignatureCertBytes {

	private static final String DEFAULT_ENCRYPTIONALGORITHM = "SM2";//默认的非对称加密算法
	private String url;
	private String keySN;
	
	private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;

	private byte[] cert;
	private boolean clientVerify=false;//是否客户端验签
	public DigitalSignatureByServerSM2(String url,String keySN) {
		this.url = url;
		this.keySN = keySN;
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
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		KGHttpUtils httpUtils = new KGHttpUtils();
		Map<String, Object> map = httpUtils.sign(this.url, this.keySN, message,this.encryptionAlgorithm);
		// Replaced on each sign call, so it is null until the first one.
		this.cert = (byte[]) map.get("certBytes");
		if(!clientVerify){
			return (byte[]) map.get("signData");
		}else{
			KGBase64 base64 = new KGBase64();
			byte[] ret_data = null;
			try {
				// An IOException from combining the certificate and signature is rethrown
				// unchecked.
				ret_data = DisposeSigndataToClient.spellSignadata(base64.encode((byte[]) map.get("certBytes")), (byte[]) map.get("signData"));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return ret_data;
		}
	}
	
	@Override
	public byte[] getCert() {
		return this.cert;
	}

	public void setClientVerify(boolean clientVerify) {
		this.clientVerify = clientVerify;
	}
}
