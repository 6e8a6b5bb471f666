/*
 * Gets a signature and signing certificate from a remote service through KGHttpUtils, sending the
 * URL, key serial number, message and encryption algorithm. It caches the returned certificate
 * bytes and the optional certificate chain. getCertificate reuses that cache, or fetches it with a
 * null message when sign has not run yet, and then parses the X.509 certificates and records their
 * validity window. getStartTime and getEndTime stay null until getCertificate has run. The hash
 * algorithm is stored and reported but is never sent to the service.
 */
package com.almetix.pdf.signinter;

import com.alibaba.fastjson.JSONArray;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGHttpUtils;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Map;

public class DigitalSignatureByServer implements DigitalSignature {

	private static final String DEFAULT_ENCRYPTIONALGORITHM = "RSA";//默认的非对称加密算法
	private static final String DEFAULT_HASHALGORITHM = "SHA-1";//默认的摘要算法
	/**
	 * Sent with every request; it is RSA unless setEncryptionAlgorithm changes it before sign or
	 * getCertificate is called.
	 */
	private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;//数字签名使用的非对称加密算法 默认使用RSA算法
	private String hashAlgorithm = DEFAULT_HASHALGORITHM;//使用的摘要算法 默认使用SHA1

	private String url;
	private String keySN;
	private byte[] certBytes;
	/**
	 * Entries come from the reply's JSON array, and each must be a Base64 certificate string. A
	 * later reply with no chain leaves an earlier array in place.
	 */
	private Object[] chainArray;

	private KGHttpUtils httpUtils = new KGHttpUtils();
	private String startTime;
	private String endTime;
	
	public DigitalSignatureByServer(String url,String keySN) {
		this.url = url;
		this.keySN = keySN;
	}

	@Override
	@SuppressWarnings("unchecked")
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		Map<String, Object> map = httpUtils.sign(this.url, this.keySN, message,this.encryptionAlgorithm);
		String chainContent = (String) map.get("chain");
		// A missing or empty chain leaves chainArray unchanged, so getCertificate falls back to
		// the single signing certificate.
		if (chainContent != null && !"".equals(chainContent)) {
			JSONArray jsonArray = (JSONArray) JSONArray.parse(chainContent);
			chainArray = jsonArray.toArray();
		}
		certBytes = (byte[]) map.get("certBytes");
		return (byte[]) map.get("signData");
	}

	@Override
	public X509Certificate[] getCertificate() {
		// The service is called only when nothing is cached; setCertBytes can fill the cache
		// beforehand and skip the request.
		if(this.certBytes==null){
			Map<String, Object> map = httpUtils.sign(this.url, this.keySN, null,this.encryptionAlgorithm);
			this.certBytes = (byte[]) map.get("certBytes");
			String chainContent = (String) map.get("chain");
			if (chainContent != null && !"".equals(chainContent)) {
				JSONArray jsonArray = (JSONArray) JSONArray.parse(chainContent);
				chainArray = jsonArray.toArray();
			}
		}
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			X509Certificate x509Certificates[] = null;
			X509Certificate x509Certificate = (X509Certificate) factory
					.generateCertificate(new ByteArrayInputStream(this.certBytes));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			startTime = sdf.format(x509Certificate.getNotBefore());
			endTime = sdf.format(x509Certificate.getNotAfter());
			// With a chain present, the result holds only the chain certificates in reply order,
			// and the signing certificate parsed above supplies just the validity dates.
			if(this.chainArray!=null){
				KGBase64 base64 = new KGBase64();
				x509Certificates = new X509Certificate[chainArray.length];
				for (int i = 0; i < this.chainArray.length; i++) {
					X509Certificate x509Cer = (X509Certificate) factory
							.generateCertificate(new ByteArrayInputStream(base64.decode((String) this.chainArray[i])));
					x509Certificates[i] = x509Cer;
				}
				return x509Certificates;
			}else{
				x509Certificates = new X509Certificate[] { x509Certificate } ;
				return x509Certificates;
			}
		} catch (Exception e) {
			// Any parse failure, such as bad Base64 or a chain entry that is not a string, reaches
			// the caller as a RuntimeException wrapping the cause.
			throw new RuntimeException(e.getMessage(),e);
		}
	}
	
	
	/**
	 * 获取证书开始有效时间,请在调用getCertificate()方法后执行
	 * @return 开始有效时间 格式为 yyyy-MM-dd HH:mm:ss
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * 获取证书截止有效时间,请在调用getCertificate()方法后执行
	 * @return 截止有效时间 格式为 yyyy-MM-dd HH:mm:ss
	 */
	public String getEndTime() {
		return endTime;
	}

	public void setEncryptionAlgorithm(String encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}


	@Override
	public String getEncryptionAlgorithm() {
		return this.encryptionAlgorithm;
	}
	
	@Override
	public String getHashAlgorithm() {
		return this.hashAlgorithm;
	}
	
	public byte[] getCertBytes() {
		return certBytes;
	}
	
	public void setCertBytes(byte[] certBytes) {
		this.certBytes=certBytes;
	}
}
