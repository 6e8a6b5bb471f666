/*
 * Opens a PDF through a PdfReader, and a PdfStamper when an output stream is given, to sign it,
 * run ordered per-page processing steps, verify existing signatures, encrypt it, edit its metadata
 * and build anti-copy stamp images. Static factories open the document and store the reader and
 * stamper in an instance obtained through KGFacadeCglib; only the signature factories also attach
 * a PdfSignature step. Callers add KGExecute steps and set the certificate, time-stamp client and
 * page mode. They then call either doSignature, which passes a PdfSignatureApCallbackImpl to the
 * signature appearance before signing, or doExecute, which runs that callback with no signature
 * reference and closes the stamper. The steps list and the page and save settings are shared state
 * that the inner callback reads.
 */
package com.almetix.pdf;

import com.BriviLin.text.BadElementException;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.ExternalDigest;
import com.BriviLin.text.pdf.security.ExternalSignature;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.BriviLin.text.pdf.security.PrivateKeySignature;
import com.BriviLin.text.pdf.security.TSAClient;
import com.BriviLin.text.pdf.security.TSAClientBouncyCastle;
import com.almetix.authorization.Authorization;
import com.almetix.authorization.KGFacadeCglib;
import com.almetix.encrypt.KGSignature;
import com.almetix.pdf.core.PdfSignatureApCallback;
import com.almetix.pdf.executes.PdfSignature;
import com.almetix.pdf.executes.PdfSignature4KG;
import com.almetix.pdf.signinter.DigitalSignature;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KGPdfHummer {

	private PdfReader pdfReader;
	private PdfStamper pdfStamper;
	/**
	 * Set only by the .pfx overload of setCertificate; doSignature uses it only when
	 * signatureInter is null.
	 */
	private PrivateKey pk = null;
	/**
	 * Certificate chain embedded in the signature; each setCertificate overload replaces it.
	 */
	private Certificate[] chain = null;
	
	/**
	 * Steps run by the callback in insertion order; the same list object is handed to each step
	 * through setKGHummderExecutes, and the callback appends pdfSignature to it when signing.
	 */
	private List<KGExecute> executes = new ArrayList<KGExecute>();
	
	/**
	 * Set only by the createSignature factories; signature() writes the image, rectangle and field
	 * name into it.
	 */
	private PdfSignature pdfSignature;
	/**
	 * 0 runs every step on every page; any other value runs the steps on that page only, with no
	 * partial saving.
	 */
	private int pagen;
	/**
	 * When non-null, takes precedence over pk in doSignature.
	 */
	private SignatureInter signatureInter;
	/**
	 * Null unless setTSAClient was called; passed to signDetached, so a time stamp is requested
	 * only when set.
	 */
	private TSAClient tsaClient;
	private KGPdfHummerUtils kGPdfHummerUtils;
	
	private boolean savePartial = true;
	private boolean relaseXObjectsAndPagesInfo = false;
	/**
	 * Must be nonzero while savePartial is true, since the page loop computes i % savePerPage and
	 * zero throws ArithmeticException.
	 */
	private int savePerPage = 10; //分块保存的页数,默认为10，表示每处理完10页保存一次
	
	/**
	 * Protected so that instances come from the static factories, which fetch them through
	 * KGFacadeCglib.getInstance.
	 */
	protected KGPdfHummer(){	
	}
	
	/**
	 * 读取pdf文件，并创建签名实例
	 * @param fileName
	 * @param ownerPassword 所有者密码：可以修改除数字证书签名域之外的其它所有东西
	 * @param partial 是否从PDF文档中部分读取
	 * @param os
	 * @param tmpDic
	 * @param append
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer createSignature(String fileName,byte[] ownerPassword, boolean partial, OutputStream os, File tmpDic, boolean append) throws IOException, DocumentException{
		// With partial true, PdfReader loads objects on demand instead of reading the whole file
		// up front.
		return createSignature(new PdfReader(fileName,ownerPassword,partial), os, tmpDic, append);
	}
	
	/**
	 * 读取pdf文件，并创建签名实例
	 * @param pdfInputStream
	 * @param ownerPassword 所有者密码：可以修改除数字证书签名域之外的其它所有东西
	 * @param os
	 * @param tmpDic
	 * @param append
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer createSignature(InputStream pdfInputStream,byte[] ownerPassword, OutputStream os, File tmpDic, boolean append) throws IOException, DocumentException{
		return createSignature(new PdfReader(pdfInputStream,ownerPassword), os, tmpDic, append);
	}
	
	private static KGPdfHummer createSignature(PdfReader pdfReader, OutputStream os, File tmpDic, boolean append) throws IOException, DocumentException{
		
		/* 利用pdfreader创建签名实例 */
		if (tmpDic !=null && (!tmpDic.isDirectory())) {
			// A null tmpDic is passed through; a non-null one must be an existing directory, or
			// this throws before any stamper is made.
			throw new IllegalArgumentException("tmpDic不是文件夹.");
		}
		// '\0' keeps the document's PDF version; with append true the signature is written as an
		// incremental update after the existing bytes.
		PdfStamper pdfStamper = PdfStamper.createSignature(pdfReader, os, '\0', tmpDic, append);
		KGPdfHummer hummer = getInstance();
		hummer.setPdfReader(pdfReader);
		hummer.setPdfStamper(pdfStamper);
		// Only this path sets pdfSignature, so signature() and the signing callback need an
		// instance made here.
		hummer.setPdfSignature(new PdfSignature());
		return hummer;
	}
	
	/**
	 * 创建组件实例，不创建签名实例
	 * @param fileName
	 * @param ownerPassword
	 * @param partial
	 * @param os
	 * @param append
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer createInstance(String fileName,byte[] ownerPassword, boolean partial, OutputStream os, boolean append) throws IOException, DocumentException{
		return createInstance(new PdfReader(fileName,ownerPassword,partial), os, append);
	}
	
	
	/**
	 * 创建组件实例，不创建签名实例
	 * @param pdfInputStream
	 * @param ownerPassword
	 * @param os
	 * @param append
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static KGPdfHummer createInstance(InputStream pdfInputStream,byte[] ownerPassword, OutputStream os, boolean append) throws IOException, DocumentException{
		return createInstance(new PdfReader(pdfInputStream,ownerPassword), os, append);
	}
	private static KGPdfHummer createInstance(PdfReader pdfReader, OutputStream os, boolean append) throws IOException, DocumentException{
		// Plain stamper; pdfSignature stays null on this path.
		PdfStamper pdfStamper = new PdfStamper(pdfReader,os,'\0', append);
		KGPdfHummer hummer = getInstance();
		hummer.setPdfReader(pdfReader);
		hummer.setPdfStamper(pdfStamper);
		return hummer;
	}
	
	/**
	 * 创建组件实例，在没有WRITER的情况下，请使用本方法创建实例
	 * @param fileName
	 * @param ownerPassword 所有者密码：可以修改除数字证书签名域之外的其它所有东西
	 * @param partial
	 * @return
	 * @throws IOException
	 */
	public static KGPdfHummer createInstance(String fileName,byte[] ownerPassword, boolean partial) throws IOException{
		// No stamper is created, so only reader-based methods such as verifySignatures,
		// getSignaturePKCS7, getMetaInfo and getNumberOfPages apply to this instance.
		KGPdfHummer hummer = getInstance();
		hummer.setPdfReader(new PdfReader(fileName,ownerPassword,partial));
		return hummer;
	}
	
	/**
	 * 创建组件实例，在没有WRITER的情况下，请使用本方法创建实例
	 * @param is inputstream
	 * @param ownerPassword 所有者密码：可以修改除数字证书签名域之外的其它所有东西
	 * @return
	 * @throws IOException
	 */
	public static KGPdfHummer createInstance(InputStream is,byte[] ownerPassword) throws IOException{
		KGPdfHummer hummer = getInstance();
		hummer.setPdfReader(new PdfReader(is,ownerPassword));
		return hummer;
	}
	
	private static KGPdfHummer getInstance(){
		return (KGPdfHummer) KGFacadeCglib.getInstance(KGPdfHummer.class);
	}
	
	/**
	 * 设置签名证书(.pfx)InputStream
	 * @param cert
	 * @param keystorePwd
	 * @param pwd
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 */
	public void setCertificate(InputStream cert,String keystorePwd,String pwd) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException{
		// Loads the keystore from the stream with both passwords and keeps its private key and
		// chain; signatureInter is left unchanged, so an earlier custom signer still wins in
		// doSignature.
		KGSignature signature = new KGSignature(cert, keystorePwd, pwd);
		this.pk = signature.getPrivateKey();
		this.chain = signature.getChain();
	}
	
	/**
	 * 设置签名证书, 使用自定义的签名算法
	 * @param cert
	 * @param signatureInter
	 */
	public void setCertificate(Certificate cert, SignatureInter signatureInter){
		// The chain holds only this certificate; no private key is stored, because signatureInter
		// produces the signature.
		this.chain = new Certificate[]{cert};
		this.signatureInter = signatureInter;
	}
	
	/**
	 * 设置数字证书
	 * @param digitalSignature
	 */
	public void setCertificate(DigitalSignature digitalSignature){
		this.chain = digitalSignature.getCertificate();
		this.signatureInter = digitalSignature;
	}
	
	/**
	 * 设置时间戳服务器，开启证书时戳功能
	 * @param url
	 * @param username
	 * @param password
	 */
	@Authorization(authEx=true)
	public void setTSAClient(String url, String username, String password){
		// Uses the library defaults for the token size estimate and digest, unlike the
		// five-argument overload.
		tsaClient = new TSAClientBouncyCastle(url, username, password);
	}
	
	/**
	 * 设置时间戳服务器，开启证书时戳功能
	 * @param url
	 * @param username
	 * @param password
	 * @param tokSzEstimate
	 * @param digestAlgorithm
	 */
	public void setTSAClient(String url, String username, String password, int tokSzEstimate, String digestAlgorithm){
		tsaClient = new TSAClientBouncyCastle(url, username, password, tokSzEstimate, digestAlgorithm);
	}
	
	/**
	 * 设置为签字模式,执行签名制定页
	 * @param pagen 0表示所有页
	 */
	public void setPagen(int pagen){
		this.pagen = pagen;
	}
	
	/**
	 * 签名
	 * @param fieldName
	 * @param rect
	 * @param image
	 */
	public void signature(String fieldName, Rectangle rect, Image image){
		// Only stores the values; nothing is drawn until the callback runs the PdfSignature step
		// during signing.
		pdfSignature.setImage(image);
		pdfSignature.setRect(rect);
		pdfSignature.setFieldName(fieldName);
	}
	
	/**
	 * 指定特定处理步骤，指定处理顺序
	 * 注意： 此方法在doSignature函数前执行才有效
	 * @param execute
	 */
	public void addExecute(KGExecute execute){
		executes.add(execute);
		// Every step holds the same list object, so steps added later are visible to earlier ones.
		execute.setKGHummderExecutes(executes);
	}
	
	/**
	 * 添加签名域,签名，输出pdf文档
	 * @throws IOException
	 * @throws DocumentException
	 * @throws GeneralSecurityException
	 */
	public void doSignature() throws IOException, DocumentException, GeneralSecurityException{
		// The callback carries all KGExecute steps and the pdfSignature step into the signing run,
		// so steps must be added before this call.
		pdfStamper.getSignatureAppearance().setPdfSignatureApCallback(new PdfSignatureApCallbackImpl());
		ExternalSignature es = signatureInter;
		if (es == null) {
			// Fallback when no custom signer was set: signs with the .pfx key using SHA-256
			// through the provider named BC, so pk must have been loaded by the InputStream
			// overload of setCertificate.
			es = new PrivateKeySignature(pk, "SHA-256", "BC");
		}
		
		ExternalDigest digest = new BouncyCastleDigest();
		// Detached CMS signature; the two nulls mean no CRL or OCSP clients, and an estimated size
		// of 0 lets the library choose the reserved space.
		MakeSignature.signDetached(pdfStamper.getSignatureAppearance(), digest, es, chain,
				null, null, tsaClient, 0, MakeSignature.CryptoStandard.CMS);
	}
	
	/**
	 * 执行所有处理步骤，执行过程没有错误的情况下，返回时PdfStamper已经关闭。
	 * @throws DocumentException
	 * @throws IOException
	 */
	public void doExecute() throws DocumentException, IOException {
		PdfSignatureApCallback pdfSignatureApCallback = new PdfSignatureApCallbackImpl();
		// Passing null skips the signature-reference wiring, so pdfSignature is not added and only
		// steps from addExecute run.
		pdfSignatureApCallback.execute(null);
		
		if(pdfStamper != null) {
			// Closing the stamper writes the output; a null stamper, which the no-writer factories
			// leave, is skipped.
			pdfStamper.close();
		}
		
	}
	
	/**
	 * 关闭签名实例
	 */
	public void close(){
		if (pdfStamper != null) {
			// The writer's output stream is closed first, then the appearance's closeException
			// runs, then the reader is closed; an IOException on the stream is printed and the
			// rest still runs.
			OutputStream os = pdfStamper.getWriter().getOs();
			try {
				if(os != null){
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			PdfSignatureAppearance app = pdfStamper.getSignatureAppearance();
			if (app != null) {
				app.closeException();
			}
		}
		pdfReader.close();
	}

	/**
	 * 验证签名
	 * @return -1无签名  0签名验证失败  1签名验证成功，文档未修改   2签名验证成功，文档已修改
	 * @throws IOException
	 * @throws GeneralSecurityException
	 */
	@Authorization(authEx=true)
	public String verifySignatures() throws IOException, GeneralSecurityException{
		// Registering BouncyCastle again changes nothing: Security.addProvider returns -1 when the
		// provider is already installed.
		Security.addProvider(new BouncyCastleProvider());
		AcroFields acroFields = pdfReader.getAcroFields();
		ArrayList<String> signatureNames = acroFields.getSignatureNames(); 
		boolean signatureCoversWholeDocument = false;
		if (signatureNames.size() == 0) {
			return "-1";
		}
		for (String name: signatureNames) {
			PdfPKCS7 pk = acroFields.verifySignature(name);
			// The first signature that fails verify() ends the loop with "0", and later signatures
			// are not checked.
			if (!pk.verify()) {
				return "0"; 
			}
			// One whole-document signature is enough for "1": two valid signatures where only the
			// last covers the file still give "1", while a file with bytes added after every
			// signature gives "2".
			if (acroFields.signatureCoversWholeDocument(name)) {
				signatureCoversWholeDocument = true;
			}
		}
		return signatureCoversWholeDocument?"1":"2";
	}
	
	/**
	 * 获取所有签名证书
	 * @return
	 */
	@Authorization(authEx=true)
	public List<Certificate> getSignatureCertificates(){
		List<Certificate> certs = new ArrayList<Certificate>();
		// Flattens the chains of all signatures in field order, so a certificate shared by two
		// signatures appears twice.
		List<PdfPKCS7> list = getSignaturePKCS7();
		for (PdfPKCS7 pk : list) {
			for (Certificate certificate : pk.getCertificates()) {
				certs.add(certificate);
			}
		}
		return certs;
	}
	
	/**
	 * 获取所有数字签名信息
	 * @return
	 */
	@Authorization(authEx=true)
	public List<PdfPKCS7> getSignaturePKCS7(){
		Security.addProvider(new BouncyCastleProvider());
		List<PdfPKCS7> list = new ArrayList<PdfPKCS7>();
		AcroFields acroFields = pdfReader.getAcroFields();
		ArrayList<String> signatureNames = acroFields.getSignatureNames(); 
		if (signatureNames != null) {
			for (String name: signatureNames) {
				// verifySignature parses the PKCS#7 object; verify() is not called here, so
				// signatures that would fail are still included.
				list.add(acroFields.verifySignature(name));
			}
		}
		return list;
	}
	
	
	/**
	 * 添加打开PDF时验证数字签名的JavaScript
	 */
	@Authorization(authEx=true)
	public void openPdfValidateSignature(){
		InputStream in = null;
		try {
			in = KGPdfHummer.class.getResourceAsStream("/com/almetix/pdf/resources/openPdfvalidateSignature.js");
			byte[] js =new byte[in.available()];
			in.read(js);
			// The bytes become text in the platform default charset and are added as
			// document-level JavaScript, which requires a stamper.
			pdfStamper.addJavaScript(new String(js));
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally{
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * 防扫描图章
	 * @param text 文字
	 * @param waterMarkWidth 图像宽
	 * @param watermarkHeight 图像高
	 * @param fontChroma 字体颜色
	 * @param rowChroma 打印行距
	 * @param columnChroma 打印列距
	 * @param fontName 字体名
	 * @return
	 * @throws IOException
	 * @throws BadElementException
	 */
	@Authorization(authEx=true)
	public Image generateAntiCopyImage(String text, double waterMarkWidth, double watermarkHeight, int fontChroma, 
			int rowChroma, int columnChroma, String fontName) throws IOException, BadElementException{
		int dpi=600;
		PrintMarkUtil printMarkUtil = new PrintMarkUtil();
		// Renders the text at 45 degrees onto a white bitmap at 600 dpi, sized from the requested
		// width and height.
		byte[] imageData = printMarkUtil.createCopyBitmapByTextEx(45,text,fontChroma, rowChroma, 
				columnChroma, fontName, Color.WHITE, waterMarkWidth, watermarkHeight,dpi);
		Image image = Image.getInstance(imageData);
		//按生成图片的dpi换算缩放百分比
		float scale=7200/dpi+0.35f;     
		image.scalePercent(scale);
		return image;
	}
	
	/**
	 * 缺省为45度光学防复印章
	 * @param text 文字 （分行）
	 * @param width 整个图片宽
	 * @param height 整个图片高
	 * @param accuracy 精度
	 * @return Image
	 * @throws BadElementException 
	 */
	@Authorization(authEx=true)
	public Image generateOpticImage(String text,double width,double height, int accuracy) throws IOException, BadElementException{
		return generateOpticImage(text, width, height, accuracy,false);
	}
	
	/**
	 * 45度光学防复印章
	 * @param text 文字 （分行）
	 * @param width 整个图片宽(单位毫米)
	 * @param height 整个图片高(单位毫米)
	 * @param accuracy 精度
	 * @param vertical 是否垂直方向
	 * @return Image
	 * @throws IOException 
	 * @throws BadElementException 
	 */
	@Authorization(authEx=true)
	public Image generateOpticImage(String text,double width,double height, int accuracy,boolean vertical) throws IOException, BadElementException {
		int dpi = 600;
		int rotate = 45;
		
		PrintMarkUtil printMarkUtil = new PrintMarkUtil();
		String firstText = "ALMETIX.COM";
		BufferedImage bi = null;
		// vertical only swaps which of text and the fixed first line is passed first to the
		// renderer.
		if(vertical){
			bi = printMarkUtil.createPrintBitmapByTextEx(rotate,text,firstText,null,"黑体",Color.black,width, height,dpi,accuracy);
		}else{
			bi = printMarkUtil.createPrintBitmapByTextEx(rotate,firstText,text,null,"黑体",Color.black,width, height,dpi,accuracy);
		}
		ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
		// The BufferedImage goes through in-memory BMP bytes because Image.getInstance is given
		// encoded image data here.
		ImageIO.write(bi, "BMP", imageStream);
		Image image = Image.getInstance(imageStream.toByteArray());
		// Same scaling as generateAntiCopyImage: 12.35 percent for 600 dpi.
		float scale=7200/dpi+0.35f; 
		image.scalePercent(scale);
		return image;
	}
	
	/**
	 * 获取PDF文档的 Document 信息 （标题、主题、作者、关键字等信息）
	 * @return Map
	 */
	@Authorization(authEx=true)
	public Map getMetaInfo() {
		return pdfReader.getInfo();
	}
	
	/**
	 * 设置PDF文档的 Document 信息 （标题、主题、作者、关键字等信息）
	 */
	@Authorization(authEx=true)
	public void setMetaInfo(Map map) {
		// The map must be a HashMap; any other Map implementation fails this cast with
		// ClassCastException.
		pdfStamper.setMoreInfo((HashMap)map);
	}
	
	/**
	 * 加密，加密强度使用2，相当于128bit
	 * @param userPassword open密码
	 * @param ownerPassword 密码
	 * @param permission 权限
	 * @throws DocumentException 
	 */
	@Authorization(authEx=true)
	public void encryptPdf(String userPassword, String ownerPassword,int permission) throws DocumentException {
		// Passwords become bytes in the platform default charset; a null password throws
		// NullPointerException here.
		pdfStamper.setEncryption(userPassword.getBytes(), ownerPassword.getBytes(), permission, 2);
	}
	
	/**
	 * 加密，采用公钥加密，加密强度使用2，相当于128bit
	 * @param certificate 公钥
	 * @param permission 权限
	 * @throws DocumentException
	 */
	@Authorization(authEx=true)
	public void encryptPdf(Certificate certificate,int[] permission) throws DocumentException{
		Security.addProvider(new BouncyCastleProvider());
		// The single certificate is the only recipient of the encrypted document; BouncyCastle is
		// registered before encryption is set up.
		pdfStamper.setEncryption(new Certificate[]{certificate}, permission, 2);
	}
	
	/**
	 * 获取文档页数
	 * @return
	 */
	public int getNumberOfPages(){
		return pdfReader.getNumberOfPages();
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
	
	public void setPdfSignature(PdfSignature pdfSignature){
		this.pdfSignature = pdfSignature;
	}
	
	
	public boolean isSavePartial() {
		return savePartial;
	}

	/**
	 * 是否分部保存  默认采用分部保存
	 * @param savePartial false则从所有页处理完毕后再进行保存，占用内存比较大
	 */
	@Authorization(authEx=false)
	public void setSavePartial(boolean savePartial) {
		this.savePartial = savePartial;
	}

	public int getSavePerPage() {
		return savePerPage;
	}

	@Authorization(authEx=false)
	public void setSavePerPage(int savePerPage) {
		this.savePerPage = savePerPage;
	}

	public boolean isRelaseXObjectsAndPagesInfo() {
		return relaseXObjectsAndPagesInfo;
	}

	/**
	 * 分块保存时是否释放已处理页的XObject及页信息<br>
	 * 	如果不释放，PdfReader将保留所处理过的PDF<br>
	 * 文档对象及属性<br>
	 * 
	 * @param relaseXObjectsAndPagesInfo
	 */
	@Authorization(authEx=false)
	public void setRelaseXObjectsAndPagesInfo(boolean relaseXObjectsAndPagesInfo) {
		this.relaseXObjectsAndPagesInfo = relaseXObjectsAndPagesInfo;
	}

	public KGPdfHummerUtils getKGPdfHummerUtils() {
		if(kGPdfHummerUtils == null) {
			// Created once from the reader and stamper held at that moment; a later setPdfReader
			// or setPdfStamper does not reach the cached object.
			kGPdfHummerUtils = (KGPdfHummerUtils) KGFacadeCglib.getInstance(KGPdfHummerUtils.class, new Class[] {PdfReader.class,PdfStamper.class}, new Object[] {pdfReader,pdfStamper});
		}
		return kGPdfHummerUtils;
	}

	/**
	 * Inner class, so it reads the enclosing instance's steps, page choice and save settings
	 * directly.
	 */
	class PdfSignatureApCallbackImpl extends PdfSignatureApCallback{

		@Override
		public void execute(PdfIndirectReference refSig) throws DocumentException, IOException {
			int pageSize = pdfReader.getNumberOfPages();
			if (refSig != null) {
				// When signing, every PdfSignature or PdfSignature4KG step receives the signature
				// reference.
				for (KGExecute execute :executes) {
					if (execute instanceof PdfSignature4KG ||
							execute instanceof PdfSignature ) {
						((PdfSignature)execute).setRefSig(refSig);
					}
				}
				if (pdfSignature != null) {
					// pdfSignature is appended last, so in each phase it runs after every step
					// added through addExecute.
					executes.add(pdfSignature);
					pdfSignature.setRefSig(refSig);
				}
			}
		   // Three phases in order: before for every step, then the per-page doExecute, then after
		   // for every step.
		   for(KGExecute executeInterface : executes) {	
			   executeInterface.before(pdfReader, pdfStamper);
			}

			if(pagen!=0) {//指定页签名
				for(KGExecute executeInterface : executes) {	
				   executeInterface.doExecute(pdfReader, pdfStamper, pagen);
				}
			}else { //全部页签章
				
				//逐页处理pdf
				for(int i=1;i<=pageSize && executes.size()>0;i++) {
				     for(int k=0;k<executes.size();k++){
				    	KGExecute executeInterface = executes.get(k);	
						  executeInterface.doExecute(pdfReader, pdfStamper, i);	
					 }
				   
				   // With savePerPage 10 on a 25-page file, the stamper flushes after pages 10 and
				   // 20, and pages 21 to 25 are not flushed inside this loop.
				   if(savePartial && i%savePerPage == 0) { //分块保存
					   if(pdfStamper!=null)
					      pdfStamper.prePageClose(relaseXObjectsAndPagesInfo);
					   
					   if(relaseXObjectsAndPagesInfo) {
						  //释放本块已处理的页
						   for(int k=i;k>i-savePerPage;k--){
							  pdfReader.releasePage(k);
						   }
					   }
					} 
				}
			}

		   for(KGExecute executeInterface : executes) {	
			   executeInterface.after(pdfReader, pdfStamper);
			}
		}
		
	}
}
