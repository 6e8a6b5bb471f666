/*
 * Certificate helpers for SM2 verification. getTbsCert parses a DER certificate into its
 * to-be-signed part, getPubkey extracts 64 public-key bytes from that part, and verifyDate tests a
 * time against its validity window.
 */
package com.almetix.pdf.executes.signature;

import com.almetix.commons.KGDateUtils;

import java.io.IOException;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;

/**国密数字签名验签辅助类
 *
 */
public class VerifyHelperUtils {

  /**
   * @param tbs  证书结构体
   * @param date 要验证时刻
   * @return 是否在有效期范围内
   */
  public static boolean verifyDate(TBSCertificateStructure tbs, Date date) {
    boolean verify = false;
    String notbefore = tbs.getStartDate().getTime();
    String notafter = tbs.getEndDate().getTime();
    Date notBefore = KGDateUtils.parseGMT2Date(notbefore);
    Date notAfter = KGDateUtils.parseGMT2Date(notafter);
    // Both comparisons are strict, so a date equal to either bound returns false, unlike the
    // inclusive check in VerifyGMSeal.
    if (KGDateUtils.compareDate(notBefore, date) < 0 && KGDateUtils.compareDate(notAfter, date) > 0) {
      verify = true;
    }
    return verify;
  }

  public static byte[] getPubkey(TBSCertificateStructure tbs) {
    byte[] tmpkey = tbs.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    byte[] pubkey = new byte[64];
    // Skips the leading byte of the key bit string and copies the next 64; a key shorter than 65
    // bytes makes arraycopy throw.
    System.arraycopy(tmpkey, 1, pubkey, 0, 64);
    return pubkey;
  }

  /*** der编码后的证书
   * @param cert
   * @throws IOException
   */
  public static  TBSCertificateStructure getTbsCert(byte[] cert) throws IOException {
    // The cast throws ClassCastException when the bytes are not an ASN.1 sequence; element 0 of a
    // certificate sequence is its TBSCertificate.
    ASN1Sequence asn1Sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);
    return TBSCertificateStructure
        .getInstance(asn1Sequence.getObjectAt(0));
  }
}
