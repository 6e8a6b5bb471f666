/*
 * Signs a message by posting it Base64-encoded, together with the appid, seal code, order id and
 * title, to a remote HTTP endpoint and reading the JSON reply. A reply whose code is not "0"
 * raises a RuntimeException that carries the code and message. Otherwise the returned sigData is
 * decoded as an ASN.1 sequence, and the octets of its second element are kept as the certificate
 * bytes for getCert. The certificate, hash and encryption algorithm getters return null.
 */
package com.almetix.pdf.signinter;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.HttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;

public class DigitalSignatureByGB implements DigitalSignatureCertBytes {
	private String url;
	private String appid;
	private String  sealCode;
	private String  orderId;
	private String  title;
	/**
	 * Set only by sign, so it is null before the first successful call and is overwritten on each
	 * later one.
	 */
	private byte[] cert;
	
	public DigitalSignatureByGB(String url,String appid,String  sealCode,String  orderId,String  title) {
		this.url=url;
		this.appid=appid;
		this.sealCode = sealCode;
		this.orderId =orderId;
		this.title = title;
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
		KGBase64 base64 = new KGBase64();
		JSONObject params = new JSONObject();
		params.put("appid",appid);
		params.put("sealCode",sealCode);
		params.put("orderId",orderId);
		params.put("title",title);
		params.put("base64Content", base64.encode(message));
		HttpUtil httpUtil = new HttpUtil();
		String result = httpUtil.getResult(this.url, params);
		JSONObject jsonObject = JSONObject.parseObject(result);
		if(!"0".equals(jsonObject.getString("code"))) {
			throw new RuntimeException("数字签名请求异常，code="+jsonObject.getString("code")+", message="+jsonObject.getString("message"));
		}
		String sigData = jsonObject.getString("sigData");
		try {
			byte[] sign = base64.decode(sigData);
			// The element at index 1 must be an OCTET STRING; another layout fails with a
			// ClassCastException rather than an IOException.
			ASN1Sequence signSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(sign);
			DEROctetString certString = (DEROctetString) signSeq.getObjectAt(1);
			cert = certString.getOctets();
			// The result is the Base64 text of sigData as UTF-8 bytes, not the decoded DER.
			return sigData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	@Override
	public byte[] getCert() {
		return cert;
	}
}
