/*
 * Verifies an electronic seal signature in a PDF against a signer certificate and a newly computed
 * document digest. verify decodes the Base64 signature and normalizes the certificate with
 * dealCertData. It then calls getAlgorithm, which stores the certificate's validity dates in
 * certstartDate and certendDate; cerValid later reads those fields, so getAlgorithm must run
 * first. An RSA certificate without an ESType entry goes through PKCS#7 verification, while every
 * other case is checked with SM2 through a GB, GMV4 or raw-signature branch. Any failed check
 * throws KGElecDigitalSigVerifyException, and success returns true; the dates live on the
 * instance, so calls on one instance share them.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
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
import org.kg.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class VerifyDigitalSignatureSoftVImpl implements PdfElectronicSealDetails.PdfElecDigitalSigVerify {

    static {
        // Registers the BouncyCastle provider once, when the class loads; Security.addProvider
        // does nothing if a provider with the same name is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Set by getAlgorithm from the certificate's notBefore time; cerValid parses its first 14
     * characters as a long, so it must start with at least 14 digits.
     */
    private String certstartDate;
    private String certendDate;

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

    /**
     * Optional validator; when it is null, the GMV4 branch skips every timestamp check.
     */
    private TimeStampValidInter timeStampValidInter;

    public TimeStampValidInter getTimeStampValidInter() {
        return timeStampValidInter;
    }

    public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
        this.timeStampValidInter = timeStampValidInter;
    }


    @Override
    public boolean verify(byte[] sigData, byte[] newDigest, byte[] cert, PdfDictionary annot) {
        try {
            KGBase64 base64 = new KGBase64();

            String sigDataBase64 = new String(sigData);
            byte[] sigDataBytes = base64.decode(sigDataBase64);

            cert = dealCertData(cert);

            String sigName = getAlgorithm(cert);

            // The PKCS#7 path runs only for an RSA certificate whose annotation has no ESType;
            // every other combination goes to the SM2 branches below.
            if (sigName.equals("RSA") && annot.getAsString(new PdfName("ESType")) == null) {
                PdfPKCS7 pdfPKCS7 = new PdfPKCS7(base64.decode(sigDataBase64), new PdfName("KG"), "KGBC");
                // The value read from the container is passed to KGSignature.verify as the
                // signature, with newDigest as the data and the container's digest algorithm name.
                byte[] extSignature = pdfPKCS7.getDigest();

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate oCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
                if (!KGSignature.verify(oCert, extSignature, newDigest, pdfPKCS7.getDigestAlgorithm())) {
                    throw new KGElecDigitalSigVerifyException("验证电子印章签名值失败！");
                }
            } else {
                //判断是不是GB version格式
                if(annot.getAsString(new PdfName("ESType"))!=null&&"GB".equals(annot.getAsString(new PdfName("ESType")).toString())){ //判断是不是国标格式
                    // The decoded signature bytes must be a DER SEQUENCE describing the seal;
                    // AnalyticalSealUtil extracts the signed content, signature, stored hash, sign
                    // date and seal ID from it.
                    ASN1Sequence sequence = DERSequence.getInstance(sigDataBytes);
                    SignSealInfo signSealInfo = AnalyticalSealUtil.sealinfo(sequence);
                    byte[] signbyte = signSealInfo.getSignData();
                    byte[] tosigndata = signSealInfo.getTosignData();
                    byte[] hash = signSealInfo.getHash();
                    String signdate = signSealInfo.getSignDate();
                    String esid = signSealInfo.getEsId(); //印章ID
                    // SM2.Verify is given a 64-byte r||s value, so any other length is assumed to
                    // be a DER SEQUENCE { r, s } and converted; input that is not DER fails while
                    // parsing.
                    if (signbyte.length != 64) {
                        signbyte = sigDataAns1To64bit(signbyte);
                    }
                    // This signature covers the seal's signed content rather than newDigest; the
                    // document is tied to the seal only by the hash comparison that follows.
                    if (!sm2Verify(tosigndata, cert, signbyte)) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
                    }
                    byte[] newSM3Hash = SM3Utils.sm3Digest(newDigest);  // 计算文档摘要的 sm3 值
                    // The stored hash must equal SM3 of newDigest, which is a hash of the digest,
                    // not of the raw document bytes.
                    if (!Arrays.equals(hash, newSM3Hash)) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，文档已被篡改！");
                    }
                    // Depends on the certificate dates that getAlgorithm stored earlier in this
                    // same call.
                    if (!this.cerValid(signdate, esid)) { //判断证书的有效期和签章时间
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，签章时间不在证书有效期内！");
                    }

                }else if(annot.getAsString(new PdfName("ESType"))!=null&&"GMV4".equals(annot.getAsString(new PdfName("ESType")).toString())){ //GMV4 格式
                    // Runs the same three checks as the GB branch, then adds the optional
                    // timestamp check.
                    ASN1Sequence sequence = DERSequence.getInstance(sigDataBytes);
                    SignSealInfo signSealInfo = AnalyticalSealUtil.sealinfo(sequence);
                    byte[] signbyte = signSealInfo.getSignData();
                    byte[] tosigndata = signSealInfo.getTosignData();
                    byte[] hash = signSealInfo.getHash();
                    String signdate = signSealInfo.getSignDate();
                    String esid = signSealInfo.getEsId(); //印章ID
                    if (signbyte.length != 64) {
                        signbyte = sigDataAns1To64bit(signbyte);
                    }
                    if (!sm2Verify(tosigndata, cert, signbyte)) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
                    }
                    byte[] newSM3Hash = SM3Utils.sm3Digest(newDigest);  // 计算文档摘要的 sm3 值
                    if (!Arrays.equals(hash, newSM3Hash)) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，文档已被篡改！");
                    }
                    if (!this.cerValid(signdate, esid)) { //判断证书的有效期和签章时间
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，签章时间不在证书有效期内！");
                    }
                    //判断是不是开启时间戳
                    String timestamp= signSealInfo.getTimeStamp();
                    byte[] bresp = signSealInfo.getTimeData();
                    byte[] sign=signSealInfo.getSignData();
                    // If no validator is configured or the seal carries no timestamp data, the
                    // seal is accepted without a timestamp check.
                    if (null != timeStampValidInter && bresp!= null) { // 存在时间戳数据且配置了校验器时验证时间戳
                        if (!timeStampValidInter.valid(bresp, sign) || !validsigndate(timestamp,signdate,esid)){ //时间戳需有效，且签章时间不晚于时间戳
                            throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证时间戳失败！");
                        }
                    }
                }else{ // 其他格式：直接校验签名值
                    if (sigDataBytes.length != 64) {
                        // A leading 0x30 is the DER SEQUENCE tag. So a 72-byte DER signature is
                        // converted directly, while any other non-64-byte input is first unpacked
                        // from the client format and converted only if it is still not 64 bytes.
                        if (sigDataBytes.length != 64 && base64.decode(sigDataBase64)[0] == 0x30) { //ASN.1 SEQUENCE 格式的签名值
                            sigDataBytes = sigDataAns1To64bit(sigDataBytes);
                        } else { //转换客户端得到的格式
                            sigDataBytes = DisposeSigndataToClient.dismantleSigndata(sigDataBase64.getBytes());
                            if (sigDataBytes.length != 64) {
                                sigDataBytes = sigDataAns1To64bit(sigDataBytes);
                            }
                        }
                    }
                    // In this branch the signature is checked over newDigest itself.
                    if (!sm2Verify(newDigest, cert, sigDataBytes)) {
                        throw new KGElecDigitalSigVerifyException("验证电子签章失败，验证签名值失败！");
                    }
                }
            }
        } catch (CertificateException e) {
            // Only CertificateException and IOException are wrapped here; the verification
            // exceptions thrown above do not pass through these clauses.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /**
     * Takes the 64-byte X||Y public key from the certificate and checks signedData, as r||s, over
     * msg.
     */
    private boolean sm2Verify(byte[] msg, byte[] cert, byte[] signedData) throws IOException {
        TBSCertificateStructure tbsCert = VerifyDigitalSignatureSoftVImpl.getTbsCert(cert);
        byte[] pk = VerifyDigitalSignatureSoftVImpl.getPubkey(tbsCert);

        SM2 sm2 = new SM2(true);
        return sm2.Verify(msg, signedData, pk);
    }

    /**
     * Accepts Base64 text, with or without PEM armor, and returns DER bytes after removing CRLF
     * and LF.
     */
    public byte[] dealCertData(byte[] cert) {
        KGBase64 base64 = new KGBase64();
        String certBase64 = new String(cert);
        certBase64 = certBase64.replaceAll("\r\n", "");
        certBase64 = certBase64.replaceAll("\n", "");

        if (certBase64.indexOf("-----BEGIN CERTIFICATE-----") != -1) {
            // The body is cut from the header's length up to the footer, which matches the Base64
            // body when the header begins the text.
            int bidx = "-----BEGIN CERTIFICATE-----".length();
            int eidx = certBase64.indexOf("-----END CERTIFICATE-----");
            certBase64 = certBase64.substring(bidx, eidx);
        }
        return base64.decode(certBase64);
    }

    /**
     * The key bit string is expected as 0x04||X||Y, so skipping byte 0 leaves 64 bytes; a key
     * shorter than 65 bytes makes arraycopy throw IndexOutOfBoundsException.
     */
    public static byte[] getPubkey(TBSCertificateStructure tbsCert) {
        SubjectPublicKeyInfo subPublicKeyInfo = tbsCert.getSubjectPublicKeyInfo();
        byte[] pubkey = subPublicKeyInfo.getPublicKeyData().getBytes();
        byte[] pk = new byte[64];
        System.arraycopy(pubkey, 1, pk, 0, 64);
        return pk;
    }

    public static TBSCertificateStructure getTbsCert(byte[] cert) throws IOException {
        // An X.509 certificate is a SEQUENCE whose first element is the tbsCertificate.
        ASN1Sequence certSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);
        return TBSCertificateStructure.getInstance(certSeq.getObjectAt(0));
    }

    /*
     * 将 ASN.1 格式的签名值 SEQUENCE { r, s } 转换为 64 字节的 r||s。
     * r、s 各占 32 字节：不足 32 字节时前面补 0，超过 32 字节时取最后 32 字节。
     */
    private static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
        ASN1Sequence sequense = ASN1Sequence.getInstance(signData);
        ASN1Integer ans1Int0 = (ASN1Integer) sequense.getObjectAt(0);
        ASN1Integer ans1Int1 = (ASN1Integer) sequense.getObjectAt(1);

        // toByteArray gives big-endian two's complement, so a 32-byte value with its top bit set
        // comes out as 33 bytes with a leading 0x00. srcPos 1 then drops that byte, and a 31-byte
        // s lands at offset 33 with one zero before it.
        byte[] sig1 = ans1Int0.getValue().toByteArray();
        byte[] sig2 = ans1Int1.getValue().toByteArray();

        byte[] buff = new byte[64];
        if (sig1.length < 32) {
            int dest = 32 - sig1.length;
            System.arraycopy(sig1, 0, buff, dest, sig1.length);
        } else {
            int srcPos = sig1.length == 32 ? 0 : sig1.length - 32;
            System.arraycopy(sig1, srcPos, buff, 0, 32);
        }

        if (sig2.length < 32) {
            int dest = 64 - sig2.length;
            System.arraycopy(sig2, 0, buff, dest, sig2.length);
        } else {
            int srcPos = sig2.length == 32 ? 0 : sig2.length - 32;
            System.arraycopy(sig2, srcPos, buff, 32, 32);
        }
        return buff;
    }

    /**
     * 判断证书的有效期和签章时间
     */
    public boolean cerValid(String signdate, String esId) {
        String certSta = getCertstartDate();
        String certend = getCertendDate();

        signdate = signdate.substring(0, 14);
        // A 14-character seal ID triggers the same 8-hour subtraction that validsigndate applies
        // before it compares.
        if(esId.length()==14){
            signdate = KGDateUtils.getDate(signdate);
            signdate = KGDateUtils.dealHour(signdate, "sub", 8);
            signdate = KGDateUtils.toTimeStamp(signdate);
        }
        long signDate = Long.parseLong(signdate);
        long startDate = Long.parseLong(certSta.substring(0, 14));
        long endDate = Long.parseLong(certend.substring(0, 14));
        if (startDate <= signDate && endDate >= signDate) { //签章时间在证书有效期内
            return true;
        }
        return false;
    }

    /**
     * Apart from naming the key algorithm, this parses the certificate and stores its notBefore
     * and notAfter times, which cerValid needs later.
     */
    public String getAlgorithm(byte[] cert) throws IOException {
        ASN1Sequence seq = (ASN1Sequence) ASN1Primitive.fromByteArray(cert);
        Certificate certificate = Certificate.getInstance(seq);

        setCertstartDate(certificate.getStartDate().getTime());
        setCertendDate(certificate.getEndDate().getTime());

        //摘要算法
        String algorithm = certificate.getSignatureAlgorithm().getAlgorithm().toString();
        //算法名称
        String algName = DigestAlgorithms.getDigest(algorithm);
        if (algName.equals(algorithm)) {
            algName = "SM3";
        }

        // The subject public key OID decides the result. The RSA encryption OID maps to RSA, the
        // EC public key OID maps to SM2, so any EC key is treated as SM2, and anything else
        // throws.
        String oid = certificate.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString(); //签名算法
        String sigName = null;
        if ("1.2.840.113549.1.1.1".equals(oid)) {
            sigName = "RSA";
        } else if ("1.2.840.10045.2.1".equals(oid)) {
            sigName = "SM2";
        } else {
            throw new RuntimeException("目前不支持签名算法oid：" + oid);
        }
        return sigName;
    }



    /**
     * Compares the first 14 characters of both strings as longs and returns true when the sign
     * time is not later than the timestamp. Example: sign 20240101100000 and timestamp
     * 20240101100000 give true.
     */
    public boolean validsigndate(String time,String signdate,String esid){
        boolean flag  = false;
        int num = esid.length();
        String signtime = signdate.substring(0,14);
        String timestamp =time.substring(0,14);

        if(num == 14){// 14 位印章ID：签章时间减 8 小时后再比较
            signtime = KGDateUtils.getDate(signdate.substring(0,14));
            signtime = KGDateUtils.dealHour(signtime, "sub", 8);
            signtime = KGDateUtils.toTimeStamp(signtime);
        }
        Long newtimestamp = Long.parseLong(timestamp);
        Long newsigntime = Long.parseLong(signtime);
        if(newsigntime <= newtimestamp){
            flag = true;
        }
        return flag;
    }

    /**
     * Only certtype "1" runs a comparison. It returns true at the first element whose octets equal
     * cert byte for byte; any other type, or an empty sequence, gives false, and an element that
     * is not an octet string throws ClassCastException.
     */
    public boolean certMatchValid(String certtype,byte[] cert,DLSequence sequence){
        int num = sequence.size();
        boolean flag = false;
        if(certtype.equals("1")){//包含CERT类型


            byte[] cert_list = null;
            for(int i=0;i<num;i++){
                //取出CERT类型，进行比对
                cert_list = ((DEROctetString)sequence.getObjectAt(i)).getOctets();
                flag =Arrays.equals(cert,cert_list);
                if(flag){
                    return flag;
                }
            }
            return flag;
        }else{
            return flag;
        }
    }
}
