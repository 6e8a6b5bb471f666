/*
 * Wraps a PDF reader and, optionally, a stamper so a caller can open a document, queue KGExecute
 * operations, and then either sign it or only apply the operations and save. The static factories
 * open the reader and create the stamper in signature or plain mode. If stamper creation fails,
 * they close the reader before rethrowing. doSignature registers SignatureCallback on the
 * signature appearance, so the queued executes run while the signature is built, then signs
 * detached through an SM3 seal path or a CMS path; doExecute runs the same callback without a
 * signature and closes the stamper. The other methods read or verify existing signatures, build
 * watermark images, encrypt or copy out the document, and attach certificate streams to
 * annotations, all through the one reader and stamper held in fields.
 */
package com.almetix.pdf;

import com.BriviLin.text.BadElementException;
import com.BriviLin.text.Document;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfContentByte;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfImportedPage;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfWriter;
import com.BriviLin.text.pdf.parser.ContentByteUtils;
import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.CrlClient;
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
import com.almetix.exception.BizPdfException;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.core.PdfSignatureApCallback;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.PdfSignature;
import com.almetix.pdf.executes.PdfSignature4KG;
import com.almetix.pdf.executes.PdfSignature4SM2;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.signature.VerifySignatureSM2;
import com.almetix.pdf.executes.signature.sm2.MakeSM2Signature;
import com.almetix.pdf.seal.GetSealInter;
import com.almetix.pdf.signinter.DigitalSignature;
import com.almetix.pdf.utils.NewAntiCopyImage;
import com.almetix.pdf.utils.PdfUtils;
import com.almetix.pdf.utils.PrintMarkUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.kg.bouncycastle.cert.X509CertificateHolder;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

/** --------------------------------------------------------
 * Filename   :KGPdfHummer.java
 * Description:PDF操作核心类,支持文档签名,电子签章等操作.
 * --------------------------------------------------------
 */
public class KGPdfHummer {
	/**
	 * Source document: every read, verification and page loop goes through it, and close releases
	 * it.
	 */
	private PdfReader reader;
	/**
	 * Null when the instance came from a reader-only factory or after decryptPdf. Methods that
	 * need it then either skip it or fail.
	 */
	private PdfStamper stamper;
	/**
	 * Used only when no SignatureInter is set. setCertificate(InputStream, ...) fills it together
	 * with chain.
	 */
	private PrivateKey privateKey = null;
	/**
	 * Chain passed to the signing calls. The SignatureInter overloads may replace it with one
	 * certificate or with the chain of a DigitalSignature.
	 */
	private Certificate[] chain = null;
	/**
	 * Operations run page by page by SignatureCallback. addExecute hands this same list object to
	 * each execute, and the callback may append pdfSignature to it, so every execute sees later
	 * additions.
	 */
	private List<KGExecute> executes = new ArrayList<KGExecute>();
	private List<CrlClient> crlClients;
	private PdfSignature pdfSignature;
	/**
	 * Zero runs the executes over all pages; any other value runs them on that page alone.
	 */
	private int specificPage; // 指定页面
	private SignatureInter signatureInter;
	private TSAClient tsaClient;
	private KGPdfHummerUtils hummerUtils;
	/**
	 * When true, the callback flushes finished pages through prePageClose every savePerPage pages.
	 * It also tracks electronic-seal pages itself instead of marking every newly given page ID as
	 * used.
	 */
	private boolean savePartial = true; // 是否分段操作和保存
	private boolean relaseXObjectsAndPagesInfo = false; //是否分段关闭写入时，同时释放pdfreader非必须资源
	/**
	 * With 10, pages 10, 20 and 30 trigger a flush. It is used as a divisor, so zero makes partial
	 * saving throw ArithmeticException.
	 */
	private int savePerPage = 10; // 每10页,关闭一次输入流
	private String reason;
	private String location;
	private boolean showRedCross = false;
	/**
	 * Decides whether the CMS signing path is given an OCSP client.
	 */
	private boolean ocspValid = true;
	/**
	 * Raw seal bytes for the SM3 path; replaced by the decoded seal from sealInter when one is
	 * set.
	 */
	private byte[] sealData;
	private GetSealInter sealInter;
	static {
		// 注册BouncyCastle Provider
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Instances are produced by newInstance through KGFacadeCglib; callers use the static
	 * factories.
	 */
	protected KGPdfHummer() {

	}

	/*****************************************************************************************************************
	 * PdfStamper参数(RandomAccessFileOrArray raf, OutputStream os, char pdfVersion, boolean
	 * append)<br>
	 * InputStream---->OutputStream<br>
	 * createSignature
	 * ----对PDF创建数字签名后，不能再对PDF文档中内容的增加、删除和修改等操作，否则PDF文档数字签名就会失效。
	 ***************************************************************************************************************
	 * @param filename
	 * @param ownerPassword
	 * @param partialRead
	 * @param os
	 * @param tmpDir
	 * @param append
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer createSignature(String filename,
			byte[] ownerPassword, boolean partialRead, OutputStream os,
			File tmpDir, boolean append) throws IOException, DocumentException {
		// The reader is opened here. If the stamper cannot then be created, openForSignature
		// closes it before rethrowing.
		return openForSignature(new PdfReader(filename, ownerPassword,
				partialRead), os, tmpDir, append);
	}

	public static KGPdfHummer createSignature(InputStream is,
			byte[] ownerPassword, OutputStream os, File tmpDir, boolean append)
			throws IOException, DocumentException {
		return openForSignature(new PdfReader(is, ownerPassword), os, tmpDir,
				append);
	}

	/** openForSignature
	 * @param reader
	 * @param os
	 * @param tmpDir
	 * @param append
	 * @return
	 * @throws IOException
	 * @throws DocumentException */
	private static KGPdfHummer openForSignature(PdfReader reader,
			OutputStream os, File tmpDir, boolean append) throws IOException,
			DocumentException {
		PdfStamper stamper = null;
		// A null tmpDir is accepted; a non-null one must be an existing directory, checked before
		// any stamper is made.
		if (tmpDir != null && !tmpDir.isDirectory()) {
			throw new IllegalArgumentException("tmpDic不是文件夹.");
		}
		// On either failure the reader is closed, because the caller never receives an instance
		// through which it could be released.
		try {
			stamper = PdfStamper.createSignature(reader, os, '\0', tmpDir,
					append);
		} catch (DocumentException de) {
			reader.close();
			throw de;
		} catch (IOException ioe) {
			reader.close();
			throw ioe;
		}

		KGPdfHummer KGPdfHummer = newInstance();
		KGPdfHummer.setPdfReader(reader);
		KGPdfHummer.setPdfStamper(stamper);
		// Only this signature path creates a PdfSignature, which signature(...) configures and the
		// callback appends last.
		KGPdfHummer.setPdfSignature(new PdfSignature());
		return KGPdfHummer;
	}

	/*****************************************************************************************************************
	 * PdfStamper参数(RandomAccessFileOrArray raf, OutputStream os, char pdfVersion)
	 ****************************************************************************************************************
	 * @param filename
	 * @param ownerPassword
	 * @param partialRead
	 * @param os
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer createInstance(String filename, byte[] ownerPassword, boolean partialRead, OutputStream os, boolean append)
			throws IOException, DocumentException {
		return openForInstance(
				new PdfReader(filename, ownerPassword, partialRead), os, append);
	}

	public static KGPdfHummer createInstance(InputStream is,
			byte[] ownerPassword, OutputStream os, boolean append) throws IOException,
			DocumentException {
		return openForInstance(new PdfReader(is, ownerPassword), os, append);
	}

	/** openForInstance
	 * @param reader
	 * @param os
	 * @return
	 * @throws IOException
	 * @throws DocumentException */
	private static KGPdfHummer openForInstance(PdfReader reader,
			OutputStream os, boolean append) throws IOException, DocumentException {
		PdfStamper stamper = null;
		try {
			// A plain stamper, so content may be changed; the append flag is passed through
			// unchanged.
			stamper = new PdfStamper(reader, os, '\0', append);
		} catch (DocumentException de) {
			reader.close();
			throw de;
		} catch (IOException ioe) {
			reader.close();
			throw ioe;
		}
		KGPdfHummer KGPdfHummer = newInstance();
		KGPdfHummer.setPdfReader(reader);
		KGPdfHummer.setPdfStamper(stamper);
		return KGPdfHummer;
	}

	/*****************************************************************************************************************
	 * PdfReader参数(String filename, byte[] ownerPassword, boolean partial)<br>
	 * InputStream---->java.io.File ocr<br>
	 * createInstance ---可对pdf文档进行增加、删除、修改等操作，但是，保存pdf文档会使数字签名失效。
	 ****************************************************************************************************************
	 * @param filename
	 * @param ownerPassword
	 * @param partialRead
	 * @return
	 * @throws IOException
	 */
	public static KGPdfHummer createInstance(String filename, byte[] ownerPassword, boolean partialRead)
			throws IOException {
		// Reader only, no stamper: reading and verification work, doExecute runs the callback
		// without closing anything, and updatePdfCert rejects the instance.
		KGPdfHummer KGPdfHummer = newInstance();
		PdfReader pdfReader = new PdfReader(filename, ownerPassword, partialRead);
		KGPdfHummer.setPdfReader(pdfReader);
		return KGPdfHummer;
	}

	/*****************************************************************************************************************
	 * PdfReader参数(InputStream is, byte[] ownerPassword)<br>
	 * InputStream---->OutputStream ocr<br>
	 * createInstance ---可对pdf文档进行增加、删除、修改等操作，但是，保存pdf文档会使数字签名失效。
	 ****************************************************************************************************************
	 * @param is
	 * @param ownerPassword
	 * @return
	 * @throws IOException
	 */
	public static KGPdfHummer createInstance(InputStream is, byte[] ownerPassword)
			throws IOException {
		KGPdfHummer KGPdfHummer = newInstance();
		KGPdfHummer.setPdfReader(new PdfReader(is, ownerPassword));
		return KGPdfHummer;
	}

	/** newInstance
	 * @return */
	private static KGPdfHummer newInstance() {
		return (KGPdfHummer) KGFacadeCglib.getInstance(KGPdfHummer.class);
	}

	/*****************************************************************************************************************
	 * setCertificate
	 ****************************************************************************************************************
	 * @param pfx
	 * @param storePass
	 * @param keyStorePass
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 */
	public void setCertificate(InputStream pfx, String storePass, String keyStorePass) throws KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		// Loads the key store from the stream and keeps its private key and chain for the default
		// signer in doSignature.
		KGSignature signature = new KGSignature(pfx, storePass, keyStorePass);
		this.privateKey = signature.getPrivateKey();
		this.chain = signature.getChain();
	}

