package com.almetix.pdf.signinter;

/**
 * <p>Description: 签名后可取得签名证书DER编码的数字签名接口</p>
 */
public interface DigitalSignatureCertBytes extends DigitalSignature {

	byte[] getCert();
}
