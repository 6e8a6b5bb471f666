/*
 * Verifies a signed electronic seal in two layers. The first layer is the signer's SM2 signature
 * and certificate, and the document digest. The second is the embedded seal's own signature, its
 * maker's certificate and its validity period. verifySignatureStructure stores the seal info and
 * the fresh digest in fields and picks verifyV4 or verifyV2 by header version. Those methods run
 * the checks in a fixed order and stop at the first failure by throwing KGErrorSm2VerifyException.
 * The fields sealinfo, newDigest, version and Sm2 carry state between the steps, so one instance
 * should handle one verification at a time.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SM2;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.signinter.TimeStampValidInter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class VerifySealUtil {

    /**
     * Set by verifySignatureStructure and read by certMatchValid and cerValid.
     */
    private SignSealInfo sealinfo;

    /**
     * Chosen by checkAlgorithm just before checkSigndata reads it: true selects SM2 verification,
     * false selects SHA1withRSA.
     */
    private boolean Sm2 = true;

    /**
     * Digest of the current document supplied by the caller, compared against the hash recorded in
     * the seal info.
     */
    private byte[] newDigest;

    /**
     * First set from the header version string, then overwritten by verifySeal with the version
     * read from the seal structure, so cerValid and checkStamp see the latter.
     */
    private int version;

    /**
     * Optional; when null, verifyV4 skips the timestamp check entirely.
     */
    private TimeStampValidInter timeStampValidInter;

    public TimeStampValidInter getTimeStampValidInter() {
        return timeStampValidInter;
    }

    public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
        this.timeStampValidInter = timeStampValidInter;
    }

    /**
     * 获取待验证电子印章信息的要素，进行验证
     * @param sealinfo
     * @param newDigest
     * @throws IOException
     */
    public void verifySignatureStructure(SignSealInfo sealinfo, byte[] newDigest) throws IOException {
        this.sealinfo = sealinfo;
        this.newDigest = newDigest;
        // A non-numeric header version throws NumberFormatException; every value other than 4
        // takes the V2 path.
        version = Integer.valueOf(sealinfo.getHeaderVer());
        if(version == 4) {
            verifyV4();
        }else {
            verifyV2();
        }

    }

    private void verifyV4() throws IOException {
        byte[] signdata = sealinfo.getSignData();
        byte[] cert = sealinfo.getCert();
        byte[] tosigndata = sealinfo.getTosignData();
        byte[] hash = sealinfo.getHash();
        boolean sign_bol = true;
        boolean cers_bol = true;
        // A signature that is not exactly 64 bytes is treated as ASN.1-encoded and converted to
        // the raw 64-byte form the SM2 verifier takes.
        if (signdata.length != 64) {
            signdata = Asn1Utils.sigDataAns1To64bit(signdata);
        }
        sign_bol = sm2Verify(tosigndata, cert, signdata);
        if (!sign_bol)
            throw new KGErrorSm2VerifyException("验证签名值失败！");
        // Runs before verifySeal, so it still uses the version parsed from the header string.
        cers_bol = certMatchValid();
        if (!cers_bol)
            throw new KGErrorSm2VerifyException("签章者证书与电子印章不匹配！");

        // Throws on any seal failure and resets the version field from the seal data before
        // cerValid reads it.
        verifySeal(sealinfo.getEseal());
        cers_bol = cerValid();
        if (!cers_bol)
            throw new KGErrorSm2VerifyException("签章时间不在证书有效期内！");

        // The stored hash covers the document as signed; any difference from the freshly computed
        // digest means the content has changed.
        if (!Arrays.equals(hash, newDigest))
            throw new KGErrorSm2VerifyException("验证失败，文档已被篡改！");
        /**
         * 验证时间戳
         */
        String timestamp = sealinfo.getTimeStamp();
        byte[] bresp = sealinfo.getTimeData();
        // Takes the signature bytes from the seal info again rather than reusing signdata, which
        // may already have been converted to 64 bytes.
        byte[] sign = sealinfo.getSignData();
        String signdate = sealinfo.getSignDate();
        // The timestamp check only runs when both a validator and timestamp response data are
        // present; otherwise V4 passes without it.
        if (timeStampValidInter != null && bresp != null) {
            sign_bol = timeStampValidInter.valid(bresp, sign);
            // Skipped when the timestamp itself fails; otherwise the signing time must not be
            // later than the timestamp time.
            cers_bol = sign_bol && validsigndate(timestamp, signdate);
            if (!sign_bol || !cers_bol) {
                throw new KGErrorSm2VerifyException("验证电子签章失败，验证时间戳失败！");
            }
        }
    }

    /**
     * Runs the same checks in the same order as verifyV4, without the timestamp step.
     */
    private void verifyV2() throws IOException {
        byte[] signdata = sealinfo.getSignData();
        byte[] cert = sealinfo.getCert();
        byte[] tosigndata = sealinfo.getTosignData();
        byte[] hash = sealinfo.getHash();
        boolean sign_bol = true;
        boolean cers_bol = true;
        if (signdata.length != 64) {
            signdata = Asn1Utils.sigDataAns1To64bit(signdata);
        }
        sign_bol = sm2Verify(tosigndata, cert, signdata);
        if (!sign_bol)
            throw new KGErrorSm2VerifyException("验证签名值失败！");
        cers_bol = certMatchValid();
        if (!cers_bol)
            throw new KGErrorSm2VerifyException("签章者证书与电子印章不匹配！");

        verifySeal(sealinfo.getEseal());
        cers_bol = cerValid();
        if (!cers_bol)
            throw new KGErrorSm2VerifyException("签章时间不在证书有效期内！");
        if (!Arrays.equals(hash, newDigest))
            throw new KGErrorSm2VerifyException("验证失败，文档已被篡改！");
    }


    /**
     * SM2验证签名
     *
     * @param msg        需要验证的原文
     * @param cert       用户SM2证书
     * @param signedData 签名值
     * @return 验签是否通过status为 true时，验签通过，status为false时，验签不通过
     */
    private boolean sm2Verify(byte[] msg, byte[] cert, byte[] signedData) throws IOException {
        /*取出证书三部分 tbsCert，获取证书中的签名证书公钥*/
        TBSCertificateStructure tbsCert = getTbsCert(cert);
        byte[] pk = getPubkey(tbsCert);
        SM2 sm2 = new SM2(true);
        return sm2.Verify(msg, signedData, pk);
    }

    /**
     * 获取签名证书对象
     */
    private static TBSCertificateStructure getTbsCert(byte[] cert) throws IOException {
        // The certificate is a DER SEQUENCE whose element 0 is the to-be-signed part that holds
        // the subject public key.
        ASN1Sequence certSeq  = (ASN1Sequence)ASN1Primitive.fromByteArray(cert);
        return TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
    }

    /**
     * 取SGD-SM2证书的公钥 ;bouncycastle返回带压缩标识"00"或"04"，需要去处理
     *
     * @param tbsCert
     * @return
     */
    private static byte[] getPubkey(TBSCertificateStructure tbsCert) {
        SubjectPublicKeyInfo subPublicKeyInfo = tbsCert.getSubjectPublicKeyInfo();
        // The key bit string is expected to be 65 bytes: a one-byte point marker, then 32 bytes of
        // X and 32 bytes of Y.
        byte[] pubkey = subPublicKeyInfo.getPublicKeyData().getBytes();

        byte[] pk = new byte[64];
        // Skipping the marker byte leaves the 64-byte X||Y key; a shorter key throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(pubkey, 1, pk, 0, 64);

        return pk;
    }

    private boolean certMatchValid() {
        String certtype = sealinfo.getCertType();
        byte[] cert = sealinfo.getCert();
        DLSequence sequence = sealinfo.getCertList();
        int num = sequence.size();
        boolean flag = false;
        // For version 4 the list is searched only when the cert type is "1"; otherwise flag stays
        // false and the caller reports a mismatch.
        if (version != 4 || certtype.equals("1")) {
            byte[] cert_list = null;
            for (int i = 0; i < num; i++) {
                // Each list entry must be an octet string; byte equality with the signer
                // certificate returns true at once, and an empty list yields false.
                cert_list = ((DEROctetString) sequence.getObjectAt(i)).getOctets();
                flag = Arrays.equals(cert, cert_list);
                if (flag)
                    return flag;
            }
        }
        return flag;
    }

    /**
     * 验证签章时间是否在证书有效期内
     *
     * @return
     * @throws IOException
     */
    public boolean cerValid() throws IOException {
        byte[] cert = sealinfo.getCert();
        ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);
        Certificate certificate = Certificate.getInstance(seq);
        // The certificate time strings start with 14 digits yyyyMMddHHmmss, and only those digits
        // are compared.
        String certSta = certificate.getStartDate().getTime();
        String certend = certificate.getEndDate().getTime();
        String signdate = sealinfo.getSignDate();
        // Version 2 sign dates carry a two-digit year, so "230115083000Z" becomes
        // "20230115083000Z" and is cut to 20230115083000.
        if (version == 2) {
            signdate = "20" + signdate;
            signdate = signdate.substring(0, 14);
        } else {
            signdate = signdate.substring(0, 14);
        }

        // Fixed-width digit strings with the most significant field first compare correctly as
        // longs; both bounds are inclusive.
        long signDate = Long.parseLong(signdate);
        long startDate = Long.parseLong(certSta.substring(0, 14));
        long endDate = Long.parseLong(certend.substring(0, 14));
        if (startDate <= signDate && endDate >= signDate) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 验证签名时间是否小于时间戳时间
     *
     * @param time
     * @param signdate
     * @return
     */
    public boolean validsigndate(String time, String signdate) {
        // Both strings must hold at least 14 digits in the same layout, or substring throws; equal
        // times pass.
        String signtime = signdate.substring(0, 14);
        String timestamp = time.substring(0, 14);
        Long newtimestamp = Long.parseLong(timestamp);
        Long newsigntime = Long.parseLong(signtime);
        if (newsigntime <= newtimestamp) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 验证电子印章
     *
     * @param sealData SeqSealInfo 或 ESealInfo 数据（SGD V2 或 V4 格式的数据）
     * @throws IOException
     */
    public void verifySeal(byte[] sealData) throws IOException {

        ASN1Sequence signInfo = null;
        DEROctetString certString = null;
        DERBitString signDataString = null;
        byte[] toSignData = null;

        // SGD
        ASN1InputStream asn1InputStream = new ASN1InputStream(sealData);
        // Expected layout: outer SEQUENCE, element 0 is the seal info, whose element 0 is the
        // header with the version INTEGER at index 1.
        ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
        ASN1Sequence esealInfoSequence = (ASN1Sequence) sequence.getObjectAt(0);
        ASN1Sequence headerSequence = (ASN1Sequence) esealInfoSequence.getObjectAt(0);
        ASN1Integer version = (ASN1Integer) headerSequence.getObjectAt(1);
        //得到版本
        this.version = version.getValue().intValue();
        // In V4 the maker certificate is element 1 and the signature element 3, and the signed
        // content is the DER encoding of the seal info alone.
        if (this.version == 4) {
            certString = (DEROctetString) sequence.getObjectAt(1);
            signDataString = (DERBitString) sequence.getObjectAt(3);
            toSignData = esealInfoSequence.getEncoded();
        } else {
            // In V2 element 1 is a sign-info SEQUENCE of certificate, algorithm OID and signature,
            // and the signed content is rebuilt as SEQUENCE(seal info, certificate, OID).
            signInfo = (ASN1Sequence) sequence.getObjectAt(1);
            certString = (DEROctetString) signInfo.getObjectAt(0);
            signDataString = (DERBitString) signInfo.getObjectAt(2);
            ASN1EncodableVector toSign = new ASN1EncodableVector();
            toSign.add(esealInfoSequence);
            toSign.add(certString);
            toSign.add((ASN1ObjectIdentifier) signInfo.getObjectAt(1));
            DERSequence toSignSequence = new DERSequence(toSign);
            toSignData = toSignSequence.getEncoded();
        }
        // A second parse through SealUtil supplies the algorithm, certificate, signature and
        // creation date; the signed bytes come from the manual parse above.
        SealGM seal = SealUtil.getSealInfo(sealData);

        String algorithm = seal.getSignatureAlgorithm();
        // Must run before checkSigndata, since it sets the Sm2 flag that method branches on.
        checkAlgorithm(algorithm);

        byte[] certBytes = seal.getCert();
        asn1InputStream = new ASN1InputStream(certBytes);
        X509CertificateStructure cert = new X509CertificateStructure((ASN1Sequence) asn1InputStream.readObject());

        checkSigndata(cert, toSignData, seal.getSignData(), certBytes);
        checkCert(cert, seal.getCreateDate());
        checkStamp(esealInfoSequence);

    }

    /**
     * 检测签名及证书
     * @param cert
     * @param toSignData
     * @param signData
     * @param certByte
     * @throws IOException
     */
    private void checkSigndata(X509CertificateStructure cert, byte[] toSignData, byte[] signData, byte[] certByte) throws IOException {

        if (signData.length != 64) {
            signData = Asn1Utils.sigDataAns1To64bit(signData);
        }
        boolean result = false;
        if (Sm2) {
            // Same 65-to-64-byte key extraction as getPubkey, taken here from the seal maker's
            // certificate.
            byte[] byPuk = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            byte[] pk = new byte[64];
            System.arraycopy(byPuk, 1, pk, 0, 64);
            SM2 sm2 = new SM2(true);
            result = sm2.Verify(toSignData, signData, pk);
        } else {

            CertificateFactory factory;
            try {
                // The RSA path rebuilds a JCA certificate from the raw bytes to get a PublicKey
                // and verifies with SHA1withRSA through the BouncyCastle provider.
                factory = CertificateFactory.getInstance("X.509");
                X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(certByte));
                PublicKey publicKey = certificate.getPublicKey();
                Signature signature = Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());
                signature.initVerify(publicKey);
                signature.update(toSignData);
                result = signature.verify(signData);

            } catch (InvalidKeyException e) {
                // Security exceptions are rethrown unchecked, so they escape the IOException
                // signature instead of turning into a verification failure.
                throw new RuntimeException(e);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }

        }
        if (!result) {
            throw new KGErrorSm2VerifyException("验证电子印章失败：验证电子印章签名值失败！");
        }
    }

    /**
     * 制章时间在证书有效期内
     * @param cert
     * @param date
     */
    private void checkCert(X509CertificateStructure cert, Date date) {

        // substring(2, 14) drops the century to match the yyMMddHHmmss creation date, e.g.
        // "20230115083000..." becomes 230115083000; both bounds are inclusive.
        long startDate = Long.parseLong(cert.getStartDate().getTime().substring(2, 14));
        long endDate = Long.parseLong(cert.getEndDate().getTime().substring(2, 14));
        String format = KGDateUtils.format(date, "yyMMddHHmmss");
        long longDate = Long.parseLong(format);
        if (startDate <= longDate && endDate >= longDate) {
            return;
        } else {
            throw new KGErrorSm2VerifyException("验证电子印章失败：验证电子印章制章人证书有效期失败, 制章时间不在制章人证书有效期内！");
        }
    }

    /**
     * 逻辑有效期有效
     * @param esealInfoSequence
     */
    private void checkStamp(ASN1Sequence esealInfoSequence) {

        String validStart = "";
        String validEnd = "";
        // Element 2 of the seal info holds the properties: V4 keeps start and end as
        // GeneralizedTime at indexes 5 and 6, other versions as UTCTime at 4 and 5.
        ASN1Sequence propertySequence = (ASN1Sequence) esealInfoSequence.getObjectAt(2);
        if (version==4) {
            ASN1GeneralizedTime validStartTime = (ASN1GeneralizedTime) propertySequence.getObjectAt(5);
            validStart = validStartTime.getTimeString();
        }else {
            ASN1UTCTime validStartTime = (ASN1UTCTime) propertySequence.getObjectAt(4);
            validStart = validStartTime.toString();
        }

        // Drops the last character, expected to be the zone marker, e.g. "20230101000000Z" becomes
        // 20230101000000.
        Long validStartLong = Long.parseLong(validStart.substring(0, validStart.length() - 1));

        if (version==4) {
            ASN1GeneralizedTime validEndTime = (ASN1GeneralizedTime) propertySequence.getObjectAt(6);
            validEnd = validEndTime.getTimeString();
        }else {
            ASN1UTCTime validEndTime = (ASN1UTCTime) propertySequence.getObjectAt(5);
            validEnd = validEndTime.toString();
        }
        Long validEndLong = Long.parseLong(validEnd.substring(0, validEnd.length() - 1));

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        // A 15-character end time means 14 digits plus the marker, i.e. a four-digit year, so the
        // current time is formatted to match; 13 characters keep yyMMddHHmmss.
        if (validEnd.length() == 15) {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        }
        // Formats the current time in the JVM's default time zone, and both period bounds are
        // inclusive.
        long date = Long.parseLong(sdf.format(new Date()));
        date = Long.parseLong(sdf.format(new Date()));
        if (validStartLong <= date && validEndLong >= date) {
            return;
        } else {
            throw new KGErrorSm2VerifyException("验证电子印章失败：验证电子印章的有效期失败！");
        }
    }


    private void checkAlgorithm(String algorithm) throws IOException {
        // Either of these two OID strings selects SM2 verification and any other selects the RSA
        // path; a null algorithm throws NullPointerException.
        if (!(algorithm.equals("1.2.156.10197.1.501") || algorithm.equals("1.2.156.10197.1.301"))) {
            Sm2 = false;
            return;
        }
        Sm2 = true;
    }

}
