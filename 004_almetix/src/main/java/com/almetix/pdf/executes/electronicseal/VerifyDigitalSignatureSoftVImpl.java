/*
 * Verifies an electronic seal signature from a PDF signature dictionary and picks one of four
 * paths: an RSA PKCS#7 container, a GB seal, a GMV4 seal, or a bare SM2 signature. The path is
 * chosen by the certificate's public-key algorithm and the dictionary's "ESType" entry. verify
 * Base64-decodes the signature and certificate, then getAlgorithm parses the certificate and
 * stores its validity bounds in certstartDate and certendDate, which cerValid reads later, so
 * getAlgorithm must run first. The seal paths check structure, the SM2 signature, the SM3 document
 * hash, the certificate match and the signing time, and any failed check throws
 * KGElecDigitalSigVerifyException instead of returning false.
 */
package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.security.DigestAlgorithms;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.encrypt.SM3Utils;
import com.almetix.exception.KGElecDigitalSigVerifyException;
import com.almetix.pdf.executes.PdfElectronicSealDetails;
import com.almetix.pdf.executes.customize.DisposeSigndataToClient;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.executes.signature.sm2.SM2;
import com.almetix.pdf.signinter.TimeStampValidInter;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;

public class VerifyDigitalSignatureSoftVImpl implements PdfElectronicSealDetails.PdfElecDigitalSigVerify {
    /**
     * Optional timestamp validator; when it is null, the GMV4 timestamp check is skipped.
     */
    private TimeStampValidInter timeStampValidInter;
    /**
     * Filled by getAlgorithm from the certificate's start time; cerValid reads its first 14
     * characters as a number.
     */
    private String certstartDate;
    private String certendDate;
    /**
     * Appended to the structure-integrity failure messages.
     */
    private int errorCode = 0;

    public String getCertstartDate() {
        return certstartDate;
    }

    public void setCertstartDate(String certstartDate) {
        this.certstartDate = certstartDate;
    }

    public String getCertendDate() {
        return certendDate;
    }

    public void setCertendDate(String certendDate) {
        this.certendDate = certendDate;
    }

    public TimeStampValidInter getTimeStampValidInter() {
        return timeStampValidInter;
    }

