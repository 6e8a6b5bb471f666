/*
 * Produces a certificate signature and a certificate text for an electronic seal and stores both
 * in the PDF as streams referenced from the seal annotation. Each of setCertMsg (two forms) and
 * setSig selects a source by setting sigType: a PFX stream with password (1), a DigitalSignature
 * (2), or caller-supplied strings (0). The last one called decides. execute computes certSignMsg
 * and certContext for types 1 and 2, adds the optional ESType entry, writes both values into the
 * document body and links them from the annotation.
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
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.pdf.signinter.DigitalSignature;
import com.almetix.pdf.signinter.DigitalSignatureCertBytes;

import java.io.InputStream;
import java.security.cert.Certificate;

/**
 * 电子签名标准规范签名
 */

public class KGPdfElectronicSig extends KGPdfElectronicExecute {

    /**
     * Base64 signature text and PEM-style certificate text; for type 0 they come from setSig,
     * otherwise execute overwrites them, and both must be non-null by the time execute writes
     * them.
     */
    private String certSignMsg;
    private String certContext;

    /**
     * execute reassigns both to the objects it adds, so values given through setRef are replaced
     * on each call.
     */
    private PdfIndirectReference refCertSignMsg;
    private PdfIndirectReference refCertContext;

    private InputStream pfxStream;
    private String pwd;
    private DigitalSignature digitalSignature;

    /**
     * 签名类型。
     * <ul>
     * <li>0:无（默认，证书和证书签名信息由外部提供）</li>
     * <li>1:pfx 证书，构造内部证书和证书签名信息后填写到文档中</li>
     * <li>2:构造数字签名，构造内部证书和证书签名信息</li>
     * </ul>
     */
    private int sigType = 0;
    /**
     * Read only when sigType is 2; "RSA" and "SM2" are accepted, and any other value makes execute
     * fail.
     */
    private String signatureAlgorithm = "RSA";
    /**
     * SM2 certificate bytes used only when the DigitalSignature returns no chain and is not a
     * DigitalSignatureCertBytes.
     */
    private byte[] sm2Cert;
    /**
     * When non-null, written to the annotation as the ESType string entry.
     */
    private String esType;

    /**
     * 设置本地证书
     *
     * @param stream 证书流
     * @param pwd    证书口令
     */
    public void setCertMsg(InputStream stream, String pwd) {
        // The stream and password are kept until execute, which passes the same password as both
        // password arguments of KGSignature.
        this.sigType = 1;
        this.pfxStream = stream;
        this.pwd = pwd;
    }

    /**
     * 设置数字签名
     *
     * @param digitalSignature 证书
     */
    public void setCertMsg(DigitalSignature digitalSignature) {
        this.sigType = 2;
        this.digitalSignature = digitalSignature;
    }

    /**
     * 设置外部提供的证书签名信息和证书
     *
     * @param certSignMsg 证书签名信息
     * @param certContext 证书内容
     */
    @Deprecated
    public void setSig(String certSignMsg, String certContext) {
        this.sigType = 0;
        this.certSignMsg = certSignMsg;
        this.certContext = certContext;
    }

    /**
     * 设置引用地址
     *
     * @param refCertSignMsg 证书签名信息的引用
     * @param refCertContext 证书内容的引用
     */
    public void setRef(PdfIndirectReference refCertSignMsg, PdfIndirectReference refCertContext) {
        this.refCertContext = refCertContext;
        this.refCertSignMsg = refCertSignMsg;
    }

