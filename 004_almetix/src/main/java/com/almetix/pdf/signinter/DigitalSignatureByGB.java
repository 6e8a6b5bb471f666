/*
 * Signs a message through a remote stamp system using SM3 and SM2, and keeps the signer
 * certificate taken from the returned signature for later certificate queries. A new connector is
 * built from the stored settings on each sign call, so values passed to setDoSm3 or setQrCodeUid
 * take effect on the next call. getCertificate and getCert return null until a sign call has
 * succeeded.
 */
package com.almetix.pdf.signinter;

import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.utils.ConnectStampSystemUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;

/**
 * <p>Description: 通过电子签章系统签名类,国标</p>
 */
public class DigitalSignatureByGB implements DigitalSignatureCertBytes {

	private String serverUrl;
	private String appSecret;
	private String appId;
	private String sealCode;
	private String orderId;
	
	private String title;
	/**
	 * Passed unchanged to the connector on each sign call; starts as "1".
	 */
	private String doSm3="1";
	
	private byte[] signCert;
	private byte[] sesSignature;
	private String qrCodeUid;
	
	public DigitalSignatureByGB(String serverUrl,String appSecret,String appId,String sealCode,String orderId,String title) {
		this.serverUrl = serverUrl;
		this.appSecret = appSecret;
		this.appId = appId;
		this.sealCode = sealCode;
		this.orderId = orderId;
		this.title = title;
	}

	@Override
	public String getHashAlgorithm() {
		return "SM3";
	}

	@Override
	public String getEncryptionAlgorithm() {
		return "SM2";
	}

	@Override
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		try {
			ConnectStampSystemUtil util = new ConnectStampSystemUtil(serverUrl, appSecret, appId, sealCode, orderId, title, doSm3);
			util.setQrCodeUid(qrCodeUid);
			String signData = util.textSign(message).getString("sigData");	// BASE64格式
			ASN1Primitive derObject = ASN1Primitive.fromByteArray(new KGBase64().decode(signData));
			// The decoded signature is read as an ASN.1 sequence whose second element is an octet
			// string holding the DER-encoded signer certificate; this overwrites any certificate
			// stored by an earlier call.
			signCert =  ((DEROctetString)((ASN1Sequence)derObject).getObjectAt(1)).getOctets();
			// The caller receives the Base64 text as UTF-8 bytes, not the decoded binary
			// signature.
			return signData.getBytes("UTF-8");	// 返回签名Base64字节数组
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public X509Certificate[] getCertificate() {
		X509Certificate[] chain = null;
		if (signCert != null) {
			X509Certificate cert = null;
			try{
				cert = (X509Certificate) CertificateFactory.getInstance("X.509", "KGBC").generateCertificate(new ByteArrayInputStream(signCert));
			}catch(Exception e){
				throw new RuntimeException(e.getMessage(), e);
			}
			chain = new X509Certificate[] {cert };
		}
		return chain;
	}

	@Override
	public byte[] getCert() {
		return signCert;
	}

	public byte[] getSesSignature() {
		return sesSignature;
	}

	public void setSesSignature(byte[] sesSignature) {
		this.sesSignature = sesSignature;
	}

	public void setDoSm3(String doSm3) {
		this.doSm3 = doSm3;
	}

	public void setQrCodeUid(String qrCodeUid) {
		this.qrCodeUid = qrCodeUid;
	}

}
