/*
 * Produces a signature value and a certificate PEM for a seal annotation. It stores them as two
 * UTF-16LE streams, referenced from the keys certSignMsg and certContext. The signing mode is set
 * by whichever setter ran last. setSig supplies ready values. setCertMsg(stream, password) signs
 * with a keystore through KGSignature and wraps the result in PKCS#7. setCertMsg(DigitalSignature)
 * hands off to signWithRsa or signWithSm2, based on signatureAlgorithm. Both streams are added to
 * the writer once and their references are cached, so later execute calls attach the same objects.
 */
package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.encrypt.SM3Utils;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.executes.signature.sm2.SesSignature;
import com.almetix.pdf.signinter.DigitalSignature;
import com.almetix.pdf.signinter.DigitalSignatureByServerSM2;
import com.almetix.pdf.signinter.DigitalSignatureCertBytes;
import com.almetix.pdf.signinter.TimeStampInter;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import org.kg.bouncycastle.asn1.DERSequence;

/**
 * 电子印章图片关联私钥签名
 * 实现的功能：加入字段 certSignMsg,certContext,加签结果
 * 且存储于数字流中
 */
public class KGPdfElectronicSig extends KGPdfElectronicExecute {
    /**
     * 用证书
     */
    private final static int CERT_SIGN_MODE = 1;
    /**
     * 用公私钥
     */
    private final static int OBSCURE_SIGN_MODE = 0;
    /**
     * 用DigitalSignature接口
     */
    private final static int DIGITAL_SIGN_MODE = 2;

    /**
     * In this default mode execute signs nothing. It writes whatever signatureValue and certPem
     * were given through setSig.
     */
    private int signMode = OBSCURE_SIGN_MODE;
    private String signatureValue;
    private String certPem;
    private String certPassword;
    private InputStream certStream;
    private DigitalSignature digitalSignature;
    /**
     * These references are cached after the first execute, or supplied through setRef. While they
     * are non-null, no new stream is written.
     */
    private PdfIndirectReference certSignMsgRef, certContextRef;
    /**
     * Built on the first execute in certificate mode and reused after that, so certStream is read
     * only once.
     */
    private KGSignature kgSignature;
    /**
     * 签名算法，RSA或SM2，默认为RSA
     */
    private String signatureAlgorithm = "RSA";
    /**
     * 使用SM2算法签名时，证书的字节数字
     */
    private byte[] sm2Cert;
    /**
     * 电子签章Base64数据
     */
    private String sealData;
    /**
     * 电子签名类型：GB|GMV4
     */
    private String esType;
    /**
     * 为SM2签名值取得时间戳，在外部实现
     */
    private TimeStampInter timeStampInter;

    /**
     * 设置签名值和证书
     */
    @Deprecated
    public void setSig(String signatureValue, String certPem) {
        // Each setter overwrites signMode, so only the most recent of setSig and the two
        // setCertMsg calls has effect.
        this.signMode = OBSCURE_SIGN_MODE;
        this.signatureValue = signatureValue;
        this.certPem = certPem;
    }

    /**
     * 设置印章签名证书
     * @param certStream 签名证书文件流
     * @param certPassword 签名证书密码
     */
    public void setCertMsg(InputStream certStream, String certPassword) {
        // The password is later passed to KGSignature twice, once for the store and once for the
        // key.
        this.signMode = CERT_SIGN_MODE;
        this.certStream = certStream;
        this.certPassword = certPassword;
    }

    /**
     * 设置印章签名证书
     * @param digitalSignature {@code DigitalSignature}
     */
    public void setCertMsg(DigitalSignature digitalSignature) {
        this.signMode = DIGITAL_SIGN_MODE;
        this.digitalSignature = digitalSignature;
    }