    public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
        this.timeStampValidInter = timeStampValidInter;
    }

    /**
     * signData is Base64 text, certData is a PEM or Base64 certificate, srcData holds the signed
     * document bytes and mDic is the signature dictionary; returns true on success, and on any
     * failed check throws rather than returning false.
     */
    @Override
    public boolean verify(byte[] signData, byte[] srcData, byte[] certData, PdfDictionary mDic) {
        try {
            KGBase64 kgBase64 = new KGBase64();
            String signDataStr = new String(signData);
            byte[] decodesignData = kgBase64.decode(signDataStr);
            // Turns PEM or plain Base64 text into DER bytes, which all later certificate parsing
            // uses.
            byte[] certEncoded = dealCertData(certData);
            // Besides naming the key algorithm, this call stores the validity dates that cerValid
            // depends on.
            String algorithm = getAlgorithm(certEncoded);
            VerifySealUtil verifySealUtil = new VerifySealUtil();
            // An RSA certificate counts as a PKCS#7 container only when the dictionary has no
            // ESType entry.
            if (algorithm.equals("RSA") && mDic.getAsString(new PdfName("ESType")) == null) {
                // The PKCS#7 digest value and its digest algorithm go to KGSignature.verify
                // together with the certificate and srcData.
                PdfPKCS7 pdfPKCS7 = new PdfPKCS7(kgBase64.decode(signDataStr), new PdfName("KG"), "KGBC");
                byte[] data = pdfPKCS7.getDigest();
                boolean isSuccess = false;
                java.security.cert.Certificate rsaCert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certEncoded));
                isSuccess = KGSignature.verify((X509Certificate) rsaCert, data, srcData, pdfPKCS7.getDigestAlgorithm());
                if (!isSuccess) {
                    throw new KGElecDigitalSigVerifyException("验证电子印章签名值失败！");
                }
            } else if (mDic.getAsString(new PdfName("ESType")) != null && "GB".equals(mDic.getAsString(new PdfName("ESType")).toString())) {
                // Parses the decoded signature as an ASN.1 sequence, and AnalyticalSealUtil splits
                // it into the seal's fields.
                ASN1Sequence berObject = (ASN1Sequence) DERSequence.getInstance(decodesignData);
                SignSealInfo sealinfo = AnalyticalSealUtil.sealinfo(berObject);

                byte[] sealSign = sealinfo.getSignData();
                byte[] tosignData = sealinfo.getTosignData();
                byte[] hashStr = sealinfo.getHash();
                String signData1 = sealinfo.getSignDate();
                String esId = sealinfo.getEsId();
                // The header version must be numeric text, otherwise Integer.valueOf throws
                // NumberFormatException.
                verifySealUtil.setVersion(Integer.valueOf(sealinfo.getHeaderVer()));
                verifySealUtil.setSealinfo(sealinfo);
                // A raw SM2 signature is 64 bytes (r and s, 32 each); any other length is treated
                // as DER-encoded and converted.
                if (sealSign.length != 64) {
                    sealSign = derSignatureToRaw(sealSign);
                }
                // Structure is checked before any cryptographic step, so a malformed seal fails
                // early.
                if (!verifySealUtil.asn1Complete(berObject)) {
                    throw new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:" + errorCode);
                }
                //验证签名值
                if (verifySm2Signature(tosignData, certEncoded, sealSign)) {
                    if (!Arrays.equals(hashStr, SM3Utils.sm3Digest(srcData))) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，文档已被篡改！");
                    }

                    // The signer certificate must appear byte for byte in the seal's certificate
                    // list.
                    if (!certMatchValid(sealinfo.getCertType(), sealinfo.getCert(), sealinfo.getCertList())) {
                        throw new KGElecDigitalSigVerifyException("验证电子印章签名值失败,签章者证书与电子印章不匹配！");
                    }
                    //校验证书时间有效期
                    if (!cerValid(signData1, esId)) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，签章时间不在证书有效期内！");
                    }
                } else {
                    throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
                }
            } else if (mDic.getAsString(new PdfName("ESType")) != null && "GMV4".equals(mDic.getAsString(new PdfName("ESType")).toString())) {
                // Same checks as the GB path, followed by an extra timestamp check.
                ASN1Sequence berObject = (ASN1Sequence) DERSequence.getInstance(decodesignData);
                SignSealInfo sealinfo = AnalyticalSealUtil.sealinfo(berObject);

                byte[] sealSign = sealinfo.getSignData();
                byte[] tosignData = sealinfo.getTosignData();
                byte[] hashStr = sealinfo.getHash();
                String signData1 = sealinfo.getSignDate();
                String esId = sealinfo.getEsId();
                verifySealUtil.setVersion(Integer.valueOf(sealinfo.getHeaderVer()));
                verifySealUtil.setSealinfo(sealinfo);
                if (sealSign.length != 64) {
                    sealSign = derSignatureToRaw(sealSign);
                }
                if (!verifySealUtil.asn1Complete(berObject)) {
                    throw new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:" + errorCode);
                }
                //验证签名值
                if (verifySm2Signature(tosignData, certEncoded, sealSign)) {
                    if (!Arrays.equals(hashStr, SM3Utils.sm3Digest(srcData))) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，文档已被篡改！");
                    }

                    if (!certMatchValid(sealinfo.getCertType(), sealinfo.getCert(), sealinfo.getCertList())) {
                        throw new KGElecDigitalSigVerifyException("验证电子印章签名值失败,签章者证书与电子印章不匹配！");
                    }
                    //校验证书时间有效期
                    if (!cerValid(signData1, esId)) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，签章时间不在证书有效期内！");
                    }
                    //校验时间戳
                    String signTime = sealinfo.getTimeStamp();
                    byte[] signTime_byte = sealinfo.getTimeData();
                    byte[] SealSign_byte = sealinfo.getSignData();
                    // Runs only when a validator is set and the seal carries timestamp data; the
                    // token is validated against the seal signature, and the signing time must not
                    // be later than the timestamp time.
                    if (timeStampValidInter != null && signTime_byte != null) {
                        if (!timeStampValidInter.valid(signTime_byte, SealSign_byte) || !validsigndate(signTime, signData1, esId)) {
                            throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证时间戳失败！");
                        }
                    }
                } else {
                    throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
                }
            } else {
                // Bare signature: 64 bytes are used as they are; a first byte of 48 (0x30, the DER
                // SEQUENCE tag) means DER r,s; otherwise DisposeSigndataToClient extracts the
                // signature from the original text, which is then converted if it is still not 64
                // bytes.
                if (decodesignData.length != 64) {
                    if (decodesignData.length != 64 && decodesignData[0] == 48) {
                        decodesignData = derSignatureToRaw(decodesignData);
                    } else {
                        decodesignData = DisposeSigndataToClient.dismantleSigndata(signDataStr.getBytes());
                        if (decodesignData.length != 64) {
                            decodesignData = derSignatureToRaw(decodesignData);
                        }
                    }
                }

                // In this path the signature is checked directly over srcData, with no hash or
                // certificate-list checks.
                if (verifySm2Signature(srcData, certEncoded, decodesignData)) {
                    return true;
                } else {
                    throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
                }
            }
        } catch (CertificateException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Reached only by the RSA, GB and GMV4 paths after every check has passed.
        return true;
    }

    private boolean verifySm2Signature(byte[] srcData, byte[] certEncoded, byte[] signData) throws IOException {
        // The public key comes from the certificate's TBS part and is passed to SM2 as 64 bytes, X
        // followed by Y.
        TBSCertificateStructure varTBSCert = getTbsCert(certEncoded);
        byte[] certPubkey = getPubkey(varTBSCert);
        SM2 sm2 = new SM2(true);
        return sm2.Verify(srcData, signData, certPubkey);
    }

    public byte[] dealCertData(byte[] certData) {
        KGBase64 kgBase64 = new KGBase64();
        // Line breaks are removed first, so a multi-line PEM body becomes one Base64 string.
        String certStr = new String(certData).replaceAll("\r\n", "").replaceAll("\n", "");
        // The header must be at the very start, because the cut begins at the header's length, not
        // its position; for example "-----BEGIN CERTIFICATE-----MIIB...-----END CERTIFICATE-----"
        // leaves "MIIB...".
        if (certStr.indexOf("-----BEGIN CERTIFICATE-----") != -1) {
            certStr = certStr.substring("-----BEGIN CERTIFICATE-----".length(), certStr.indexOf("-----END CERTIFICATE-----"));
        }
        byte[] certEncoded = kgBase64.decode(certStr);
        return certEncoded;
    }

    /**
     * 获取证书的公钥
     *
     * @param tbsCert
     * @return
     */
    public static byte[] getPubkey(TBSCertificateStructure tbsCert) {
        byte[] pubKey = tbsCert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // An uncompressed EC point is 65 bytes, a 0x04 prefix followed by 32-byte X and Y; a
        // shorter key makes the copy throw IndexOutOfBoundsException.
        byte[] uncompressedPubkey = new byte[64];
        // 跳过首字节，取X、Y坐标
        System.arraycopy(pubKey, 1, uncompressedPubkey, 0, 64);
        return uncompressedPubkey;
    }

    /**
     * 从证书编码中提取TBS证书内容
     *
     * @param certEncoded
     * @return
     */
    public static TBSCertificateStructure getTbsCert(byte[] certEncoded)
            throws IOException {
        // The first element of the Certificate SEQUENCE is the TBSCertificate.
        ASN1Sequence Seq = (ASN1Sequence) ASN1Primitive.fromByteArray(certEncoded);
        return TBSCertificateStructure.getInstance(Seq.getObjectAt(0));
    }

    private static byte[] derSignatureToRaw(byte[] derSignature) throws IOException {
        ASN1Sequence seq = ASN1Sequence.getInstance(derSignature);
        ASN1Integer r = (ASN1Integer) seq.getObjectAt(0);
        ASN1Integer s = (ASN1Integer) seq.getObjectAt(1);
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, so a 32-byte
        // value can come back as 33 bytes.
        byte[] R = r.getValue().toByteArray();
        byte[] S = s.getValue().toByteArray();

        byte[] signatureRaw = new byte[64];

        // Each half is right-aligned in 32 bytes: a 31-byte r lands at offset 1 with a zero before
        // it, and a 33-byte r (leading 00) is copied from offset 1, dropping the sign byte.
        if (R.length < 32) {
            System.arraycopy(R, 0, signatureRaw, 32 - R.length, R.length);
        } else {
            System.arraycopy(R, (R.length == 32 ? 0 : R.length - 32), signatureRaw, 0, 32);
        }

        if (S.length < 32) {
            // s fills the second half, so its offset is 32 plus the padding; a 30-byte s starts at
            // offset 34.
            System.arraycopy(S, 0, signatureRaw, 32 - S.length + 32, S.length);
        } else {
            System.arraycopy(S, (S.length == 32 ? 0 : S.length - 32), signatureRaw, 32, 32);
        }

        return signatureRaw;
    }

    //证书有效期验证
    public boolean cerValid(String signData, String esID) {
        //获取证书的有效期
        String SdateSta = this.getCertstartDate();
        String SdateEn = this.getCertendDate();
        //签章时间
        long signTime = Long.parseLong(signData.substring(0, 14));
        // The first 14 characters of each value are compared as numbers, which works because the
        // fields have fixed width with the most significant first; bounds are inclusive, so
        // signing exactly at start or end passes.
        long startTime = Long.parseLong(SdateSta.substring(0, 14));
        long endtime = Long.parseLong(SdateEn.substring(0, 14));
        if (startTime > signTime || endtime < signTime) {
            return false;
        } else {
            return true;
        }
    }

    //签章验签证书算法
    public String getAlgorithm(byte[] CertEncoded) throws IOException {
        // Parses the whole certificate and records its validity times for cerValid.
        Certificate bcCert = org.kg.bouncycastle.asn1.x509.Certificate.getInstance((ASN1Sequence) ASN1Primitive.fromByteArray(CertEncoded));
        this.setCertstartDate(bcCert.getStartDate().getTime());
        this.setCertendDate(bcCert.getEndDate().getTime());
        String hash = bcCert.getSignatureAlgorithm().getAlgorithm().toString();
        if (DigestAlgorithms.getDigest(hash).equals(hash)) {
            String strOid = "SM3";
        }
        String oidStr = bcCert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString();
        String algorithm;
        // 1.2.840.113549.1.1.1 is rsaEncryption; 1.2.840.10045.2.1 is the generic EC public-key
        // OID, which is mapped to SM2 here; any other OID throws.
        if ("1.2.840.113549.1.1.1".equals(oidStr)) {
            algorithm = "RSA";
        } else if ("1.2.840.10045.2.1".equals(oidStr)) {
            algorithm = "SM2";
        } else {
            throw new RuntimeException("目前不支持签名算法oid：" + oidStr);
        }
        return algorithm;
    }


    //时间戳验证
    public boolean validsigndate(String signTime, String signData, String esID) {
        int size = esID.length();
        // Both time strings need at least 14 characters, otherwise substring throws.
        String siTime = signData.substring(0, 14);
        String starTime = signTime.substring(0, 14);
        // 印章编号为14位时，签章时间减去8小时
        if (size == 14) {
            siTime = KGDateUtils.toTimeStamp(KGDateUtils.dealHour(KGDateUtils.getDate(signData.substring(0, 14)), "sub", 8));
        }
        Long signTimeint = Long.parseLong(starTime);
        long signDateint = Long.parseLong(siTime);
        // Passes when the seal's signing time is not later than the timestamp time, so equal times
        // are accepted.
        if (signDateint > signTimeint) {
            return false;

        } else {
            return true;
        }
    }

    /**
     * ** 证书有效性验证
     *
     * @param certType 证书类型
     * @param cert     证书
     * @param certList 证书链
     * @return
     */
    public boolean certMatchValid(String certType, byte[] cert, DLSequence certList) {
        // Returns true only when certType is "1" and cert byte-equals some entry; an empty list or
        // any other type gives false, and every entry must be a DEROctetString or the cast throws.
        int certcount = certList.size();
        if (certType.equals("1")) {
            //证书不在证书列表中的判断
            for (int i = 0; i < certcount; i++) {
                DEROctetString certlintemp = (DEROctetString) certList.getObjectAt(i);
                byte[] certlintempp = certlintemp.getOctets();
                boolean cerequip = Arrays.equals(cert, certlintempp);
                if (cerequip) {
                    return cerequip;
                }
            }
        }
        return false;
    }
}