	/**
	 * Set certificate for private key signature
	 * @param cert
	 * @param signer
	 */
	public void setCertificate(Certificate cert, SignatureInter signer) {
		// 强制使用证书作为签名
		if (cert != null)
			this.chain = new Certificate[] { cert };
		// A null cert leaves the current chain in place, but the signer is still replaced.
		this.signatureInter = signer;
	}

	/**
	 * Digital Signature Interface
	 * @param digitalSignature
	 */
	public void setCertificate(DigitalSignature digitalSignature) {
		this.chain = digitalSignature.getCertificate();
		// The DigitalSignature supplies both the chain and the signing operation, so a private key
		// set earlier is no longer used.
		this.signatureInter = digitalSignature; // 接口方法

	}
	/**
	 * 签名数据为广标印章数据，并且直接生成PDF签名。（生成PDF SM2签名）
	 * @param sealData
	 */
	public void setGBGMSeal4PdfDigitalSignature(byte[] sealData) {
		// Read by doSignature only on the SM3 path, and only when no sealInter is set.
		this.sealData=sealData;
	}
	/**
	 * 获取印章的接口对象。（生成PDF SM2签名）
	 * @param sealInt
	 */
	public void setGetSealInterImpl(GetSealInter sealInt) {
		this.sealInter=sealInt;
	}
	/****************************************************************************************************************
	 * For Certificate, whether expired
	 * @return
	 */
	public boolean verifyCertificateIsNotExpired() {
		// The check uses the chain alone with a null key, so a setCertificate overload must have
		// run first; its result is returned unchanged.
		KGSignature sig = new KGSignature(null, this.chain);
		return sig.verifyCertificateIsExpired();
	}
	/**
	 * CRL Client
	 * @param crlClients
	 */
	public void setCrlClient(List<CrlClient> crlClients) {
		this.crlClients = crlClients;
	}
	/*****************************************************************************************************************
	 * set Sig reason locaction
	 ****************************************************************************************************************
	 * @param reason
	 * @param location
	 */
	public void setSigReasonLocaction(String reason, String location) {
		this.reason = reason;
		this.location = location;
	}
	/**
	 * set show red cross
	 * @param showRedCross
	 */
	public void setShowRedCross(boolean showRedCross) {
		this.showRedCross = showRedCross;
	}

	/*****************************************************************************************************************
	 * if use TSA,must set TSA Client
	 ****************************************************************************************************************
	 * @param url
	 * @param username
	 * @param password
	 */
	@AuthorizationMethod(authEx = true)
	public void setTSAClient(String url, String username, String password) {
		this.tsaClient = new TSAClientBouncyCastle(url, username, password);
	}

