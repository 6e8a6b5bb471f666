/*
 * Converts signature values between a DER SEQUENCE of two INTEGERs and a flat 64-byte form, where
 * the two integers sit as 32-byte big-endian halves. Each method handles one direction.
 */
package com.almetix.pdf.utils;

import com.almetix.exception.KGErrorSm2VerifyException;

import java.io.IOException;
import java.math.BigInteger;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;

public class Asn1Utils {

	/**
	 * @Description X509 ans1编码格式签名值转换成64字节签名值
	 */
	public static byte[] sigDataAns1To64bit(byte[] sig) throws IOException {
		// Any parse failure is rethrown as KGErrorSm2VerifyException. Positions 0 and 1 must then
		// hold the two integers.
		ASN1Sequence as = null;
	    try {
	    	as = (ASN1Sequence) ASN1Sequence.getInstance(sig);
		} catch (Exception e) {
			throw new KGErrorSm2VerifyException("签名值格式不符合规范！");
		}
		ASN1Integer r = (ASN1Integer) as.getObjectAt(0);
		ASN1Integer s = (ASN1Integer) as.getObjectAt(1);
		byte[] rData = r.getValue().toByteArray();
		byte[] sData = s.getValue().toByteArray();
		byte[] data_r_s = new byte[64];

		// toByteArray gives a minimal two's-complement array, so each value is padded or trimmed
		// to exactly 32 bytes. A 31-byte value lands at offset 1 of its half; a 33-byte value,
		// whose leading 0x00 sign byte appears when the top bit is set, is copied from index 1.
		if (rData.length < 32) {
			System.arraycopy(rData, 0, data_r_s, 32 - rData.length,
					rData.length);
		} else {
			System.arraycopy(rData, rData.length == 32 ? 0 : rData.length - 32,
					data_r_s, 0, 32);
		}
		if (sData.length < 32) {
			System.arraycopy(sData, 0, data_r_s, 64 - sData.length,
					sData.length);

		} else {
			System.arraycopy(sData, sData.length == 32 ? 0 : sData.length - 32,
					data_r_s, 32, 32);
		}
		return data_r_s;
	}

	/**
	 * @Description 64字节签名值转换成X509 ans1编码格式
	 */
	public static byte[] sigData64bit2Ans1(byte[] signature) throws IOException {
		byte[] data_r;
		// A set high bit in the first byte would make BigInteger negative, so a zero byte is
		// prepended; e.g. a half starting 0x80 becomes 33 bytes starting 0x00. Input shorter than
		// 64 bytes throws ArrayIndexOutOfBoundsException.
		if (signature[0] < 0) {
			data_r = new byte[33];
			System.arraycopy(signature, 0, data_r, 1, 32);
		} else {
			data_r = new byte[32];
			System.arraycopy(signature, 0, data_r, 0, 32);
		}

		byte[] data_s;

		if (signature[32] < 0) {
			data_s = new byte[33];
			System.arraycopy(signature, 32, data_s, 1, 32);
		} else {
			data_s = new byte[32];
			System.arraycopy(signature, 32, data_s, 0, 32);
		}

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(new BigInteger(data_r)));
		v.add(new ASN1Integer(new BigInteger(data_s)));
		ASN1Sequence sign = new DERSequence(v);
		return sign.getEncoded();
	}


}
