package com.almetix.pdf.signinter;

import com.almetix.pdf.SignatureInter;

import java.security.cert.X509Certificate;

/**
 * <p>Description: 数字签名接口，签名后可取得签名证书链</p>
 */
public interface DigitalSignature extends SignatureInter {

	X509Certificate[] getCertificate();
}