	/**
	 * if use TSA,must set TSA Client
	 * @param url
	 * @param username
	 * @param password
	 * @param tokenSizeEstimate
	 * @param digestAlgorithm
	 */
	public void setTSAClient(String url, String username, String password, int tokenSizeEstimate, String digestAlgorithm) {
		this.tsaClient = new TSAClientBouncyCastle(url, username, password, tokenSizeEstimate, digestAlgorithm);
	}

	/**
	 * set TSAClient
	 * @param tsaClient
	 */
	public void setTSAClient(TSAClient tsaClient) {
		this.tsaClient = tsaClient;
	}

	/****************************************************************************************************************
	 * 指定执行操作的页码，0 表示对全部页面执行。
	 * @param pagen
	 */

	public void setPagen(int pagen) {
		this.specificPage = pagen;
	}

	/*****************************************************************************************************************
	 * Signature
	 ****************************************************************************************************************
	 * @param fieldName
	 * @param rect
	 * @param image
	 */
	public void signature(String fieldName, Rectangle rect, Image image) {
		// Fills the PdfSignature created by openForSignature. On instances from other factories,
		// or after an SM3 doSignature, the field is null and this throws NullPointerException.
		pdfSignature.setImage(image);
		pdfSignature.setRect(rect);
		pdfSignature.setFieldName(fieldName);
	}

	public void addExecute(KGExecute execute) {
		// Adding order is execution order. The execute receives the shared list, not a copy.
		this.executes.add(execute);
		execute.setKGHummderExecutes(executes);
	}

	/*****************************************************************************************************************
	 * doSignature
	 * @throws GeneralSecurityException
	 * @throws DocumentException
	 ****************************************************************************************************************
	 */
	public void doSignature() throws IOException, DocumentException, GeneralSecurityException {
		// The appearance calls this callback with the signature's reference while it is built, so
		// page changes and signing happen in one pass.
		PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
		appearance.setPdfSignatureApCallback(new SignatureCallback());
		/*设置签名原因、签名地点*/
		appearance.setReason(this.reason);
		appearance.setLocation(this.location);
		appearance.setShowRedCross(this.showRedCross);
		ExternalSignature es = null;
		// Without a SignatureInter, signs with the stored private key using SHA1 through the
		// provider named KGBC.
		if (this.signatureInter == null) {
			// ALL==>BC制定
			es = new PrivateKeySignature(privateKey, "SHA1", "KGBC");
		} else {
			es = this.signatureInter;
		}
		BouncyCastleDigest digest = new BouncyCastleDigest();

		// The path is chosen by the signer's hash algorithm name: SM3 takes the seal path, and any
		// other name takes the CMS path.
		if("SM3".equals(es.getHashAlgorithm())) {
			// Clearing the field keeps the callback from appending the generic PdfSignature;
			// PdfSignature4SM2 executes provide the appearance instead.
			pdfSignature =null;
			KGBase64 base64 = new KGBase64();
			JSONObject jo = null;
			// A seal from sealInter, base64-decoded from its "sealData" entry, overrides sealData
			// set earlier. Without sealInter, sealData must already be set.
			if(sealInter!=null) {
				jo = sealInter.getSeal();
				String sealData_temp=jo.getString("sealData");
				sealData = base64.decode(sealData_temp);
			}			
			// SealUtil parses the seal into its size in millimetres, image bytes and image type.
			SealGM sg = SealUtil.getSealInfo(sealData);
			// 毫米转换为点(72/25.4)
			float width = sg.getWidth() * 2.8346457F;
			float height = sg.getHeight() * 2.8346457F;
			byte []picData = sg.getPicData();
			String picType = sg.getPicType();
			for (KGExecute execute : executes) {
				if( execute instanceof PdfSignature4SM2) {
					PdfSignature4SM2 pdfSignature = (PdfSignature4SM2) execute;
					pdfSignature.setImage(picData,picType,(int) width, (int) height);
					if (jo != null) {
						// A missing signSN or signName becomes an empty string; the other three
						// values are passed as read.
						pdfSignature.setKGPropertyInfo(jo.getString("keySn"),jo.getString("userName"),jo.getString("orgName"), jo.getString("signSN")==null?"":jo.getString("signSN"), jo.getString("signName")==null?"":jo.getString("signName"));
					}
				}
			}
			MakeSM2Signature.signDetached(appearance, digest, es,sealData, this.chain, null, null, null, 0, null);
		}else {
			// Both branches make a CMS detached signature with the configured CRL and TSA clients;
			// only the OCSP client differs.
			if(this.ocspValid) {
				MakeSignature.signDetached(appearance, digest, es, this.chain, this.crlClients, new OcspClientBouncyCastle(), tsaClient, 0, MakeSignature.CryptoStandard.CMS);
			} else {
				MakeSignature.signDetached(appearance, digest, es, this.chain, this.crlClients, null, tsaClient, 0, MakeSignature.CryptoStandard.CMS);
			}
			
		}
	}
	public void doExecute() throws DocumentException, IOException {
		// A null reference means no signature reference is set and pdfSignature is not appended,
		// so only the queued executes run.
		new SignatureCallback().execute(null);
		if (stamper != null) {
			//将 pdfReader 对象中的全部输出到 out 指定的输出流中，并关闭 pdfReader 对象读入打开的 PDF 文件资源。
			stamper.close();
		}
	}
	/****************************************************************************************************************
	 * 关闭PdfStamper的输出流及签名外观，并释放pdfreader持有的IO资源。
	 */
	public void close() {
		// Closes the writer's stream directly instead of closing the stamper, so nothing further
		// is written. An IOException is printed and the remaining cleanup still runs.
		if (stamper != null) {
			@SuppressWarnings("resource")
			OutputStream os = stamper.getWriter().getOs();
			try{
				if(os!=null){
			  os.close();
				}
			}catch(IOException e){
				e.printStackTrace();
			}
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

			if(appearance!=null){
				appearance.closeException();
			}
		}
		//释放pdfreader持有的IO资源。
		reader.close();
	}

