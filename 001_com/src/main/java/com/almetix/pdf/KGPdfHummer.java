/*
 * Opens a PDF and applies signing, stamping, encryption or verification work to it, with a
 * PdfReader always held and a PdfStamper held only when one of the writing factories built the
 * instance. Callers first use a static factory, then store certificate, seal, time-stamp, CRL and
 * page settings through setters, then register KGExecute items, and finally call doSignature or
 * doExecute followed by close. Both doSignature and doExecute route page work through the inner
 * PdfSignatureApCallbackImpl, which runs every registered execute as before, per-page doExecute,
 * then after. The verification methods only read the reader's AcroFields and report status codes,
 * JSON or PKCS#7 objects.
 */
package com.almetix.pdf;

import com.BriviLin.text.BadElementException;
import com.BriviLin.text.Document;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfContentByte;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfImportedPage;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfWriter;
import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.CrlClient;
import com.BriviLin.text.pdf.security.ExternalDigest;
import com.BriviLin.text.pdf.security.ExternalSignature;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.OcspClientBouncyCastle;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.BriviLin.text.pdf.security.PrivateKeySignature;
import com.BriviLin.text.pdf.security.TSAClient;
import com.BriviLin.text.pdf.security.TSAClientBouncyCastle;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.authorization.AuthorizationMethod;
import com.almetix.authorization.KGFacadeCglib;
import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.KGSignature;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.core.PdfSignatureApCallback;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.PdfSignature;
import com.almetix.pdf.executes.PdfSignature4KG;
import com.almetix.pdf.executes.PdfSignature4SM2;
import com.almetix.pdf.executes.signature.VerifySignatureSM2;
import com.almetix.pdf.executes.signature.sm2.MakeSM2Signature;
import com.almetix.pdf.seal.GetSealInter;
import com.almetix.pdf.signinter.DigitalSignature;
import com.almetix.pdf.utils.NewAntiCopyImage;
import com.almetix.pdf.utils.PrintMarkUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.kg.bouncycastle.cert.X509CertificateHolder;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kg.bouncycastle.util.Store;

/**
 * PDF执行服务类
 *
 */
public class KGPdfHummer {

    /**
     * Shared by every method; set by each factory through setPdfReader and closed in close().
     */
    private PdfReader pdfReader;
    /**
     * Null for the read-only factories and after decryptPdf, so writing methods need an instance
     * from createSignature or a writing createInstance.
     */
    private PdfStamper pdfStamper;
    /**
     * Filled only by setCertificate(InputStream, ...); doSignature uses it to build a
     * PrivateKeySignature when no signatureInter has been set.
     */
    private PrivateKey pk = null;
    /**
     * Certificate chain passed to the signing calls and to verifyCertificateIsNotExpired; each
     * setCertificate overload replaces it.
     */
    private java.security.cert.Certificate[] chain = null;

    //多个功能合并执行类集合
    private List<KGExecute> executes = new ArrayList<KGExecute>();
    //证书撤销验证客户端
    private List<CrlClient> crlClientList;
    //添加印章
    private PdfSignature pdfSignature;
    //盖章页数
    private int pagen;
    //签名接口
    private SignatureInter signatureInter;
    //时间服务
    private TSAClient tsaClient;
    //工具类
    private KGPdfHummerUtils kGPdfHummerUtils;
    //分段盖章(默认)
    private boolean savePartial = true;
    //是否释放内存
    private boolean relaseXObjectsAndPagesInfo = false;
    //默认多少页关闭盖章流
    private int savePerPage = 10;
    /**
     * Reason and location written into the signature appearance by doSignature; both stay null
     * until setSigReasonLocaction is called.
     */
    private String reason;
    private String location;
    /**
     * Copied onto the signature appearance in doSignature.
     */
    private boolean showRedCross = false;
    /**
     * When true, doSignature passes an OCSP client to the CMS signing call; when false it passes
     * null.
     */
    private boolean ocspValid = true; //默认OCSP有效性验证

    /**
     * Raw seal bytes for the SM3 signing path; getSealInter, when set, overwrites them with
     * decoded data before signing.
     */
    private byte[] gbGMSeal;
    /**
     * Optional source of a seal JSON object, consulted first in the SM3 branch of doSignature.
     */
    private GetSealInter getSealInter;


    /**
     * Instances are obtained through getInstance and KGFacadeCglib rather than direct
     * construction.
     */
    protected KGPdfHummer() {
    }

    /**
     * Opens the file with PdfReader using the owner password and partial-read flag, then delegates
     * to the private createSignature.
     */
    public static KGPdfHummer createSignature(String fileName, byte[] ownerPassword, boolean partial, OutputStream os,
                                              File tmpDic, boolean append)
            throws IOException, DocumentException {
        return createSignature(new PdfReader(fileName, ownerPassword, partial), os, tmpDic, append);
    }

    /**
     * Stream variant of the signing factory; the whole stream is handed to PdfReader.
     */
    public static KGPdfHummer createSignature(InputStream in, byte[] ownerPassword, OutputStream os, File tmpDic,
                                              boolean append)
            throws IOException, DocumentException {
        return createSignature(new PdfReader(in, ownerPassword), os, tmpDic, append);
    }


