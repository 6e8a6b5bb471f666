/*
 * Builds the signature data attached to a PDF annotation and writes it into the document as two
 * streams, certSignMsg for the signature and certContext for a PEM certificate. The source is
 * picked by the last setter called: setSig supplies ready strings (type 0), setCertMsg with a PFX
 * stream signs locally (type 1), and setCertMsg with a DigitalSignature delegates signing (type
 * 2). For type 2 the algorithm is RSA, wrapped in PKCS#7, or SM2. SM2 builds a structured seal
 * signature when the supplied seal data is version 4. execute does the signing first, because SM2
 * version 4 sets esType, which is written to the annotation afterwards.
 */
package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.encrypt.SM3Utils;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.executes.signature.sm2.SesSignature;
import com.almetix.pdf.signinter.DigitalSignature;
import com.almetix.pdf.signinter.DigitalSignatureByServerSM2;
import com.almetix.pdf.signinter.DigitalSignatureCertBytes;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.kg.bouncycastle.asn1.DERSequence;

public class KGPdfElectronicSig extends KGPdfElectronicExecute {
    // 签名数据
    private String certSignMsg;
    // 证书信息
    private String certContext;
    // 密码
    private String pwd;
    // 证书
    private InputStream pfxStream;
    // 类型
    private int sigType = 0;

    private DigitalSignature digitalSignature;

    // 数字证书签名类
    private KGSignature kgSignature;
    // 签名算法
    private String signatureAlgorithm = "RSA";
    /**
     * Last fallback certificate for SM2 when the signer gives neither a chain nor certificate
     * bytes.
     */
    private byte[] sm2Cert;

    /**
     * Base64 seal data; when it decodes to a version 4 seal, SM2 signing builds a seal signature
     * structure.
     */
    private String sealData;

    /**
     * When non-null, execute writes this as the annotation's ESType entry.
     */
    private String esType;

    /**
     * 设置签名信息
     *
     * @param certSignMsg    签名
     * @param certContext    证书说明
     */
    @Deprecated
    public void setSig(String certSignMsg, String certContext) {
        this.sigType = 0;
        this.certSignMsg = certSignMsg;
        this.certContext = certContext;
    }

    public void setCertMsg(InputStream stream, String pwd) {
        this.sigType = 1;
        this.pfxStream = stream;
        this.pwd = pwd;
    }

    public void setCertMsg(DigitalSignature digitalSignature) {
        this.sigType = 2;
        this.digitalSignature = digitalSignature;
    }

    /**
     * When set, execute reuses these objects instead of writing new streams. After the first
     * execute they hold the written objects, so repeat calls point at the same streams.
     */
    private PdfIndirectReference refCertSignMsg;
    private PdfIndirectReference refCertContext;

    public void setRef(PdfIndirectReference refCertSignMsg,
                       PdfIndirectReference refCertContext) {
        this.refCertContext = refCertContext;
        this.refCertSignMsg = refCertSignMsg;
    }