	/****************************************************************************************************************
	 * 验证pdf数字签名
	 * @return  0  验签失败
	 *          1  验签未被篡改 签名覆盖全文
	 *          2  验签未被篡改 签名未覆盖全文
	 *         -1  文档未盖章
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	@AuthorizationMethod(authEx = true)
	public String verifySignatures() throws IOException, GeneralSecurityException {
		AcroFields fields = reader.getAcroFields();
		@SuppressWarnings("unchecked")
		ArrayList<String> names = fields.getSignatureNames();

		// "-1" is returned before any check when the document has no signature names.
		if (names.size() == 0) {
			return "-1";
		}
		List<Integer> processedNum = new ArrayList<Integer>();
		boolean coverWholeDoc = false;
		for (int k = 0; k < names.size(); ++k) {
			String name = (String) names.get(k);
			PdfDictionary v = fields.getSignatureDictionary(name);
			// The object number of the signature dictionary identifies it, so names sharing one
			// dictionary are verified once.
			int signatureCount = v.getIndRef().getNumber();
			if (processedNum.contains(signatureCount)) {
				continue;
			}

			// From the second signature on, the revision ending at the previous name must match
			// the current document's content bytes on every page, or the result is "0".
			if (k != 0) {
				String next = names.get(k - 1);
				AcroFields fields1 = fields;

				boolean result = isContentUnchanged(getNumberOfPages(), fields1, next);
				if (!result)
					return "0";
			}
			// Filters are compared case-insensitively. /GM.PkiLite signatures go to the SM2
			// verifier, whose exception counts as a failure.
			if (v.getAsName(PdfName.FILTER).toString().toUpperCase()
					.equals("/GM.PkiLite".toUpperCase())) {
				PdfIndirectReference ref = fields.getNormalAppearance(name);
				VerifySignatureSM2 vt = null;
				try {
					vt = new VerifySignatureSM2(v, ref, reader);
					vt.verify();
				} catch (KGErrorSm2VerifyException e) {
					return "0";
				}
			}else {
				PdfPKCS7 pk = fields.verifySignature(name);
				if (!pk.verify()) {
					return "0";
				}
			}
			// One signature covering the whole file is enough for "1"; otherwise, when every
			// signature passes, the result is "2".
			if (fields.signatureCoversWholeDocument(name)) {
				coverWholeDoc = true;
			}
			processedNum.add(signatureCount);
		}
		return coverWholeDoc ? "1" : "2";
	}
	private boolean isContentUnchanged(int numberOfPages, AcroFields fields1, String next) throws IOException {
		// Opens the earlier revision as a separate reader and compares pages 1 to numberOfPages of
		// the current document against it.
		InputStream pdfStream1 = fields1.extractRevision(next);
		PdfReader revision = new PdfReader(pdfStream1);
		for (int i = 1; i <= numberOfPages; i++) {
			byte[] page1 = ContentByteUtils.getContentBytesForPage(revision, i);
			byte[] page2 = ContentByteUtils.getContentBytesForPage(this.reader, i);

			// Length is a quick reject; equal lengths are then compared by digest.
			if (page1.length != page2.length) {
				return false;
			} else {
				boolean equals = Arrays.equals(digest(page1),
						digest(page2));
				if (!equals) {
					return false;
				}
			}
		}
		return true;
	}
	private byte[] digest(byte[] bytes) {
		// A fresh digest object per call, so no state carries over between pages.
		KGMessageDigest kgDigest = new KGDefaultMessageDigest();
		kgDigest.update(bytes);
		return kgDigest.digest();
	}

	/**
	 * 根据坐标获取域签信息<br/>
	 * @param pageNum 页码
	 * @param x x坐标
	 * @param y y坐标
	 * @return Json对象
	 * @throws IOException
	 * @throws DocumentException
	 * @throws GeneralSecurityException
	 * @throws  org.dom4j.DocumentException
	 */
	public JSONObject verifySignature(int pageNum, float x, float y)
			throws IOException, DocumentException, GeneralSecurityException, org.dom4j.DocumentException {

		// PdfUtils finds the annotation under the point, and its "annot" entry is parsed into the
		// JSON result.
		Map<?, ?> m = PdfUtils.getPdfDictionaryOfXY(reader, pageNum, x, y);
		if (m != null) {
			PdfDictionary annotDic = (PdfDictionary) m.get("annot");
			return PdfUtils.parseSig(annotDic, reader);
		}else {
			throw new BizPdfException("该位置无域签名！");
		}
	}