    /**
     * 设置签名信息数据流和证书数据流的引用
     * @param certSignMsgRef 签名信息数据流
     * @param certContextRef 证书数据流
     */
    public void setRef(PdfIndirectReference certSignMsgRef,
            PdfIndirectReference certContextRef) {
        // Supplying references here skips both stream writes in execute, whatever signature the
        // call produces.
        this.certContextRef = certContextRef;
        this.certSignMsgRef = certSignMsgRef;
    }

    /**
     * 执行印章和签名的加盖
     * @param pdfStamper    文档写实体
     * @param pdfAnnotation 文档注释
     * @param pageIndex 文档页数
     * @param signParam 签名数据
     */
    @Override
    public void execute(PdfStamper pdfStamper, PdfAnnotation pdfAnnotation,
            int pageIndex, String signParam) {
        // Signing runs on every call. Once certSignMsgRef and certContextRef are set, later calls
        // still attach the streams written on the first call.
        try {
            if (this.signMode == CERT_SIGN_MODE) {
                //使用证书签名
                KGBase64 kgBase64 = new KGBase64();
                // The GBK bytes of signParam are both what gets signed and the content handed to
                // PdfPKCS7.
                byte[] tmp = signParam.getBytes("GBK");
                if (kgSignature == null) {
                    //构造证书
                    kgSignature = new KGSignature(certStream, certPassword,
                            certPassword);
                }
                // update has to come before sign, because sign covers only the bytes fed in so
                // far.
                kgSignature.update(tmp);

                //签名
                byte[] signatureValueTmp = kgSignature.sign();
                Certificate[] certChain = kgSignature.getChain();

                // No private key is given to PdfPKCS7. setExternalDigest inserts the signature
                // computed by KGSignature, and "KGBC" is the provider name passed through.
                PdfPKCS7 pkcs7 = new PdfPKCS7(null, certChain, "SHA1", "KGBC",
                        null, false);
                pkcs7.setExternalDigest(signatureValueTmp, tmp, "RSA");
                byte[] encodedPKCS7 = pkcs7.getEncodedPKCS7();

                // Only the first certificate of the chain goes into the PEM.
                String certPemTmp = "-----BEGIN CERTIFICATE-----\n"
                        + kgBase64.encode(certChain[0].getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
                this.signatureValue = kgBase64.encode(encodedPKCS7);
                this.certPem = certPemTmp;
            } else if (this.signMode == DIGITAL_SIGN_MODE && this.digitalSignature != null) {
                if ("RSA".equals(this.signatureAlgorithm)) {
                    this.signWithRsa(signParam);
                } else if ("SM2".equals(this.signatureAlgorithm)) {
                    this.signWithSm2(signParam);
                } else {
                    // Only "RSA" and "SM2" are accepted. This exception is caught below and
                    // wrapped again in another RuntimeException.
                    throw new RuntimeException("不支持数字签名算法：" + this.signatureAlgorithm);
                }
            }

            //电子签章类型（可选项，GB(国标)或GMV4（国密V4））
            if (esType != null) {
                // In the version 4 SM2 path, signWithSm2 has already set esType to "GMV4", so that
                // is the value written.
                pdfAnnotation.put(new PdfName("ESType"), new PdfString(esType));
            }
            if (this.certSignMsgRef == null) {
                // The Base64 text is stored as UTF-16LE, two bytes per character. For example, 100
                // characters become 200 bytes.
                byte[] tmp = this.signatureValue.getBytes("UTF-16LE");
                PdfStream pdfstream = new PdfStream(tmp);
                this.certSignMsgRef = pdfStamper.getWriter()
                        .addToBody(pdfstream).getIndirectReference();
            }
            pdfAnnotation.put(new PdfName("certSignMsg"), this.certSignMsgRef);

            if (this.certContextRef == null) {
                // The stream is twice the UTF-16LE length, and the second half stays zero. A
                // 64-character PEM gives 128 bytes, then a 256-byte stream whose last 128 bytes
                // are zero.
                byte[] tmp = this.certPem.getBytes("UTF-16LE");
                byte[] tmp2 = new byte[tmp.length * 2];
                System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
                PdfStream pdfstream = new PdfStream(tmp2);
                this.certContextRef = pdfStamper.getWriter()
                        .addToBody(pdfstream).getIndirectReference();
            }

            pdfAnnotation.put(new PdfName("certContext"), this.certContextRef);
            // Marks the annotation so the stamper writes the added keys.
            pdfStamper.markUsed(pdfAnnotation);
        } catch (KGServerInterfaceErrorException e) {
            // Passed on unchanged. Because execute declares no checked exceptions, this exception
            // type is unchecked. Every other exception is wrapped in a RuntimeException.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置签名值及证书
     * @param param 签名数据
     * @throws Exception 签名异常
     */
    private void signWithRsa(String param) throws Exception {
        // Works like certificate mode, but the signature and chain come from the DigitalSignature,
        // which receives the raw GBK bytes.
        KGBase64 kgBase64 = new KGBase64();
        String encoding = "GBK";
        byte[] tmp = param.getBytes(encoding);

        byte[] signatureValueTmp = null;
        Certificate[] certChain = null;
        String certPemTmp = null;
        PdfPKCS7 pkcs7 = null;
        signatureValueTmp = this.digitalSignature.sign(tmp);
        certChain = this.digitalSignature.getCertificate();
        pkcs7 = new PdfPKCS7(null, certChain, "SHA1", "KGBC", null, false);
        pkcs7.setExternalDigest(signatureValueTmp, tmp, "RSA");
        byte[] encodedPKCS7 = pkcs7.getEncodedPKCS7();
        certPemTmp = "-----BEGIN CERTIFICATE-----\n" + kgBase64.encode(certChain[0].getEncoded()) + "\n-----END CERTIFICATE-----\n";
        this.signatureValue = kgBase64.encode(encodedPKCS7);
        this.certPem = certPemTmp;
    }

    /**
     * 设置SM2签名参数
     * @param param 签名数据
     * @throws Exception 签名异常
     */
    private void signWithSm2(String param) throws Exception {
        // Fills signatureValue and certPem for SM2. A version 4 seal gets a SES signature
        // structure, and anything else gets the signer's output as returned.
        KGBase64 kgBase64 = new KGBase64();
        String encoding = "GBK";
        byte[] tmp = param.getBytes(encoding);

        byte[] signatureValueTmp = null;
        byte[] certTmp = null;


        // The version stays 0 when sealData is null or empty. Only version 4 selects the SES path,
        // and any other version uses a plain signature.
        int version = 0;
        if (sealData != null && !sealData.equals("")) {
            version = SealUtil.getSealInfo(kgBase64.decode(sealData)).getVersion();
        }
        if (version == 4) {
            //生成V4版本的签章值
            byte[] sealDataTmp = kgBase64.decode(sealData);
            // The time is formatted in GMT as 14 digits, yyyyMMddHHmmss, followed by "Z", 15
            // characters in all.
            String dateTime = KGDateUtils.format2GMTTime(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
            dateTime = dateTime + "Z";
            // The SM3 digest of the GBK bytes is embedded, labelled "hash", not the data itself.
            byte[] sm3signeddata = SM3Utils.sm3Digest(tmp);
            DERSequence pDATA = SesSignature.getToSignData(sealDataTmp, dateTime, sm3signeddata, "hash");
            byte[] needSignDataTmp = pDATA.getEncoded();

            // The value stays on the instance for later calls and replaces a "GB" set earlier, for
            // example by the factory.
            setEsType("GMV4");
            if (this.digitalSignature instanceof DigitalSignatureByServerSM2) {
                ((DigitalSignatureByServerSM2) this.digitalSignature).setClientVerify(false);
            }
            byte[] signValueTmp = this.digitalSignature.sign(needSignDataTmp);
            // The signer's output is read as Base64 text and decoded into the raw signature bytes
            // used below.
            byte[] signatureV = kgBase64.decode(new String(signValueTmp));
            // The certificate is taken from the first X509 entry if there is one. Otherwise it
            // comes from DigitalSignatureCertBytes.getCert, and failing that from sm2Cert as set
            // through setSm2Cert.
            X509Certificate[] c = this.digitalSignature.getCertificate();
            if (c != null) {
                certTmp = c[0].getEncoded();
            } else if (this.digitalSignature instanceof DigitalSignatureCertBytes) {
                certTmp = ((DigitalSignatureCertBytes) this.digitalSignature).getCert();
            } else {
                certTmp = this.sm2Cert;
            }

            byte[] timeStampSignedData = null;
            // The timestamp covers the raw signature bytes. It is optional, and null is passed on
            // when no TimeStampInter is set.
            if (this.timeStampInter != null) {
                timeStampSignedData = this.timeStampInter.getTimeStamp(signatureV);
            }

            // The SES structure is DER-encoded, Base64-encoded, then turned into UTF-8 bytes, so
            // signatureValue ends up as Base64 text.
            signatureValueTmp = kgBase64.encode(SesSignature.getSesSignature(pDATA, certTmp, signatureV, timeStampSignedData).getEncoded()).getBytes("UTF-8");
        } else {
            // Here the signer's bytes are kept as returned and turned into a String below with the
            // default charset.
            signatureValueTmp = this.digitalSignature.sign(tmp);
            X509Certificate[] c = this.digitalSignature.getCertificate();
            if (c != null) {
                certTmp = c[0].getEncoded();
            } else if (this.digitalSignature instanceof DigitalSignatureCertBytes) {
                certTmp = ((DigitalSignatureCertBytes) this.digitalSignature).getCert();
            } else {
                certTmp = this.sm2Cert;
            }
        }

        String certPemTmp = "-----BEGIN CERTIFICATE-----\n" + kgBase64.encode(certTmp) + "\n-----END CERTIFICATE-----\n";
        this.signatureValue = new String(signatureValueTmp);
        this.certPem = certPemTmp;
    }

    /**
     * 获取签名算法，RSA或SM2
     * @return 签名算法
     */
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * 设置签名算法，RSA或SM2，默认为RSA
     * @param signatureAlgorithm 签名算法
     */
    public void setSignatureAlgorithm(String signatureAlgorithm) {
        // In DigitalSignature mode only "RSA" and "SM2" are accepted. Any other value makes
        // execute throw.
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * 获取电子印章的公钥证书数据
     * @return 证书数据
     */
    public byte[] getSm2Cert() {
        return sm2Cert;
    }

    /**
     * 设置电子印章的公钥证书数据
     * @param sm2Cert 证书数据
     */
    public void setSm2Cert(byte[] sm2Cert) {
        this.sm2Cert = sm2Cert;
    }

    /**
     * 获取电子签名类型
     * @return 电子签名类型，GB或者GMV4
     */
    public String getEsType() {
        return esType;
    }

    /**
     * 设置电子签名类型：GB|GMV4
     * @param esType 电子签名类型
     */
    public void setEsType(String esType) {
        this.esType = esType;
    }

    /**
     * 获取电子印章数据的base64
     * @return 电子印章数据
     */
    public String getSealData() {
        return sealData;
    }

    /**
     * 设置电子印章数据的base64
     * @param sealData 电子印章数据
     */
    public void setSealData(String sealData) {
        // Only signWithSm2 reads this. A decoded seal whose version is 4 selects the SES path.
        this.sealData = sealData;
    }

    /**
     * 获取数字签名实体
     * @return 数字签名实体
     */
    public DigitalSignature getDigitalSignature() {
        return digitalSignature;
    }

    /**
     * 设置取得时间戳的接口
     * @param timeStampInter {@code TimeStampInter}
     */
    public void setTimeStampInter(TimeStampInter timeStampInter) {
        // Consulted only in the version 4 SM2 path. When it is null, no timestamp goes into the
        // SES structure.
        this.timeStampInter = timeStampInter;
    }
}