    /**
     * pdf签名
     * @param pdfReader
     * @param os
     * @param tmpDic
     * @param append
     * @return
     * @throws IOException
     * @throws DocumentException
     */
    private static KGPdfHummer createSignature(PdfReader pdfReader, OutputStream os, File tmpDic, boolean append)
            throws IOException, DocumentException {
        // tmpDic is optional, but when given it must be an existing directory, otherwise
        // IllegalArgumentException is thrown before the stamper is created.
        if (tmpDic != null) {
            if (!tmpDic.isDirectory()) {
                throw new IllegalArgumentException("tmpDic不是文件夹.");
            }
        }
        PdfStamper pdfStamper = null;
        try {
            // '\0' keeps the source PDF version, and append selects an incremental update so
            // earlier revisions stay in the file.
            pdfStamper = PdfStamper.createSignature(pdfReader, os, '\0', tmpDic, append);
        } catch (DocumentException e) {
            // The reader is closed before rethrowing, so a failed stamper creation does not leave
            // the input open.
            pdfReader.close();
            throw e;
        } catch (IOException e) {
            pdfReader.close();
            throw e;
        }
        KGPdfHummer hummer = getInstance();
        hummer.setPdfReader(pdfReader);
        hummer.setPdfStamper(pdfStamper);
        // Only this factory sets pdfSignature, so signature(...) and the callback's merge of the
        // seal depend on instances built here.
        hummer.setPdfSignature(new PdfSignature());

        return hummer;
    }

    /**
     * pdf合并、写入pdf信息、水印、操作pdf
     * @param fileName
     * @param ownerPassword
     * @param partial
     * @param os
     * @param append
     * @return
     * @throws IOException
     * @throws DocumentException
     */
    public static KGPdfHummer createInstance(String fileName, byte[] ownerPassword, boolean partial, OutputStream os,
                                             boolean append)
            throws IOException, DocumentException {
        // Writing instance without a signature field, used for merging, metadata, watermarks and
        // other page work run through doExecute.
        return createInstance(new PdfReader(fileName, ownerPassword, partial), os, append);
    }


    public static KGPdfHummer createInstance(InputStream in, byte[] ownerPassword, OutputStream os, boolean append)
            throws IOException, DocumentException {
        return createInstance(new PdfReader(in, ownerPassword), os, append);
    }

    private static KGPdfHummer createInstance(PdfReader pdfReader, OutputStream os, boolean append)
            throws IOException, DocumentException {
        PdfStamper pdfStamper = null;
        try {
            // Same PdfStamper settings as the signing factory but without a temporary directory or
            // signature support.
            pdfStamper = new PdfStamper(pdfReader, os, '\0', append);
        } catch (DocumentException e) {
            pdfReader.close();
            throw e;
        } catch (IOException e) {
            pdfReader.close();
            throw e;
        }
        KGPdfHummer hummer = getInstance();
        hummer.setPdfReader(pdfReader);
        hummer.setPdfStamper(pdfStamper);

        return hummer;
    }

    /**
     * 只读方式打开文件，用于验证签名等操作
     * @param fileName
     * @param ownerPassword
     * @param partial
     * @return
     * @throws IOException
     */
    public static KGPdfHummer createInstance(String fileName, byte[] ownerPassword, boolean partial) throws IOException {
        // Read-only instance: no stamper is created, so only the reading and verification methods
        // apply, and close() closes just the reader.
        KGPdfHummer hummer = getInstance();
        hummer.setPdfReader(new PdfReader(fileName, ownerPassword, partial));

        return hummer;
    }

    /**
     * 只读方式打开文件，用于验证签名等操作
     * @param in
     * @param ownerPassword
     * @return
     * @throws IOException
     */
    public static KGPdfHummer createInstance(InputStream in, byte[] ownerPassword) throws IOException {
        KGPdfHummer hummer = getInstance();
        hummer.setPdfReader(new PdfReader(in, ownerPassword));

        return hummer;
    }

    private static KGPdfHummer getInstance() {
        // All factories obtain the object here, so it is created by KGFacadeCglib rather than by
        // new.
        return (KGPdfHummer) KGFacadeCglib.getInstance(KGPdfHummer.class);
    }


    /**
     * 设置证书
     * @param cert
     * @param keystorePwd
     * @param pwd
     * @throws KeyStoreException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     * @throws UnrecoverableKeyException
     */
    public void setCertificate(InputStream cert, String keystorePwd, String pwd)
            throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException, IOException,
            UnrecoverableKeyException {
        // KGSignature loads the key store from the stream with both passwords; the private key and
        // chain it yields feed doSignature's default PrivateKeySignature.
        KGSignature signature = new KGSignature(cert, keystorePwd, pwd);
        pk = signature.getPrivateKey();
        chain = signature.getChain();
    }

    public void setCertificate(Certificate cert, SignatureInter signatureInter) {
        // A null certificate keeps whatever chain was set earlier, while the signer is replaced in
        // every case.
        if (cert != null) {
            this.chain = new Certificate[]{cert};
        }
        this.signatureInter = signatureInter;
    }

    public void setCertificate(DigitalSignature digitalSignature) {
        // The DigitalSignature both supplies the chain and acts as the external signer.
        this.chain = digitalSignature.getCertificate();
        signatureInter = digitalSignature;
    }

    /**
     * 设置国密章(PDF数字签名时)
     *
     * @param sealData
     */
    public void setGBGMSeal4PdfDigitalSignature(byte[] sealData) {
        // Used by doSignature only when its signer reports SM3 and no getSealInter is set.
        this.gbGMSeal = sealData;
    }

    public void setGetSealInterImpl(GetSealInter getSealInter) {
        this.getSealInter = getSealInter;
    }