	/**
	 * 验证过滤器为/GM.PkiLite的签名，如果没有签名域，则返回空数组
	 * @return 返回验签数组
	 * @throws IOException
	 * @throws DocumentException
	 * @throws GeneralSecurityException
	 * @throws  org.dom4j.DocumentException
	 */
	public JSONArray verifySignaturesPingAn()
			throws IOException, DocumentException, GeneralSecurityException, org.dom4j.DocumentException {
		JSONArray array = new JSONArray();

		List<Integer> processedNum = new ArrayList<Integer>();
		JSONObject obj;
		PdfDictionary annotDic;
		PdfDictionary wigetDic;
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
			if (annots != null) {
				// 签名注解在文档中一般是倒序的
				for (int x = annots.size() - 1; x >= 0; --x) {
					annotDic = annots.getAsDict(x);
					PdfName subType = annotDic.getAsName(PdfName.SUBTYPE);

					PdfName ftype = annotDic.getAsName(PdfName.FT);

					// 判断类型SUBTYPE是否为WIDGET,类型FT是否为SIG

					if (PdfName.WIDGET.compareTo(subType) == 0 && PdfName.SIG.compareTo(ftype) == 0) {
						// The V entry holds the signature dictionary; unsigned signature fields
						// have none and are skipped.
						wigetDic = annotDic.getAsDict(PdfName.V);
						if (wigetDic != null) {
							// Deduplication by object number, as in verifySignatures, shared
							// across all pages.
							int signatureCount = wigetDic.getIndRef().getNumber();
							if (processedNum.contains(signatureCount)) {
								continue;
							}
							processedNum.add(signatureCount);

							//判断过滤器是否为/GM.PkiLite
							String filterValue = wigetDic.getAsName(PdfName.FILTER).toString();
							// Other filters are recorded as processed but not added, so the array
							// holds only /GM.PkiLite signatures and is empty when there are none.
							if ("/GM.PkiLite".equalsIgnoreCase(filterValue)) {
								obj = PdfUtils.parseSig(annotDic, reader);
								array.add(obj);
							}
						}
					}
				}
			}
		}
		return array;
	}

	/**
	 *
	 * 根据域签名验签名，
	 * @param fieldName
	 * @return 返回数组，是json字符串
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public String verifySignature(String fieldName) throws IOException, GeneralSecurityException {
		AcroFields fields = reader.getAcroFields();
		ArrayList<String> names = fields.getSignatureNames();
		JSONObject object = new JSONObject();
		KGBase64 base64 = new KGBase64();
		// An empty string means no signatures; a fieldName that matches none gives "{}".
		if (names.size() == 0) {
			return "";
		}
		for (String name : names) {
			if(name.equals(fieldName)) {
				PdfPKCS7 pk = fields.verifySignature(name);
				object.put("Signid", name);
				Calendar cal = pk.getSignDate();
				object.put("SignDate", cal);
				object.put("Reason", pk.getReason());
				boolean result = pk.verify();
				object.put("VerifyResult", result);
				if(pk.getTimeStampToken() != null) {
					object.put("hasTsa", true);
					if(pk.getTimeStampToken().getTimeStampInfo().getTsa() != null) {
						object.put("TsaInfo", pk.getTimeStampToken().getTimeStampInfo().getTsa().toString());
					}
					// Each certificate overwrites TsaCert, so only the last one in the token's
					// store remains.
					for (Iterator<?> i = pk.getTimeStampToken().getCertificates().getMatches(null).iterator(); i.hasNext();) {
						X509CertificateHolder x509certholder = (X509CertificateHolder) i.next();
						object.put("TsaCert", base64.encode(x509certholder.getEncoded()));
					}		
				}
				JSONArray certArray = new JSONArray();
				X509Certificate cert = pk.getSigningCertificate();
				String certType = cert.getType();
				BigInteger serialNum = cert.getSerialNumber();
				JSONObject certObject = new JSONObject();
				// Serial number in hexadecimal; 255 becomes "ff".
				certObject.put("serialNumber", serialNum.toString(16));
				certObject.put("subjectDN", cert.getSubjectDN());
				certObject.put("base64Cert", base64.encode(cert.getEncoded()));
				certObject.put("issuerDN", cert.getIssuerDN());
				certObject.put("sigAlg", cert.getSigAlgName());
				certObject.put("version", cert.getVersion());
				certObject.put("notBefore", cert.getNotBefore());
				certObject.put("notAfter", cert.getNotAfter());
				certArray.add(certObject);
				object.put("cert", certArray);
				break;
			}else {
				continue;
			}
		}
		return object.toJSONString();
	}
	
	/**
	 * 验证pdf签名 
	 * @return 返回数组，是json字符串
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	public JSONArray getVerifySignatures() throws IOException, GeneralSecurityException {
		AcroFields fields = reader.getAcroFields();
		ArrayList<String> names = fields.getSignatureNames();
		JSONArray array = new JSONArray();
		KGBase64 base64 = new KGBase64();
		for (String name : names) {
			JSONObject object = new JSONObject();
			// Every name is processed, and a failed check is reported through VerifyResult instead
			// of ending the scan.
			PdfPKCS7 pk = fields.verifySignature(name);
			object.put("Signid", name);
			Calendar cal = pk.getSignDate();
			object.put("SignDate", cal);
			object.put("Reason", pk.getReason());
			boolean result = pk.verify();
			object.put("VerifyResult", result);
			if(pk.getTimeStampToken() != null) {
				object.put("hasTsa", true);
				if(pk.getTimeStampToken().getTimeStampInfo().getTsa() != null) {
					object.put("TsaInfo", pk.getTimeStampToken().getTimeStampInfo().getTsa().toString());
				}
				for (Iterator<?> i = pk.getTimeStampToken().getCertificates().getMatches(null).iterator(); i.hasNext();) {
					X509CertificateHolder x509certholder = (X509CertificateHolder) i.next();
					object.put("TsaCert", base64.encode(x509certholder.getEncoded()));
				}		
			}
			JSONArray certArray = new JSONArray();
			Certificate[] certs = pk.getCertificates();
			// 只取第一个证书
			for (Certificate certificate : certs) {
				X509Certificate cert = (X509Certificate) certificate;
				BigInteger serialNum = cert.getSerialNumber();
				JSONObject certObject = new JSONObject();
				certObject.put("serialNumber", serialNum.toString(16));
				certObject.put("subjectDN", cert.getSubjectDN());
				certObject.put("base64Cert", base64.encode(cert.getEncoded()));
				certObject.put("issuerDN", cert.getIssuerDN());
				certObject.put("sigAlg", cert.getSigAlgName());
				certObject.put("version", cert.getVersion());
				certObject.put("notBefore", cert.getNotBefore());
				certObject.put("notAfter", cert.getNotAfter());
				certArray.add(certObject);
				break;
			}
			object.put("cert", certArray);
			array.add(object);
		}
		return array;
	}

	/****************************************************************************************************************
	 * 取出全的证书信息。
	 * @return
	 */
	@AuthorizationMethod(authEx = true)
	public List<Certificate> getSignatureCertificates() {
		List<Certificate> list = new ArrayList<Certificate>();
		List<PdfPKCS7> pkl = getSignaturePKCS7();
		for (PdfPKCS7 pk : pkl) {
			Certificate[] certs = pk.getCertificates();
			// Keeps only the last entry of each signature's certificate array.
			list.add(certs[certs.length - 1]);
		}
		return list;
	}

	/**
	 * 取出PDF中的签名信息，方便于取证的加载信息。
	 * @return
	 */
	public List<PdfPKCS7> getSignaturePKCS7() {
		List<PdfPKCS7> list = new ArrayList<PdfPKCS7>();
		AcroFields fields = reader.getAcroFields();
		ArrayList<String> names = fields.getSignatureNames();
		if (names != null) {
			for (String name : names) {
				// The caller still has to call verify on each entry to get a result, as the other
				// methods here do.
				list.add(fields.verifySignature(name)); // 验证
			}
		}

		return list;
	}
	/**
	 * 支持多个签名ID 的信息，每一个ID 作为key,返回byte[]数据。
	 * @throws IOException
	 */
	public HashMap<String ,byte[]> getSigStructure() throws IOException {
		AcroFields af= reader.getAcroFields();
		// Stays null when the document has no AcroFields. Otherwise only fields carrying a
		// SigStructure stream get an entry, keyed by their T name.
		HashMap<String,byte[]> m = null;
		if(af!=null) {
			 Map<String, AcroFields.Item> ft = af.getFields();
			 m= new HashMap<String,byte[]>();
			 for (Map.Entry<String, AcroFields.Item> field : ft.entrySet()) {
				 // Only the first merged widget dictionary of each field is read.
				 PdfDictionary pd= field.getValue().getMerged(0);
				 String fid = pd.getAsString(PdfName.T).toUnicodeString();
				 PRStream sigStructure = (PRStream) pd.getAsStream(new PdfName("SigStructure"));
				 byte[] bsigStructure = null;
				 if(sigStructure!=null) {
					 bsigStructure = PdfReader.getStreamBytes(sigStructure);
					 m.put(fid, bsigStructure);
				 }
	         }
		}
		return m;
	}
	/**
	 * 打开pdf文档时js的验签方法
	 * 在pdf文档中加入打开文档时执行的验签js脚本。
	 */
	@AuthorizationMethod(authEx = true)
	public void openPdfValidateSignature() {
		InputStream stream = null;
		try {
			// The script is read from the class path and decoded with the default charset. It is
			// then added as document JavaScript through the stamper, so a stamper-backed instance
			// is needed.
			stream = KGPdfHummer.class.getResourceAsStream("/com/almetix/pdf/resources/openPdfvalidateSignature.js");
			byte b[] = stream.readAllBytes();
			stamper.addJavaScript(new String(b));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally {
			if( stream!=null) {
				try {stream.close();} catch (IOException e) {}
			}
		}

	}
	
	/**
	 * 生成防拷贝图片水印内容，角度为45度，底色为白色。
	 * @param info 填写水印内容
	 * @param xscal 防拷贝图片X轴偏移比率
	 * @param yscal 防拷贝图片Y轴偏移比率
	 * @param xgap  防拷贝图片X轴间距
	 * @param ygap  防拷贝图片y轴间距
	 * @param size  防拷贝内容的字号
	 * @param font  防拷贝内容的字体
	 * @return
	 * @throws IOException
	 * @throws BadElementException
	 */
	@AuthorizationMethod(authEx = true)
	public Image generateAntiCopyImage(String info,double xscal,double yscal,int xgap,int ygap,int size,String font) throws IOException, BadElementException{
		PrintMarkUtil printMarkUtil = new PrintMarkUtil();
		// Rendered at 600 dpi and scaled to 7200/600 + 0.35 = 12.35 percent, so 600 pixels come
		// out at about 74 points instead of 72.
		int dpi = 600 ; //打印图片的质量很高，才能更清楚。
		String packContents = info;
		Image antiCopy=null;
        antiCopy = Image.getInstance(printMarkUtil.createCopyBitmapByTextEx(45,packContents, xgap, ygap, size, font, Color.WHITE, xscal, yscal, dpi));
        antiCopy.scalePercent(7200f/dpi+0.35f);
		return antiCopy;
	}
	
	/**
	 * 生成防拷贝图片水印内容，角度为45度，字体固定为黑体。
	 * @param info 填写水印内容
	 * @param xscal 防拷贝图片X轴偏移比率
	 * @param yscal 防拷贝图片Y轴偏移比率
	 * @param xgap  防拷贝图片X轴间距
	 * @param ygap  防拷贝图片y轴间距
	 * @param size  防拷贝内容的字号
	 * @param font  未使用，字体固定为黑体.
	 * @param sizeWidth  图片宽度
	 * @param sizeHeight 图片高度
	 * @return
	 * @throws IOException
	 * @throws BadElementException
	 */
	@AuthorizationMethod(authEx = true)
	public Image generateAntiCopyImage(String info,double xscal,double yscal,int xgap,int ygap,int size,String font,int sizeWidth,int sizeHeight) throws IOException, BadElementException{
		NewAntiCopyImage printMarkUtil = new NewAntiCopyImage();
		int dpi = 600 ; //打印图片的质量很高，才能更清楚。
		String packContents = info;
		Image antiCopy=null;
        antiCopy = Image.getInstance(printMarkUtil.createCopyBitmapByTextEx(45,packContents, xgap, ygap, size, "黑体", Color.BLACK, xscal, yscal, dpi,sizeWidth,sizeHeight));
        // 7200/600 = 12 percent exactly, so 600 pixels become 72 points, one inch.
        antiCopy.scalePercent(7200f/dpi);
		return antiCopy;
	}

	/**
	 * 生成单排重影图，用于签章防篡改。黑色
	 * @param forecolor 用于重复显示的字符串
	 * @param xscal_100_per X轴偏移比率 0-100
	 * @param yscal_100_per Y轴偏移比率 0-100
	 * @param vector2dRote  角度数字 合法数字有 0，45，90，135，180，225，270，315。其它定义了为自定义的角度。此属性主角用于生成图片的角度。
	 * @return Image绘制的文本位图事例
	 * @throws IOException 写入内存流发生错误
	 * @throws BadElementException 图形插入失败
	 */
	@AuthorizationMethod(authEx = true)
	public Image generateOpticImage(String forecolor,double xscal_100_per,double yscal_100_per,int vector2dRote) throws IOException, BadElementException{
		return generateOpticImage(forecolor,xscal_100_per,yscal_100_per,vector2dRote,false);
	}
	/**
	 * 生成单排重影图，用于签章防篡改。黑色
	 * @param forecolor 用于重复显示的字符串
	 * @param xscal_100_per X轴偏移比率 0-100
	 * @param yscal_100_per Y轴偏移比率 0-100
	 * @param vector2dRote  角度数字 合法数字有 0，45，90，135，180，225，270，315,传值需要检查是否在合法范围内，其它定义了为自定义的角度。此属性主角用于生成图片的角度。
	 * @param isCrossShow 是否对forecolor 和 backcolor  对换显示
	 * @return Image绘制的文本位图事例
	 * @throws IOException 写入内存流发生错误
	 * @throws BadElementException 图形插入失败
	 */
	@AuthorizationMethod(authEx = true)
	public Image generateOpticImage(String forecolor,double xscal_100_per,double yscal_100_per,int vector2dRote,boolean isCrossShow) throws IOException, BadElementException{
		int dpi = 600 ; //打印图片的质量很高，才能更清楚。
		Color fontColor =Color.black;
		String backcolor = "PDFSEAL.EXAMPLE";
		String backColor = null;
		String fontName = "黑体";
		BufferedImage reBufferedImage=null;
		NewAntiCopyImage antiCopy = new NewAntiCopyImage();
		// isCrossShow swaps the order of the two strings given to the renderer.
		if(isCrossShow) {
			reBufferedImage = antiCopy.createPrintBitmapByText( 45,forecolor ,  backcolor, backColor,  fontName, fontColor, xscal_100_per,  yscal_100_per,  dpi, vector2dRote);
		}else {
			reBufferedImage = antiCopy.createPrintBitmapByText(45, backcolor, forecolor, backColor,  fontName, fontColor, xscal_100_per, yscal_100_per, dpi, vector2dRote);
		}
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// Encoded as BMP in memory so the library's Image can be built from the bytes.
		ImageIO.write( reBufferedImage,"BMP",bs);
        Image  image = Image.getInstance( bs.toByteArray());
        image.scalePercent( 7200f/dpi);
		return image;
	}

	@AuthorizationMethod(authEx = true)
	@SuppressWarnings("unchecked")
	public Map getMetaInfo(){
		return this.reader.getInfo();
	}

	@AuthorizationMethod(authEx = true)
	public void setMetaInfo(@SuppressWarnings("rawtypes") Map docInfos){
		// docInfos must be a HashMap, or the cast throws ClassCastException. The stamper applies
		// the entries when it writes.
		this.stamper.setMoreInfo((HashMap<String,String>)docInfos);
	}

	/**
	 * 使用口令对PDF文档进行加密
	 * @param ownerpwd  文档所有者口令
	 * @param userpwd 普通用户口令
	 * @param permission  权限值
	 * @throws DocumentException 异常
	 */
	@AuthorizationMethod(authEx = true)
	public void encryptPdf(String ownerpwd, String userpwd, int permission) throws DocumentException {
		// Passwords become bytes in the platform default charset; the user password is passed
		// first.
		this.stamper.setEncryption(userpwd.getBytes(), ownerpwd.getBytes(), permission, 2);
	}
	@AuthorizationMethod(authEx = true)
	public void encryptPdf(Certificate publicCert, int aPermission[]) throws DocumentException {
		this.stamper.setEncryption(new Certificate[]{publicCert}, aPermission, 2);
	}
	/**
	 * 解密PDF文档
	 * 加密PDF文档有很多重要的数据，包括用户口令和所有者口令等，都存放在文档的Encrypt字典中，对于加密PDF文档的解密
	 * 本质上就是去除Encrypt字典的过程。<br>
	 * 这种解密方法是把加密后的文档中每一页的Page对象复制到新的PDF文档中。这样新的文档的结构自然就没有Encrypt字典
	 * 这一项。但这种方法不适用于当PDF文档有交互式表格，因为交互式表格是附在Catalog字典的AcroForm字典中，并不是附在
	 * Page字典中，这就导致了在重建PDF文档时交互式表格的消失或错乱。所以这种方法只适合于一般的PDF文档的加密。
	 * @param outputStream 经过解密的输出流对象
	 * @throws DocumentException
	 */
	public void decryptPdf(OutputStream outputStream) throws DocumentException{
		// The first page's size opens the document. Each imported page then sets its own size
		// before its new page, so mixed page sizes are kept.
		Rectangle origin=this.reader.getPageSize(1);
		Document document=new Document(origin,50,50,50,50);

		PdfWriter writer=PdfWriter.getInstance(document,outputStream);
		document.open();

		PdfContentByte pdfContentByte=writer.getDirectContent();
		// i is incremented before use, so pages 1 through the page count are copied.
		for(int i = 0;i<reader.getNumberOfPages();){
				i++;
			PdfImportedPage importedPage=writer.getImportedPage(this.reader, i);
			document.setPageSize(new Rectangle(importedPage.getWidth(),importedPage.getHeight()));
			document.newPage();
			pdfContentByte.addTemplate(importedPage, 0, 0);
		}
		document.close();
		// The stamper is dropped after the copy, so doExecute and close skip it; the reader stays
		// open until close.
		this.stamper = null;
	}

	/**
	 * 获取国密数字签章信息列表
	 * @return {List<Map<String,String>> sm2Details}
	 */
	public List<Map<String,String>> getSignatureSM2Details() {
		AcroFields fields = reader.getAcroFields();
		// Stays null when there are no AcroFields or no fields at all.
		List<Map<String,String>> list = null;
		if (fields != null) {
			Map<String, AcroFields.Item> items = fields.getFields();
			for(Map.Entry<String, AcroFields.Item> item : items.entrySet()) {
				if (list == null) {
					list = new ArrayList<Map<String, String>>();
				}
				Map<String, String> map = new HashMap<String, String>();
				PdfDictionary pity = item.getValue().getMerged(0);
				// T is stored before the KGXML check, but a field without KGXML is skipped
				// entirely, so each returned map comes from a KGXML field.
				map.put("T", pity.get(new PdfName("T")).toString()); // 域签名名称
				if (pity.get(new PdfName("KGXML")) == null) {
					continue;
				}
				String  str =  pity.get(new PdfName("KGXML")).toString();
				// "a:1;b:2" gives a=1 and b=2. Parts without a colon are dropped, and "t:12:30"
				// keeps only t=12.
				String[] kgxml = str.split(";");
				for(int i=0;i<kgxml.length;i++) {
					String[] km = kgxml[i].split(":");
					if (km.length > 1) {
						map.put(km[0], km[1]);//解析PdfName("KGXML")中的键值对
					}
				}
				list.add(map);
			}
		}
		return list;
	}
	public int getNumberOfPages() {
		return this.reader.getNumberOfPages();
	}

	// Getter & Setter
	public PdfReader getPdfReader() {
		return reader;
	}

	public void setPdfReader(PdfReader pdfReader) {
		this.reader = pdfReader;
	}

	public PdfStamper getPdfStamper() {
		return stamper;
	}
	public void setPdfStamper(PdfStamper stamper) {
		this.stamper = stamper;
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

	/** setSavePartial true(default) 分段保存；false 不分段保存
	 * @param savePartial
	 */
	public void setSavePartial(boolean savePartial) {
		this.savePartial = savePartial;
	}

	public int getSavePerPage() {
		return savePerPage;
	}

	@AuthorizationMethod(authEx = false)
	public void setSavePerPage(int savePerPage) {
		this.savePerPage = savePerPage;
	}
	public boolean isRelaseXObjectsAndPagesInfo() {
		return relaseXObjectsAndPagesInfo;
	}
	/** 分段保存pdf文档时，同时释放pdfreader的非必须资源
	 * @param relaseXObjectsAndPagesInfo
	 */
	@AuthorizationMethod(authEx = false)
	public void setRelaseXObjectsAndPagesInfo(boolean relaseXObjectsAndPagesInfo) {
		this.relaseXObjectsAndPagesInfo = relaseXObjectsAndPagesInfo;
	}
	/**
	 * @param ocspValid true(default) false 创建数字签名验证是否OCSP协议
	 */
	public void setOcspValid(boolean ocspValid) {
		this.ocspValid = ocspValid;
	}

	/**
	 * 获取KGPdfHummerUtils工具对象，首次调用时创建
	 * @return
	 */
	public KGPdfHummerUtils getKGPdfHummerUtils() {
		if (this.hummerUtils == null) {
			// Built once from the reader and stamper present at the first call; later setPdfReader
			// or setPdfStamper calls do not reach it.
			this.hummerUtils = (KGPdfHummerUtils) KGFacadeCglib.getInstance(KGPdfHummerUtils.class, new Class[]{PdfReader.class,PdfStamper.class}, new Object[]{reader, stamper});
		}
		return hummerUtils;
	}

	/**
	 * Appearance callback that applies the queued executes, reading and changing the enclosing
	 * instance's fields.
	 */
	class SignatureCallback extends PdfSignatureApCallback {

		// Signature callback
		@Override
		public void execute(PdfIndirectReference pdfIndirectReference) throws DocumentException, IOException {
			int pageNumbs = reader.getNumberOfPages();
			// Set once page IDs have been handled, so they are assigned only once even with
			// several electronic seals. Later it also decides the seal-specific page marking.
			boolean TASANSEAL=false;
			//判断是否是专业版本
			int proversion = Integer.valueOf(Version.getProperty("proversion"));
			// Appending here, inside the signing pass, puts the digital signature after all other
			// executes.
			if (pdfIndirectReference != null && pdfSignature != null) {
				executes.add(pdfSignature); // 数字证书最后添加
				pdfSignature.setRefSig(pdfIndirectReference);
			}

			for (KGExecute exe : executes) {
				if (pdfIndirectReference != null && (exe instanceof PdfSignature4KG || exe instanceof PdfSignature)) {
					((PdfSignature) exe).setRefSig(pdfIndirectReference);
				}
				//电子印章需要为每一页设置ID
				if(exe instanceof PdfElectronicSeal && proversion==10) {
					if(!TASANSEAL) {
						// Each page without an ID gets a random 32-character hex UUID; pages that
						// have one keep it.
						for(int pageindex = 1; pageindex <= reader.getNumberOfPages(); pageindex++){

							PdfDictionary pdfDictionary = reader.getPageN(pageindex);
	                        PdfString pdfString = pdfDictionary.getAsString(PdfName.ID);
	                        if(pdfString == null){
	                            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
	                            pdfString = new PdfString(uuid);
	                            pdfDictionary.put(PdfName.ID, pdfString);
	                            if(!savePartial) {//仅在不分段保存时标记
	                            	 stamper.markUsed(pdfDictionary);
	                            }
	                        }
						}
					}
					TASANSEAL=true;
				}
			}

			for (KGExecute exe : executes) {
				exe.before(reader, stamper);
				if (exe instanceof PdfSignature4KG ) {
					// Called for each PdfSignature4KG in order, so with several of them the last
					// one's value is the one set.
					setSignSN(((PdfSignature4KG)exe).getSignSN());//生成相同的数字签名
				}
			}

			if (specificPage == 0) {// 全部执行
				for (int i = 1; i <= pageNumbs; i++) {
					// With no executes, no page is visited.
					if (executes.size() <= 0 ) {
						break;
					}
					PdfDictionary pageDictionary = null;
					for (int y = 0; y < executes.size(); y++) {
						KGExecute exe = executes.get(y);
						exe.doExecute(reader, stamper, i);
						// In partial-save mode, seal pages other than the first drawn page are
						// marked used. The first drawn page is remembered so its mark can be
						// removed after all executes on that page.
						if (exe instanceof PdfElectronicSeal && savePartial && TASANSEAL) {
							int qfx = ((PdfElectronicSeal)exe).getQfzFirstPageNumb();//绘制的首页。其它页面不绘制，不处理
							PdfDictionary currentPageDictionary = reader.getPageN(i);
							if(i!=qfx) {
								stamper.markUsed(currentPageDictionary);
							}else {
								pageDictionary = currentPageDictionary;
							}

						}
					}
					if(pageDictionary!=null) {
						stamper.markUsedRemove(pageDictionary);//释放电子印章所有绘制的第一页。
					}
					// With savePerPage 10, flushes follow pages 10, 20 and 30; pages after the
					// last multiple wait until the stamper closes.
					if (savePartial && (i % savePerPage) == 0) {
						if (stamper != null) {
							stamper.prePageClose(relaseXObjectsAndPagesInfo);
						}
						//释放xobjectpage相当于清除pdfreader的聊表示中的Xobjects相关的文件
						if(relaseXObjectsAndPagesInfo) {
							for(int pagejl = i; pagejl < (i-savePerPage); pagejl --) {
								reader.releasePage(i);
							}
						}
					}
				}
			} else {
				// Only that one page is executed; a page number beyond the document is passed on
				// unchecked.
				for (KGExecute exe : executes) {
					exe.doExecute(reader, stamper, specificPage);
				}
				//清除绘图中生成的、不需要保留的临时数据，到达省内存的目的=================
				// 在一页的时候markUsed其它页面
				if(TASANSEAL) {//只对电子印章进行处理
					for(int pagejl = 1; pagejl <= reader.getNumberOfPages(); pagejl ++){
						PdfDictionary pageDictionary = reader.getPageN(pagejl);
						stamper.markUsed(pageDictionary);
					}
				}
			}
			// after runs once per execute in list order, including a pdfSignature appended above.
			for (KGExecute exe : executes) {
				exe.after(reader, stamper);
			}
		}
	}

	/**
	 * 多证书更新，更新map对应的PdfName,PdfString.(key和公钥证书的id对应)
	 * @param mapCerts 证书的KEY ID 和公钥证书
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void updatePdfCert(Map<String, byte[]> mapCerts) throws IOException, DocumentException {
		// Only instances built with an output stream have a stamper.
		if(this.stamper==null) {
			throw new BizPdfException("createInstance 参数方式错误");
		}
		int pageNumbs = reader.getNumberOfPages();
		for (int i = 1; i <= pageNumbs; i++) {
			PdfArray annots = reader.getPageN(i).getAsArray(PdfName.ANNOTS);
			if (annots != null) {
				// 签名注解在文档中一般是倒序的,所以这里也从后往前处理
				for (int x = annots.size() - 1; x >= 0; --x) {
					PdfDictionary annot = annots.getAsDict(x);
					// Annotations without an "id" string are ignored, and ids absent from mapCerts
					// are left unchanged.
					PdfString idString = annot.getAsString(new PdfName("id"));
					if (idString == null) {
						continue;
					}
					String id =idString.toUnicodeString();
					byte[] bb = mapCerts.get(id);
					if(bb!=null) {
						annot.put(new PdfName("certContext"), createCertReference(bb));
						// Both the annotation and the catalog are marked used so the stamper
						// writes them out.
						stamper.markUsed(annot);
						stamper.markUsed(reader.getCatalog());
					}
				}
			}
		}
		// Closes the stamper, so this must be the last call made on the instance.
		this.stamper.close();
	}
	/**
	 * 制作pdf对应的PEM格式证书数据(UTF-16LE编码)
	 * @param cert 公钥证书
	 * @return
	 * @throws IOException
	 */
	private PdfIndirectReference createCertReference(byte[] cert) throws IOException {
		KGBase64 KGBase64= new KGBase64();
		// The base64 text is wrapped in PEM header and footer lines, then each character is stored
		// as two bytes in UTF-16LE.
		byte[] keyEncode =("-----BEGIN CERTIFICATE-----\n" + KGBase64.encode(cert) + "\n-----END CERTIFICATE-----\n")
		.getBytes("UTF-16LE");
		PdfStream stream = new PdfStream(keyEncode);
		// The stream is written into the output body, and its indirect reference is what the
		// annotation stores.
		return this.stamper.getWriter().addToBody(stream).getIndirectReference();
	}
}