    @Override
    public void execute(PdfStamper kgPdfStamper, PdfAnnotation annotation, int pagen, String hash) {

        // KGServerInterfaceErrorException is rethrown unchanged; any other exception, including
        // the unsupported-algorithm RuntimeException below, is wrapped in a new RuntimeException.
        try {

            if (sigType == 1) {
                /**
                 * 使用证书
                 */
                KGBase64 kgBase64 = new KGBase64();
                // The hash text itself, as GBK bytes, is what gets signed and also passed to the
                // PKCS#7 builder; for a hex hash these bytes match ASCII.
                byte[] data = hash.getBytes("GBK");
                KGSignature kgSignature = new KGSignature(pfxStream, pwd, pwd);
                kgSignature.update(data);
                byte[] signMsgBytes = kgSignature.sign();
                Certificate[] chain = kgSignature.getChain();


                // No private key is given to PdfPKCS7; setExternalDigest supplies the already
                // computed RSA signature, so the encoded container carries that signature with the
                // chain.
                PdfPKCS7 kgpdf7 = new PdfPKCS7(null, chain, "SHA1", "KGBC", null, false);
                kgpdf7.setExternalDigest(signMsgBytes, data, "RSA");
                byte[] encodedPKCS7 = kgpdf7.getEncodedPKCS7();

                // Only the first chain certificate, chain[0], goes into the PEM-style text, so the
                // chain must hold at least one certificate.
                String certContext = "-----BEGIN CERTIFICATE-----\n" +
                        kgBase64.encode(chain[0].getEncoded()) + "\n" +
                        "-----END CERTIFICATE-----\n";

                String certSignMsg = kgBase64.encode(encodedPKCS7);

                this.certSignMsg = certSignMsg;
                this.certContext = certContext;
            }
            else if (sigType == 2) {
                // With type 2 but no DigitalSignature, nothing is computed and the previously held
                // certSignMsg and certContext are written.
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

            // UTF-16LE takes two bytes per character, so a 1,000-character Base64 string becomes a
            // 2,000-byte stream.
            byte[] certSignMsgBytes = certSignMsg.getBytes("UTF-16LE");
            PdfStream pdfCertSignMsgStream = new PdfStream(certSignMsgBytes);
            PdfIndirectObject refCertSignMsg = kgPdfStamper.getWriter().addToBody(pdfCertSignMsgStream);
            this.refCertSignMsg = refCertSignMsg.getIndirectReference();
            annotation.put(new PdfName("certSignMsg"),
                    this.refCertSignMsg);

            byte[] bytes = certContext.getBytes("UTF-16LE");
            // The UTF-16LE bytes fill only the first half of an array twice their length; a
            // 600-character PEM text gives 1,200 bytes of text followed by 1,200 zero bytes.
            byte[] fllBytes = new byte[bytes.length * 2];
            System.arraycopy(bytes, 0, fllBytes, 0, bytes.length);
            PdfStream pdfsttt = new PdfStream(fllBytes);
            PdfIndirectObject valueddd = kgPdfStamper.getWriter().addToBody(pdfsttt);
            refCertContext = valueddd.getIndirectReference();
            annotation.put(new PdfName("certContext"), refCertContext);

            // Marks the changed annotation so the stamper writes it out again with the new
            // entries.
            kgPdfStamper.markUsed(annotation);

        } catch (KGServerInterfaceErrorException k) {
            throw k;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same steps as the type 1 branch, with signing and chain retrieval delegated to the
     * DigitalSignature.
     */
    private void sigWithRSA(String hash) throws Exception {
        KGBase64 kgBase64 = new KGBase64();
        byte[] data = hash.getBytes("GBK");
        byte[] signMsgBytes = null;
        Certificate[] chain = null;
        signMsgBytes = digitalSignature.sign(data);
        chain = digitalSignature.getCertificate();


        PdfPKCS7 kgpdf7 = new PdfPKCS7(null, chain, "SHA1", "KGBC", null, false);
        kgpdf7.setExternalDigest(signMsgBytes, data, "RSA");
        byte[] encodedPKCS7 = kgpdf7.getEncodedPKCS7();

        String certContext = "-----BEGIN CERTIFICATE-----\n" +
                kgBase64.encode(chain[0].getEncoded()) + "\n" +
                "-----END CERTIFICATE-----\n";

        String certSignMsg = kgBase64.encode(encodedPKCS7);

        this.certSignMsg = certSignMsg;
        this.certContext = certContext;
    }


    /**
     * Unlike the RSA path, the signature is not wrapped in PKCS#7 or Base64 encoded. The
     * certificate is taken first from chain[0], then from DigitalSignatureCertBytes.getCert(), and
     * finally from sm2Cert.
     */
    private void sigWithSM2(String hash) throws Exception {
        KGBase64 kgBase64 = new KGBase64();
        byte[] data = hash.getBytes("GBK");
        byte[] signMsgBytes = digitalSignature.sign(data);

        Certificate[] chain = digitalSignature.getCertificate();

        byte[] certdata = null;
        if (chain != null) {
            certdata = chain[0].getEncoded();
        } else if (digitalSignature instanceof DigitalSignatureCertBytes) {
            DigitalSignatureCertBytes digitalSignatureCertBytes = (DigitalSignatureCertBytes) digitalSignature;
            certdata = digitalSignatureCertBytes.getCert();
        } else {
            certdata = sm2Cert;
        }

        String certContext = "-----BEGIN CERTIFICATE-----\n" +
                kgBase64.encode(certdata) + "\n" +
                "-----END CERTIFICATE-----\n";

        // Converts the raw signature bytes with the platform default charset.
        String certSignMsg = new String(signMsgBytes);

        this.certSignMsg = certSignMsg;
        this.certContext = certContext;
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
}