    public boolean verifyCertificateIsNotExpired() {
        KGSignature signature = new KGSignature(null, chain);
        // Returns KGSignature.verifyCertificateIsExpired applied to the current chain, with no
        // private key supplied.
        return signature.verifyCertificateIsExpired();
    }

    /**
     * 设置证书撤销验证客户端
     * @param crlClientList
     */
    public void setCrlClient(List<CrlClient> crlClientList) {
        // Passed unchanged to the CMS signing call; null means no CRL data is embedded.
        this.crlClientList = crlClientList;
    }

    public void setSigReasonLocaction(String reason, String location) {
        this.reason = reason;
        this.location = location;
    }

    public void setShowRedCross(boolean showRedCross) {
        this.showRedCross = showRedCross;
    }

    @AuthorizationMethod(authEx = true)
    public void setTSAClient(String url, String username, String password) {
        // Builds a BouncyCastle time-stamp client for the given URL and credentials, replacing any
        // earlier client.
        this.tsaClient = new TSAClientBouncyCastle(url, username, password);
    }

    /**
     * 设置时间服务
     * @param url
     * @param username
     * @param password
     * @param tokSzEstimate
     * @param digestAlgorithm
     */
    public void setTSAClient(String url, String username, String password, int tokSzEstimate, String digestAlgorithm) {
        // Same as the three-argument form, but also sets the token size estimate and the digest
        // algorithm the client uses.
        this.tsaClient = new TSAClientBouncyCastle(url, username, password, tokSzEstimate, digestAlgorithm);
    }

    public void setTSAClient(TSAClient tsaClient) {
        this.tsaClient = tsaClient;
    }

    public void setPagen(int pagen) {
        // Zero, the default, makes the callback run every execute on every page; any other value
        // restricts them to that single page number.
        this.pagen = pagen;
    }

    /**
     * 传入数据(盖章,盖印章)
     * @param fieldName
     * @param rect
     * @param image
     */
    public void signature(String fieldName, Rectangle rect, Image image) {
        // Stores the field name, rectangle and image on pdfSignature, which is null unless the
        // instance came from createSignature.
        this.pdfSignature.setImage(image);
        this.pdfSignature.setRect(rect);
        this.pdfSignature.setFieldName(fieldName);
    }

    public void addExecute(KGExecute execute) {
        // Every execute receives the same shared list, so the executes can see one another and any
        // pdfSignature the callback adds later.
        this.executes.add(execute);
        execute.setKGHummderExecutes(this.executes);
    }

    /**
     * PDF数字签名
     * @throws IOException
     * @throws DocumentException
     * @throws GeneralSecurityException
     */
    public void doSignature() throws IOException, DocumentException, GeneralSecurityException {
        // Creating the appearance
        PdfSignatureAppearance app = pdfStamper.getSignatureAppearance();
        // The callback lets the signing pass run the registered executes and attach pdfSignature
        // to the signature reference it receives.
        app.setPdfSignatureApCallback(new PdfSignatureApCallbackImpl());

        app.setReason(reason);
        app.setLocation(location);
        app.setShowRedCross(showRedCross);

        // Creating the signature
        ExternalSignature es = signatureInter;
        // Without an external signer, the private key from setCertificate(InputStream, ...) signs
        // with SHA-256 through the provider named KGBC.
        if (es == null) {
            es = new PrivateKeySignature(pk, "SHA-256", "KGBC");
        }
        ExternalDigest digest = new BouncyCastleDigest();
        // An SM3 hash algorithm selects the seal-based SM2 path; any other algorithm falls through
        // to a detached CMS signature.
        if ("SM3".equals(es.getHashAlgorithm())) {
            // Clearing pdfSignature stops the callback from adding the ordinary seal execute on
            // this path.
            this.pdfSignature = null;

            KGBase64 base64 = new KGBase64();
            JSONObject sealObject = null;
            SealGM sealInfo = null;
            // Seal JSON from getSealInter takes precedence; its Base64 sealData field replaces any
            // bytes set through setGBGMSeal4PdfDigitalSignature.
            if (getSealInter != null) {
                sealObject = this.getSealInter.getSeal();
                this.gbGMSeal = base64.decode(sealObject.getString("sealData"));
            }
            sealInfo = SealUtil.getSealInfo(gbGMSeal);
            // 毫米转换为点
            float width = sealInfo.getWidth() * 2.8346457f;
            float height = sealInfo.getHeight() * 2.8346457f;
            byte[] picData = sealInfo.getPicData();
            String picType = sealInfo.getPicType();
            // Only PdfSignature4SM2 executes receive the seal picture, its type and its size in
            // points.
            for (KGExecute execute : this.executes) {
                if (execute instanceof PdfSignature4SM2) {
                    PdfSignature4SM2 pdfSignature4SM2 = (PdfSignature4SM2) execute;
                    pdfSignature4SM2.setImage(picData, picType, (int) width, (int) height);
                    // Property info is passed only when the seal came from getSealInter; a missing
                    // signSN or signName becomes an empty string.
                    if (null != sealObject) {
                        pdfSignature4SM2.setKGPropertyInfo(sealObject.getString("keySn"), sealObject.getString("userName"),
                                sealObject.getString("orgName"), sealObject.getString(
                                        "signSN") == null ? "" :
                                        sealObject.getString("signSN"), sealObject.getString("signName") == null ?
                                        "" : sealObject.getString("signName"));
                    }
                }
            }

            // The seal bytes go into the SM2 signing call along with the chain, and the estimated
            // size argument is 0.
            MakeSM2Signature.signDetached(app, digest, es, gbGMSeal, chain, null, null, null, 0,
                    MakeSignature.CryptoStandard.SM2SEAL);
        } else {
            // 是否进行OCSP有效性验证
            if (ocspValid) {
                // The CMS path with OCSP enabled embeds CRL data, OCSP data and a time stamp
                // whenever the matching clients are set.
                MakeSignature.signDetached(app, digest, es, chain, crlClientList, new OcspClientBouncyCastle(),
                        tsaClient,
                        0, MakeSignature.CryptoStandard.CMS);
            } else {
                MakeSignature.signDetached(app, digest, es, chain, crlClientList, null, tsaClient,
                        0, MakeSignature.CryptoStandard.CMS);
            }
        }
    }

