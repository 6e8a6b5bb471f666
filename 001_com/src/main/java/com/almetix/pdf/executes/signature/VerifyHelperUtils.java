/*
 * Static helpers for X.509 certificates. They pull the TBS part out of DER bytes, take a 64-byte
 * public key from it, and test a date against the certificate's validity window.
 */
package com.almetix.pdf.executes.signature;

import com.almetix.commons.KGDateUtils;

import java.io.IOException;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;

public class VerifyHelperUtils {

	/**
	 * 判断给定时间是否在证书有效期内
	 * @param tbsCert
	 * @param date
	 * @return
	 */
	public static boolean verifyDate(TBSCertificateStructure tbsCert,Date date){
		boolean res = false ;
		String startTime = tbsCert.getStartDate().getTime() ;
		String endTime = tbsCert.getEndDate().getTime();
		Date startDate = KGDateUtils.parseGMT2Date(startTime);
		Date endDate = KGDateUtils.parseGMT2Date(endTime);
		if(KGDateUtils.compareDate(startDate, date)<0 && KGDateUtils.compareDate(endDate, date)>0){
			res = true ;
		}
		return res;
	}


	public static byte[] getPubkey(TBSCertificateStructure tbsCert){
		SubjectPublicKeyInfo subPublicKeyInfo = tbsCert.getSubjectPublicKeyInfo();
		byte[] pubkey = subPublicKeyInfo.getPublicKeyData().getBytes();
		byte[] pk = new byte[64];
		// Skips the first byte of the key bit string and keeps the next 64, so a 65-byte key
		// yields bytes 1 to 64. A key shorter than 65 bytes makes arraycopy throw.
		System.arraycopy(pubkey, 1, pk, 0, 64);
		return pk;
	}


	public static TBSCertificateStructure getTbsCert(byte[] cert) throws IOException {

		ASN1Sequence certSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);

		// Element 0 of the certificate sequence is the to-be-signed part; the signature algorithm
		// and the signature value follow it.
		return TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
	}


}