    /**
     * Computes certSignMsg and certContext according to sigType, then stores them in the
     * annotation; hash is the text that gets signed.
     */
    @Override
    public void execute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen, String hash) {
        try {

            if (sigType == 1) {
                KGBase64 base64 = new KGBase64();
                // The hash text is signed as its GBK bytes in every signing path.
                byte[] hashData = hash.getBytes("GBK");
                if (this.kgSignature == null) {
                    // The same password is passed twice to KGSignature.
                    kgSignature = new KGSignature(pfxStream, pwd, pwd);
                }
                kgSignature.update(hashData);
                byte[] digest = kgSignature.sign();
                Certificate[] chain = kgSignature.getChain();
                // The PKCS#7 is built around the externally computed signature, so the digest step
                // here only records SHA1 and the "KGBC" provider name.
                PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, "SHA1", "KGBC", null, false);

                pkcs7.setExternalDigest(digest, hashData, "RSA");
                byte[] p7 = pkcs7.getEncodedPKCS7();

                // Only the first certificate of the chain goes into the PEM text.
                String cert = "-----BEGIN CERTIFICATE-----\n" + base64.encode(chain[0].getEncoded()) + "\n-----END CERTIFICATE-----\n";

                this.certSignMsg = base64.encode(p7);
                this.certContext = cert;
            } else if (sigType == 2) {
                // With no signer, nothing is computed and the current certSignMsg and certContext
                // are used as they are.
                if (digitalSignature != null) {
                    if ("RSA".equals(signatureAlgorithm)) {
                        sigWithRSA(hash);
                    } else if ("SM2".equals(signatureAlgorithm)) {
                        sigWithSM2(hash);
                    } else {
                        throw new RuntimeException("不支持数字签名算法：" + signatureAlgorithm);
                    }
                }
            }

            if (esType != null) {
                annotation.put(new PdfName("ESType"), new PdfString(esType));
            }

            if (refCertSignMsg == null) {
                // UTF-16LE encoding writes no byte order mark. certSignMsg must be non-null here
                // unless a reference was supplied.
                byte[] streambyte = certSignMsg.getBytes("UTF-16LE");
                PdfStream certSignMsgStream = new PdfStream(streambyte);
                PdfIndirectObject refObj = pdfStamper.getWriter().addToBody(certSignMsgStream);
                refCertSignMsg = refObj.getIndirectReference();

            }
            annotation.put(new PdfName("certSignMsg"), refCertSignMsg);

            if (refCertContext == null) {
                byte[] streambyte = certContext.getBytes("UTF-16LE");
                byte[] tmp = streambyte;

                // The buffer is doubled and the tail left as zeros; for example "ab" gives 4 bytes
                // of UTF-16LE, then an 8-byte stream whose last 4 bytes are zero.
                streambyte = new byte[tmp.length * 2];
                System.arraycopy(tmp, 0, streambyte, 0, tmp.length);
                PdfStream certContextStream = new PdfStream(streambyte);
                PdfIndirectObject refObj = pdfStamper.getWriter().addToBody(certContextStream);
                refCertContext = refObj.getIndirectReference();

            }
            annotation.put(new PdfName("certContext"), refCertContext);

            // Marking the annotation used makes the stamper write the entries just added.
            pdfStamper.markUsed(annotation);
        } catch (KGServerInterfaceErrorException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Same PKCS#7 and PEM steps as the PFX path, except that the raw signature and chain come from
     * digitalSignature.
     */
    private void sigWithRSA(String hash) throws Exception {
        KGBase64 base64 = new KGBase64();
        byte[] hashData = hash.getBytes("GBK");
        Certificate[] chain = null;
        byte[] digest = null;
        digest = digitalSignature.sign(hashData);
        chain = digitalSignature.getCertificate();


        PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, "SHA1", "KGBC", null, false);

        pkcs7.setExternalDigest(digest, hashData, "RSA");
        byte[] p7 = pkcs7.getEncodedPKCS7();

        String cert = "-----BEGIN CERTIFICATE-----\n" + base64.encode(chain[0].getEncoded()) + "\n-----END CERTIFICATE-----\n";

        this.certSignMsg = base64.encode(p7);
        this.certContext = cert;
    }

    private void sigWithSM2(String hash) throws Exception {
        KGBase64 base64 = new KGBase64();
        byte[] hashData = hash.getBytes("GBK");
        byte[] digest = null;
        byte[] certdata = null;

        // Without seal data the version stays 0, so the plain signing branch is taken.
        int ver = 0;
        if (sealData != null && !sealData.equals("")) {
            SealGM sealgm = SealUtil.getSealInfo(base64.decode(sealData));
            ver = sealgm.getVersion();
        }
        if (ver == 4) {
            byte[] gmData = base64.decode(sealData);
            Date time = Calendar.getInstance().getTime();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyyMMddHHmmss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The time is fourteen digits in GMT with a "Z" suffix, used as the signing time in
            // the to-sign structure.
            String date = simpleDateFormat.format(time) + "Z";

            // The GBK bytes are digested with SM3, and the DER encoding of the resulting to-sign
            // structure becomes the data that is actually signed.
            byte[] newSM3Hash = SM3Utils.sm3Digest(hashData); // 对hash数据进行再次摘要
            DERSequence tosigndataSeq = SesSignature.getToSignData(gmData,
                    date, newSM3Hash, "hash");
            hashData = tosigndataSeq.getEncoded();
            // Setting GMV4 here, before execute checks esType, is what puts ESType into the
            // annotation.
            this.setEsType("GMV4");

            // The server SM2 signer is told to skip client verification before it signs the
            // structure.
            if (digitalSignature instanceof DigitalSignatureByServerSM2) {
                ((DigitalSignatureByServerSM2) digitalSignature)
                        .setClientVerify(false);
            }
            digest = digitalSignature.sign(hashData);
            // The signer's output is read as Base64 text and decoded to raw signature bytes.
            digest = base64.decode(new String(digest));
            Certificate[] chain = digitalSignature.getCertificate();
            // The certificate comes from chain[0] if there is a chain, else from
            // DigitalSignatureCertBytes, else from sm2Cert.
            if (chain != null) {
                certdata = chain[0].getEncoded();
            } else if (digitalSignature instanceof DigitalSignatureCertBytes) {
                DigitalSignatureCertBytes digitalSignatureCertBytes = (DigitalSignatureCertBytes) digitalSignature;
                certdata = digitalSignatureCertBytes.getCert();
            } else {
                certdata = sm2Cert;
            }

            byte[] timestamp = null;
            // A timestamp over the raw signature is requested only when a timestamp source is set;
            // otherwise null is passed on.
            if (timeStampInter != null) {
                timestamp = timeStampInter.getTimeStamp(digest);
            }

            // The full seal signature holds the to-sign structure, the certificate, the signature
            // and the optional timestamp, and is stored Base64-encoded.
            digest = SesSignature.getSesSignature(tosigndataSeq, certdata,
                    digest, timestamp).getEncoded();
            digest = base64.encode(digest).getBytes("UTF-8");
        } else {
            digest = digitalSignature.sign(hashData);
            Certificate[] chain = digitalSignature.getCertificate();
            if (chain != null) {
                certdata = chain[0].getEncoded();
            } else if (digitalSignature instanceof DigitalSignatureCertBytes) {
                DigitalSignatureCertBytes digitalSignatureCertBytes = (DigitalSignatureCertBytes) digitalSignature;
                certdata = digitalSignatureCertBytes.getCert();
            } else {
                certdata = sm2Cert;
            }
        }
        String cert = "-----BEGIN CERTIFICATE-----\n"
                + base64.encode(certdata) + "\n-----END CERTIFICATE-----\n";

        // The bytes become text with the platform default charset, so in the non-version-4 branch
        // the signer's output is stored as it came.
        this.certSignMsg = new String(digest);
        this.certContext = cert;

    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public byte[] getSm2Cert() {
        return sm2Cert;
    }

    public void setSm2Cert(byte[] sm2Cert) {
        this.sm2Cert = sm2Cert;
    }

    public String getEsType() {
        return esType;
    }

    public void setEsType(String esType) {
        this.esType = esType;
    }

    public String getSealData() {
        return sealData;
    }

    public void setSealData(String sealData) {
        this.sealData = sealData;
    }

    public DigitalSignature getDigitalSignature() {
        return digitalSignature;
    }
}