    /**
     * pdf多种方式执行
     * @throws DocumentException
     * @throws IOException
     */
    public void doExecute() throws DocumentException, IOException {
        // Runs the callback with no signature reference, so pdfSignature is not merged and only
        // the registered executes touch the pages.
        PdfSignatureApCallback pdfSignatureApCallback = new PdfSignatureApCallbackImpl();
        pdfSignatureApCallback.execute(null);

        // Closing the stamper writes the output; read-only instances have no stamper and skip this
        // step.
        if (this.pdfStamper != null) {
            this.pdfStamper.close();
        }
    }


    /**
     * 关闭数据流
     */
    public void close() {
        // Without a stamper only the reader is closed; with one, the writer's output stream is
        // closed and the appearance is told to close as well.
        if (this.pdfStamper != null) {
            OutputStream os = this.pdfStamper.getWriter().getOs();
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // A failure to close the stream is printed and does not stop the appearance or the
                // reader from being closed.
                e.printStackTrace();
            }

            PdfSignatureAppearance app = this.pdfStamper.getSignatureAppearance();
            if (app != null) {
                app.closeException();
            }
        }

        this.pdfReader.close();
    }


    /**
     * 签名验证
     *
     * @return 没有一个签名验证:-1 所有签名校验通过且整个文档被覆盖:1 所有签名校验通过但整个文档未覆盖:2 存在一个未通过:0
     * @throws IOException
     * @throws GeneralSecurityException
     */
    @AuthorizationMethod(authEx = true)
    public String verifySignatures() throws IOException, GeneralSecurityException {
        // Result codes: "-1" when there is no signature, "0" as soon as one signature fails, "1"
        // when all pass and at least one covers the whole document, otherwise "2". Adding the
        // provider again is harmless because addProvider ignores a provider name that is already
        // installed.
        Security.addProvider(new BouncyCastleProvider());
        AcroFields acroFields = this.pdfReader.getAcroFields();
        ArrayList<String> signatureNames = acroFields.getSignatureNames();
        boolean signatureCoversWholeDocument = false;

        if (signatureNames.size() == 0) {
            return "-1";
        }

        for (String name : signatureNames) {
            PdfPKCS7 pk;

            PdfDictionary v = acroFields.getSignatureDictionary(name);
            // The Filter name is compared case-insensitively against /GM.PkiLite to choose between
            // SM2 seal verification and standard PKCS#7 verification.
            String filterValue = v.getAsName(PdfName.FILTER).toString();

            if (filterValue.toUpperCase().equals("/GM.PkiLite".toUpperCase())) {
                PdfIndirectReference n = acroFields.getNormalAppearance(name);

                try {
                    // SM2 verification needs the signature dictionary, the field's normal
                    // appearance and the reader; failure is reported by an exception, whose
                    // message is printed before "0" is returned.
                    VerifySignatureSM2 verifySignatureSM2 = new VerifySignatureSM2(v, n, this.pdfReader);
                    verifySignatureSM2.verify();
                } catch (KGErrorSm2VerifyException e) {
                    System.out.println(e.getMessage());
                    return "0";
                }
            } else {
                pk = acroFields.verifySignature(name);
                // The loop returns "0" at the first failing signature, so later signatures are not
                // checked.
                if (!pk.verify()) {
                    return "0";
                }
            }

            // The flag is set once any single passing signature covers the whole file, e.g. the
            // last one appended.
            if (acroFields.signatureCoversWholeDocument(name)) {
                signatureCoversWholeDocument = true;
            }
        }

        return signatureCoversWholeDocument ? "1" : "2";
    }


    /**
     * Returns "" when the document has no signatures and "{}" when none is named signid; otherwise
     * returns a JSON object with the date, reason, verify result, time-stamp data and signing
     * certificate of that signature.
     */
    public String verifySignature(String signid) throws IOException, GeneralSecurityException {
        Security.addProvider(new BouncyCastleProvider());
        AcroFields acroFields = this.pdfReader.getAcroFields();
        ArrayList<String> signatureNames = acroFields.getSignatureNames();
        JSONObject object = new JSONObject();
        KGBase64 base64 = new KGBase64();
        if (signatureNames.size() == 0) {
            return "";
        }

        for (String name : signatureNames) {
            if (!name.equals(signid)) {
                continue;
            }
            PdfPKCS7 pk = acroFields.verifySignature(name);
            object.put("Signid", name);
            object.put("SignDate", pk.getSignDate());
            object.put("Reason", pk.getReason());
            object.put("VerifyResult", pk.verify());
            if (pk.getTimeStampToken() != null) {
                object.put("hasTsa", true);
                if (pk.getTimeStampToken().getTimeStampInfo().getTsa() != null) {
                    object.put("TsaInfo", pk.getTimeStampToken().getTimeStampInfo().getTsa().toString());
                }
                // A null selector matches every certificate in the time-stamp store; each one
                // overwrites TsaCert, so the last one is kept.
                Store store = pk.getTimeStampToken().getCertificates();
                Collection collection = store.getMatches(null);
                for (Object item : collection) {
                    X509CertificateHolder certificate = (X509CertificateHolder) item;
                    object.put("TsaCert", base64.encode(certificate.getEncoded()));
                }
            }
            JSONArray arr = new JSONArray();
            X509Certificate x509Certificate = pk.getSigningCertificate();
            x509Certificate.getType();
            JSONObject o4 = new JSONObject();
            // The serial number is written in hexadecimal, e.g. 255 becomes "ff".
            o4.put("serialNumber", x509Certificate.getSerialNumber().toString(16));
            o4.put("subjectDN", x509Certificate.getSubjectDN());
            o4.put("base64Cert", base64.encode(x509Certificate.getEncoded()));
            o4.put("issuerDN", x509Certificate.getIssuerDN());
            o4.put("sigAlg", x509Certificate.getSigAlgName());
            o4.put("version", x509Certificate.getVersion());
            o4.put("notBefore", x509Certificate.getNotBefore());
            o4.put("notAfter", x509Certificate.getNotAfter());
            arr.add(o4);
            object.put("cert", arr);
            // Stops after the first field whose name matches signid.
            break;
        }

        return object.toJSONString();
    }


    /**
     * Builds one JSON object per signature field in document order; an empty array means the file
     * has no signatures.
     */
    public JSONArray getVerifySignatures() throws IOException, GeneralSecurityException {
        Security.addProvider(new BouncyCastleProvider());
        AcroFields acroFields = this.pdfReader.getAcroFields();
        ArrayList<String> signatureNames = acroFields.getSignatureNames();
        JSONArray array = new JSONArray();
        KGBase64 base64 = new KGBase64();

        for (String name : signatureNames) {
            JSONObject object = new JSONObject();
            PdfPKCS7 pk = acroFields.verifySignature(name);
            object.put("Signid", name);
            object.put("SignDate", pk.getSignDate());
            object.put("Reason", pk.getReason());
            object.put("VerifyResult", pk.verify());
            if (pk.getTimeStampToken() != null) {
                object.put("hasTsa", true);
                if (pk.getTimeStampToken().getTimeStampInfo().getTsa() != null) {
                    object.put("TsaInfo", pk.getTimeStampToken().getTimeStampInfo().getTsa().toString());
                }

                Store store = pk.getTimeStampToken().getCertificates();
                Collection collection = store.getMatches(null);

                for (Object item : collection) {
                    X509CertificateHolder certificate = (X509CertificateHolder) item;
                    object.put("TsaCert", base64.encode(certificate.getEncoded()));
                }
            }

            JSONArray arr = new JSONArray();
            Certificate[] certificates;
            // The certificate details come from the first entry of the PKCS#7 certificate array;
            // an empty array leaves "cert" as an empty list.
            if ((certificates = pk.getCertificates()).length != 0) {
                Certificate certificate = certificates[0];
                X509Certificate x509Certificate = (X509Certificate) certificate;
                JSONObject o4 = new JSONObject();
                o4.put("serialNumber", x509Certificate.getSerialNumber().toString(16));
                o4.put("subjectDN", x509Certificate.getSubjectDN());
                o4.put("base64Cert", base64.encode(x509Certificate.getEncoded()));
                o4.put("issuerDN", x509Certificate.getIssuerDN());
                o4.put("sigAlg", x509Certificate.getSigAlgName());
                o4.put("version", x509Certificate.getVersion());
                o4.put("notBefore", x509Certificate.getNotBefore());
                o4.put("notAfter", x509Certificate.getNotAfter());
                arr.add(o4);
            }

            object.put("cert", arr);
            array.add(object);
        }

        return array;
    }


    /**
     * Collects the last certificate of each signature's PKCS#7 certificate array, in the order
     * given by getSignaturePKCS7.
     */
    @AuthorizationMethod(authEx = true)
    public List<Certificate> getSignatureCertificates() {
        List<Certificate> certs = new ArrayList<Certificate>();
        List<PdfPKCS7> list = getSignaturePKCS7();
        for (PdfPKCS7 pk : list) {
            Certificate[] certificates = pk.getCertificates();
            certs.add(certificates[certificates.length - 1]);
        }
        return certs;
    }


    /**
     * Returns the PKCS#7 object of each signature in the order of getSignatureNames, or an empty
     * list when the name list is null.
     */
    @AuthorizationMethod(authEx = true)
    public List<PdfPKCS7> getSignaturePKCS7() {
        Security.addProvider(new BouncyCastleProvider());
        List<PdfPKCS7> list = new ArrayList<PdfPKCS7>();
        AcroFields acroFields = this.pdfReader.getAcroFields();
        ArrayList<String> signatureNames = acroFields.getSignatureNames();
        if (null == signatureNames) {
            return list;
        }

        for (String name : signatureNames) {
            PdfPKCS7 pk = acroFields.verifySignature(name);
            list.add(pk);
        }

        return list;
    }


    /**
     * Maps each field's T name to the bytes of its SigStructure stream; fields without that stream
     * are skipped, and the result is null when the reader has no AcroFields.
     */
    public HashMap<String, byte[]> getSigStructure() throws IOException {
        AcroFields acroFields = this.pdfReader.getAcroFields();

        HashMap<String, byte[]> sigStructures = null;
        byte[] sigStructure;

        if (acroFields != null) {
            Map<String, AcroFields.Item> fields = acroFields.getFields();
            sigStructures = new HashMap<String, byte[]>();
            for (Map.Entry<String, AcroFields.Item> entry : fields.entrySet()) {
                AcroFields.Item item = entry.getValue();
                // Only the first merged dictionary of each field is read, and it must have a T
                // string.
                PdfDictionary merged = item.getMerged(0);
                PdfString tString = merged.getAsString(PdfName.T);
                String t = tString.toUnicodeString();
                PRStream sigStructureStream = (PRStream) merged.getAsStream(new PdfName("SigStructure"));

                sigStructure = null;
                if (sigStructureStream != null) {
                    sigStructure = PdfReader.getStreamBytes(sigStructureStream);
                    sigStructures.put(t, sigStructure);
                }
            }
        }
        return sigStructures;
    }

    /**
     * Loads a bundled JavaScript resource and adds it to the document through the stamper, so the
     * method needs a writing instance; an IOException is rethrown as a RuntimeException.
     */
    @AuthorizationMethod(authEx = true)
    public void openPdfValidateSignature() {
        InputStream in = null;
        try {
            in = KGPdfHummer.class.getResourceAsStream("/com/almetix/pdf/resources/openPdfvalidateSignature.js");
            byte[] js = new byte[in.available()];
            in.read(js);
            this.pdfStamper.addJavaScript(new String(js));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 生成防复印图片
     * @param text
     * @param waterMarkWidth
     * @param watermarkHeight
     * @param fontChroma
     * @param rowChroma
     * @param columnChroma
     * @param fontName
     * @return
     * @throws IOException
     * @throws BadElementException
     */
    @AuthorizationMethod(authEx = true)
    public Image generateAntiCopyImage(String text, double waterMarkWidth, double watermarkHeight,
                                       int fontChroma, int rowChroma, int columnChroma, String fontName)
            throws IOException, BadElementException {
        // The bitmap is drawn at 600 dpi with a 45 degree text angle on white; 7200 / 600 is 12 in
        // integer division, so the image is scaled to 12.35 percent.
        int dpi = 600;
        PrintMarkUtil printMarkUtil = new PrintMarkUtil();
        byte[] imageData = printMarkUtil.createCopyBitmapByTextEx(45, text, fontChroma,
                rowChroma, columnChroma, fontName, Color.WHITE, waterMarkWidth , watermarkHeight, dpi);

        Image image = Image.getInstance(imageData);
        float scale = (7200 / dpi) + 0.35f;
        image.scalePercent(scale);
        return image;
    }

    /**
     * Variant that draws with a fixed font name in black, passes l and h on to NewAntiCopyImage,
     * and scales by exactly 12 percent with no extra offset.
     */
    @AuthorizationMethod(authEx = true)
    public Image generateAntiCopyImage(String text, double waterMarkWidth, double watermarkHeight,
                                       int fontChroma, int rowChroma, int columnChroma, String fontName, int l, int h)
            throws IOException, BadElementException {
        int dpi = 600;
        NewAntiCopyImage newAntiCopyImage = new NewAntiCopyImage();
        byte[] imageData = newAntiCopyImage.createCopyBitmapByTextEx(45, text, fontChroma,
                rowChroma, columnChroma, "黑体", Color.BLACK, waterMarkWidth , watermarkHeight, dpi, l, h);

        Image image = Image.getInstance(imageData);
        float scale = (7200 / dpi);
        image.scalePercent(scale);
        return image;
    }

    /**
     * 生成认为可以清晰光学识别的矩阵点方法
     * @param text
     * @param width
     * @param height
     * @param accuracy
     * @return
     * @throws IOException
     * @throws BadElementException
     */
    @AuthorizationMethod(authEx = true)
    public Image generateOpticImage(String text, double width, double height, int accuracy)
            throws IOException, BadElementException {
        // Delegates with vertical set to false.
        return this.generateOpticImage(text, width, height, accuracy, false);
    }

    /**
     * The vertical flag swaps which of the two texts, the fixed one or the caller's, is passed
     * first to createPrintBitmapByText; the bitmap is encoded as BMP and then scaled to 12
     * percent, 72 of every 600 dots.
     */
    @AuthorizationMethod(authEx = true)
    public Image generateOpticImage(String text, double width, double height, int accuracy, boolean vertical)
            throws IOException, BadElementException {
        int dpi = 600;
        int rotate = 45;
        String firstText = "SEALVENDOR.EXAMPLE";
        BufferedImage opticImage = null;
        NewAntiCopyImage newAntiCopyImage = new NewAntiCopyImage();
        if (vertical) {
            opticImage = newAntiCopyImage.createPrintBitmapByText(rotate, text,
                    firstText, null, "黑体", Color.black, width, height, dpi,accuracy);
        } else {
            opticImage = newAntiCopyImage.createPrintBitmapByText(rotate, firstText,
                    text, null, "黑体", Color.black, width, height, dpi,accuracy);
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageIO.write(opticImage, "BMP", byteArrayOutputStream);
        Image image = Image.getInstance(byteArrayOutputStream.toByteArray());
        float scale = (7200 / dpi);
        image.scalePercent(scale);
        return image;
    }
    /**
     * Returns the reader's document information dictionary as a map.
     */
    @AuthorizationMethod(authEx = true)
    public Map getMetaInfo() {
        return this.pdfReader.getInfo();
    }


    /**
     * The map must be a HashMap, since it is cast before being handed to setMoreInfo.
     */
    @AuthorizationMethod(authEx = true)
    public void setMetaInfo(Map map) {
        this.pdfStamper.setMoreInfo((HashMap) map);
    }


    /**
     * Passwords are turned into bytes with the platform default charset, so non-ASCII passwords
     * depend on that setting.
     */
    @AuthorizationMethod(authEx = true)
    public void encryptPdf(String userPassword, String ownerPassword, int permission)
            throws DocumentException {
        this.pdfStamper.setEncryption(userPassword.getBytes(),
                ownerPassword.getBytes(), permission, 2);
    }

    /**
     * 非对称加密
     * @param certificate
     * @param permission
     * @throws DocumentException
     */
    @AuthorizationMethod(authEx = true)
    public void encryptPdf(Certificate certificate, int[] permission)
            throws DocumentException {
        // Certificate-based encryption needs the BouncyCastle provider, which is added before the
        // stamper is configured.
        Security.addProvider(new BouncyCastleProvider());
        this.pdfStamper.setEncryption(new Certificate[]{certificate}, permission, 2);
    }

    /**
     * Copies every page of the reader into a new Document written to fos, so the copy does not
     * carry the source's encryption settings.
     */
    public void decryptPdf(OutputStream fos) throws DocumentException {

        // The first page sets the starting size; each imported page then resets the size before
        // its newPage call.
        Rectangle pagesize = this.pdfReader.getPageSize(1);

        Document document = new Document(pagesize, 50, 50, 50, 50);

        PdfWriter writer = PdfWriter.getInstance(document, fos);
        document.open();
        PdfContentByte cb = writer.getDirectContent();

        int pageOfCurrentReaderPDF = 0;
        while (pageOfCurrentReaderPDF < this.pdfReader.getNumberOfPages()) {
            pageOfCurrentReaderPDF++;

            PdfImportedPage page = writer.getImportedPage(this.pdfReader, pageOfCurrentReaderPDF);
            document.setPageSize(new Rectangle(page.getWidth(), page.getHeight()));
            document.newPage();
            cb.addTemplate(page, 0, 0);
        }
        document.close();

        // The stamper is dropped afterwards, so doExecute and close skip it from then on.
        this.pdfStamper = null;
    }


    /**
     * Returns, for each field holding a KGXML entry, a map of its T value and the KGXML pairs; the
     * result is null when the reader has no AcroFields.
     */
    public List<Map<String, String>> getSignatureSM2Details() {
        AcroFields acroFields = this.pdfReader.getAcroFields();
        List<Map<String, String>> detailsList = null;
        if (acroFields != null) {
            PdfDictionary pdfDictionary;
            Map<String, AcroFields.Item> map = acroFields.getFields();
            detailsList = new ArrayList<Map<String, String>>();
            for (Map.Entry<String, AcroFields.Item> entry : map.entrySet()) {
                Map<String, String> detalisMap = new HashMap<String, String>();
                AcroFields.Item item = entry.getValue();
                pdfDictionary = item.getMerged(0);
                if (pdfDictionary.get(new PdfName("KGXML")) == null) {
                    continue;
                }

                String tid = pdfDictionary.get(new PdfName("T")).toString();
                detalisMap.put("T", tid);
                String kgxml = pdfDictionary.get(new PdfName("KGXML")).toString();
                // KGXML is split on ";" into pairs and each pair on ":" into key and value, so
                // "a:1;b:2" yields a=1 and b=2 next to T.
                String[] strs = kgxml.split(";");
                for (int i = 0; i < strs.length; i++) {
                    String[] s = strs[i].split(":");
                    detalisMap.put(s[0], s[1]);
                }
                detailsList.add(detalisMap);
            }
        }
        return detailsList;
    }

    public int getNumberOfPages() {
        return this.pdfReader.getNumberOfPages();
    }

    public PdfReader getPdfReader() {
        return pdfReader;
    }

    public void setPdfReader(PdfReader pdfReader) {
        this.pdfReader = pdfReader;
    }

    public PdfStamper getPdfStamper() {
        return pdfStamper;
    }

    public void setPdfStamper(PdfStamper pdfStamper) {
        this.pdfStamper = pdfStamper;
    }

    public PdfSignature getPdfSignature() {
        return pdfSignature;
    }

    public void setPdfSignature(PdfSignature pdfSignature) {
        this.pdfSignature = pdfSignature;
    }

    public boolean isSavePartial() {
        return savePartial;
    }

    public void setSavePartial(boolean savePartial) {
        this.savePartial = savePartial;
    }

    public int getSavePerPage() {
        return savePerPage;
    }

    /**
     * Sets how many pages are processed between partial saves when savePartial is true.
     */
    @AuthorizationMethod(authEx = false)
    public void setSavePerPage(int savePerPage) {
        this.savePerPage = savePerPage;
    }

    public boolean isRelaseXObjectsAndPagesInfo() {
        return relaseXObjectsAndPagesInfo;
    }

    /**
     * When true, prePageClose is told to release XObjects and page data at each partial save.
     */
    @AuthorizationMethod(authEx = false)
    public void setRelaseXObjectsAndPagesInfo(boolean relaseXObjectsAndPagesInfo) {
        this.relaseXObjectsAndPagesInfo = relaseXObjectsAndPagesInfo;
    }

    public void setOcspValid(boolean ocspValid) {
        this.ocspValid = ocspValid;
    }

    public KGPdfHummerUtils getKGPdfHummerUtils() {
        // Created once and kept, so it holds the reader and stamper present at the first call even
        // if they change later.
        if (kGPdfHummerUtils == null) {
            kGPdfHummerUtils = (KGPdfHummerUtils) KGFacadeCglib.getInstance(KGPdfHummerUtils.class,
                    new Class[]{PdfReader.class, PdfStamper.class},
                    new Object[]{pdfReader, pdfStamper});
        }
        return kGPdfHummerUtils;
    }

    /**
     * Shared page pipeline for doSignature and doExecute, reading the outer instance's reader,
     * stamper, executes and page settings.
     */
    class PdfSignatureApCallbackImpl extends PdfSignatureApCallback {

        /**
         * refSig is null when called from doExecute; when it is set, pdfSignature and every
         * PdfSignature4KG or PdfSignature execute are pointed at the signature reference.
         */
        @Override
        public void execute(PdfIndirectReference refSig) throws DocumentException, IOException {

            int pageSize = pdfReader.getNumberOfPages();
            boolean haveSeal = false;
            // The electronic seal page handling below runs only when the proversion property
            // equals 10.
            Integer proversion = Integer.valueOf(Version.getProperty("proversion"));

            if (refSig != null && pdfSignature != null) {
                // Adds the seal to the shared executes list so it takes part in every phase below.
                executes.add(pdfSignature); //添加合并印章
                pdfSignature.setRefSig(refSig);
            }

            //检测是否有印章
            for (KGExecute execute : executes) {
                //添加合并印章
                if (refSig != null) {
                    if (execute instanceof PdfSignature4KG || execute instanceof PdfSignature) {
                        PdfSignature sig = (PdfSignature) execute;
                        sig.setRefSig(refSig);
                    }
                }
                if (execute instanceof PdfElectronicSeal && proversion == 10) {
                    // The first PdfElectronicSeal gives each page that has no ID a random
                    // 32-character hex ID, a UUID with its four dashes removed.
                    if (!haveSeal) {
                        for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                            PdfDictionary page = pdfReader.getPageN(i);
                            PdfString pageID = page.getAsString(PdfName.ID);
                            if (pageID == null) {
                                String id = UUID.randomUUID().toString().replaceAll("-", "");
                                page.put(PdfName.ID, new PdfString(id));
                                // Without partial saving the changed page is marked used at once;
                                // with partial saving the per-page loop below handles the marking.
                                if (!savePartial) {
                                    pdfStamper.markUsed(page);
                                }
                            }
                        }
                    }
                    haveSeal = true;
                }
            }
            // Every execute's before step runs ahead of any page work, and the sign serial of each
            // PdfSignature4KG is handed to setSignSN.
            for (KGExecute executeInterface : executes) {
                executeInterface.before(pdfReader, pdfStamper);
                if (executeInterface instanceof PdfSignature4KG) {
                    setSignSN(((PdfSignature4KG) executeInterface).getSignSN());
                }
            }

            // In single-page mode each execute runs only on pagen, and every page is then marked
            // used when a seal is present.
            if (pagen != 0) { //指定页面操作
                for (KGExecute executeInterface : executes) {
                    executeInterface.doExecute(pdfReader, pdfStamper, pagen);
                }
                PdfDictionary page;
                if (haveSeal) {
                    for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
                        page = pdfReader.getPageN(i);
                        pdfStamper.markUsed(page);
                    }
                }
            } else {
                // The page loop runs from page 1 to the page count and is skipped entirely when no
                // execute is registered.
                for (int i = 1; i <= pageSize && executes.size() > 0; i++) {
                    boolean markUsed = false;
                    for (int k = 0; k < executes.size(); k++) {
                        KGExecute executeInterface = executes.get(k);
                        executeInterface.doExecute(pdfReader, pdfStamper, i);
                        // Only the first PdfElectronicSeal on a page decides its mark: in partial
                        // mode with a seal, the seal's first page loses its used mark and every
                        // other page gains one.
                        if (executeInterface instanceof PdfElectronicSeal && !markUsed) {
                            //标记当前页面是否可用
                            if (savePartial && haveSeal) {
                                PdfElectronicSeal pdfElectronicSeal = (PdfElectronicSeal) executeInterface;
                                int firstPageNumb = pdfElectronicSeal.getQfzFirstPageNumb();
                                PdfDictionary page = pdfReader.getPageN(i);
                                if (i != firstPageNumb) {
                                    pdfStamper.markUsed(page);
                                } else {
                                    pdfStamper.markUsedRemove(page);
                                }
                                markUsed = true;
                            }
                        }
                    }
                    // With savePerPage at 10, prePageClose runs after pages 10, 20, 30 and so on,
                    // flushing output in chunks.
                    if (savePartial && i % savePerPage == 0) { //每savePerPage页分段保存
                        if (pdfStamper != null) {
                            pdfStamper.prePageClose(relaseXObjectsAndPagesInfo);
                        }
                        if (relaseXObjectsAndPagesInfo) {
                            for (int k = i; k < i - savePerPage; k--) {
                                pdfReader.releasePage(i);
                            }
                        }
                    }
                }
            }

            //执行后处理
            for (KGExecute executeInterface : executes) {
                // The after step runs for every execute once all page work is finished, in
                // registration order.
                executeInterface.after(pdfReader, pdfStamper);
            }
        }

    }
}
