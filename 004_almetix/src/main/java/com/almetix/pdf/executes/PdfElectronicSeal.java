/*
 * Stamps an electronic seal onto PDF pages as custom annotations and records a digest of the
 * document and of each seal's appearance. before reads the format versions from Version and, for
 * page ranges, switches to straddle (QFZ) mode; sign then runs once per page, and after finishes
 * the job. A normal seal is completed inside a single sign call: document hash, seal parameters
 * (sealMsg), optional newHash, an INFO stream, extras, then the annotation is added. In QFZ mode
 * the first page's annotation is held back, later pages become its children, and one shared
 * messageDigest accumulates data across every sign call until after adds sealMsg, digests, and
 * attaches INFO and CHILDLIST. addExtraImage is a separate path that draws the seal image straight
 * into page content.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.BaseFont;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfAppearance;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfContentByte;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.SealInformation;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.Version;
import com.almetix.pdf.enmu.KGPoistionEnum;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.signinter.DigitalSignature;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 签章执行器
 */
public class PdfElectronicSeal extends AbstractSign {
	/**
	 * Default only; before overwrites it with the "proversion" property. A value of 10 selects
	 * HashPDFDoc10 hashing, and any other value selects KGPdfUtils hashing.
	 */
	private int proversion = 6;
	private int subVersion = 1;
	/**
	 * Stored as-is in the INFO dictionary's HASH_TYPE entry; it does not choose the algorithm that
	 * messageDigest uses.
	 */
	private PdfNumber hashType = KGElectronicSealName.HASH_TYPE_SHA1;
	/**
	 * -1 means SEALNUM has not yet been read from the catalog. The first sign call loads it, and
	 * the value then serves as this seal's index and as the base for the new SEALNUM.
	 */
	private int sealIndex2 = -1;
	private String protectDoc = "1";
	
	/**
	 * Holds hex text from KGPdfUtils, or HashPDFDoc10.base64 output when proversion is 10. Once
	 * set, it is never recomputed by computeDocumentHash.
	 */
	private String hash;// 表示摘要
	/**
	 * Hex digest of hash, referenced objects, appearance layout(s) and sealMsg, in that order. It
	 * is only computed when subVersion is non-zero.
	 */
	private String newHash;
	private String sealMsg;// BASE64(baseinfo)
	
	private IBaseinfo baseinfoInter;// 骑缝章应用服务器生成Baseinfo的接口
	
    /**
     * The first QFZ page is remembered here and fixed by the first sign call in QFZ mode; after
     * then uses it to attach INFO, CHILDLIST and the extras, and to add the held-back annotation.
     */
    private PdfDictionary firstPageDict;//骑缝章首页页面对象
    private int qfzFirstPageNumb;
    private PdfAnnotation firstAnnotation;
    private Image image2;
    /**
     * Holds alternating page reference and annotation reference pairs for each later QFZ page,
     * e.g. [page2Ref, annot2Ref, page3Ref, annot3Ref].
     */
    private PdfArray childList;//骑缝章子注释集合
	
	private String printExtParam;
	private String extParam;
	
	/**
	 * In combine mode, a sealMsg that is already set (with its hash) is reused, so no hash or
	 * parameters are computed again.
	 */
	private boolean combine;
	private boolean qfzSigCertSetChildNode = false;// 骑缝章验签是否组合模式
	/**
	 * Filled only through HashPDFDoc10.getHashByte, so with any other proversion it stays empty
	 * and adds nothing to newHash.
	 */
	private LinkedHashMap<Integer, PdfIndirectReference> objectRefs = new LinkedHashMap<Integer, PdfIndirectReference>();
	
    protected String sealData;
    
    private String keySerial;
    private String compName;
    private String userName;
    private String signSN;
    private String keyName;
    private String strMd6;// 扩展字段

	private String antiFakeText;
	private String antiFakeFontPath;
	private int antiFakeFontSize;// 反假文字字体大小
	private int antiFakeAlpha;// 反假文字透明度

	private String bSignByCalibrary;
	private String userCode;

	private List<KGPdfElectronicExecute> extraExecutes;
	/**
	 * Created lazily as KGDefaultMessageDigest in computeDocumentHash unless set beforehand. In
	 * QFZ mode it stays open across sign calls until after calls digest().
	 */
	private KGMessageDigest messageDigest;
	
	public void setBaseinfoInter(IBaseinfo baseinfoInter) {
		this.baseinfoInter = baseinfoInter;
	}

	/**
	 * 设置PrintExtParam
	 * @param printExtParam 参数值
	 * @param f 校验值
	 */
	public void setPrintExtParam(String printExtParam, float f) {
		this.printExtParam = printExtParam + ";" + f;
	}
	
    public void setExtParam(String extParam) {
        this.extParam = extParam;
    }
	
	/**
	 * 反假信息
	 * @param text 水印文字
	 * @param fontPath 字体路径
	 * @param fontSize 字体大小
	 * @param alpha 透明度
	 */
	public void setAntiFakeInfo(String text, String fontPath, int fontSize, int alpha) {
		this.antiFakeText = text;
		this.antiFakeFontPath = fontPath;
		this.antiFakeFontSize = fontSize;
		this.antiFakeAlpha = alpha;
	}

	/**
	 * 设置是否采用校准
	 * @param bSignByCalibrary 校准方式
	 */
	public void setBSignByCalibraryValue(String bSignByCalibrary){
		this.bSignByCalibrary=bSignByCalibrary;
	}
    
    
    
    /**
     * Picks which appearance setter sign uses for the normal appearance.
     */
    private boolean showInIWebPdf = false;
    public void onlyShowInIWebPDF() {
		this.showInIWebPdf = true;
	}
    private boolean isQfzSeal() {
		return position == KGPoistionEnum.QFZ || isQfzData();
    }
    
	public boolean isQfzSigCertSetChildNode() {
		return qfzSigCertSetChildNode;
	}

	/**
	 * 设置骑缝章验签是否组合模式
	 * @param qfzSigCertSetChildNode
	 */
	public void setQfzSigCertSetChildNode(boolean qfzSigCertSetChildNode) {
		this.qfzSigCertSetChildNode = qfzSigCertSetChildNode;
	}
	
	/**
	 * Builds one seal annotation for the page: id, flags and optional
	 * BatchID/SealSource/bSignByCalibrary, an appearance with blend mode, rotation, the possibly
	 * compressed image and watermark. It then either completes a normal seal or adds this page to
	 * the QFZ group. For non-QFZ rotation, rect rotation 90 with a rotation angle of 30 passes 90
	 * + 330 = 420 to rotationApp.
	 */
	@Override
	protected void sign(PdfReader reader, PdfStamper stamper, int pageNumb, Image image,
			Rectangle rect) throws DocumentException {
		if(sealIndex2 == -1){
			sealIndex2 = getSealNumFromCatalog(reader);
		}
		PdfWriter writer = stamper.getWriter();
		// Normalizing first keeps the width, height and the left/bottom corners used for the
		// appearance and digest non-negative and ordered.
		rect.normalize();
		PdfAnnotation signatureAnnotation = new PdfAnnotation(writer, rect);
		signatureAnnotation.put(new PdfName("id"), new PdfString(UUID.randomUUID().toString()));
		signatureAnnotation.put(PdfName.TYPE, PdfName.ANNOT);
		signatureAnnotation.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL);
		
		if(this.getBatchID() != null && !"".equals(this.getBatchID())){
			signatureAnnotation.put(new PdfName("BatchID"), new PdfString(this.getBatchID()));
		}
		
		if(this.getSealSource() != null && !"".equals(this.getSealSource())){
			signatureAnnotation.put(new PdfName("SealSource"), new PdfString(this.getSealSource()));
		}
		
		// 设置bSignByCalibrary字段属性，表示是否采用校准
		if(bSignByCalibrary != null && !"".equals(bSignByCalibrary)){
			signatureAnnotation.put(new PdfName("bSignByCalibrary"), new PdfString(bSignByCalibrary));
		}
		
		signatureAnnotation.setFlags(PdfAnnotation.FLAGS_PRINT);
		if(isQfzSeal()){
			signatureAnnotation.put(KGElectronicSealName.STRADDLETYPE, new PdfNumber(getStraddleType()));
		}
		PdfDictionary pageDictionary = reader.getPageN(pageNumb);
		PdfAppearance app = PdfAppearance.createAppearance(writer, rect.getWidth(), rect.getHeight());
		PdfGState pdfState = new PdfGState();
		pdfState.setBlendMode(getBlendMode());
		app.setGState(pdfState);
		if(position==KGPoistionEnum.QFZ){
			rotationApp(app,rect.getRotation());
		}else if(!isRotation()){
			rotationApp(app,rect.getRotation() + (360 - getRotationAngle()));
		}
		// Only raw image bytes that are not yet deflated are compressed, so a second call on the
		// same Image skips this.
		if(!image.isDeflated() && image.isImgRaw()){
			// 压缩
			compressImage(image);
		}
		app.addImage(image, rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);
		
		// 反假水印
		if (antiFakeText != null && !"".equals(antiFakeText)) {
			drawWatermark(app, antiFakeText, this.antiFakeAlpha);
		}
		
		if(this.showInIWebPdf) {
			signatureAnnotation.setAppearanceGGP(PdfAnnotation.APPEARANCE_NORMAL, app);
		}else {
			signatureAnnotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, app);
		}
		// 骑缝章特殊处理，需要特别需要注意
		if(isQfzSeal()){
			// A null firstPageDict marks the first QFZ page. That page's annotation is only stored
			// and is added later in after, once sealMsg and newHash exist.
			if(firstPageDict==null){
				firstPageDict = pageDictionary;
	            qfzFirstPageNumb = pageNumb;
	            firstAnnotation = signatureAnnotation;
	            image2 = image;
	            
	            childList = new PdfArray();
	            
	            // STRADDLE counts straddle seals in the catalog; it is 1 when absent, otherwise
	            // the stored value plus one.
	            int straddlenum = 1;
	            PdfNumber straddleNumber = reader.getCatalog().getAsNumber(KGElectronicSealName.STRADDLE);
	            if(straddleNumber != null){
	            	straddlenum = straddleNumber.intValue() + 1;
	            }

	            if(!combine || sealMsg == null){
	            	computeDocumentHash(reader, signatureAnnotation, app, image);
	            }
	            
	            // Starts the shared digest with hash and the referenced objects exactly once, on
	            // the first QFZ page; each page's layout follows, and after appends sealMsg.
	            if(subVersion != 0 && (!combine || sealMsg == null)){
					messageDigest.update(hash.getBytes());
	            	for (Map.Entry<Integer, PdfIndirectReference> entry : objectRefs.entrySet()) {
	            		PdfObject object = PdfReader.getPdfObject(entry.getValue());
	            		try {
							HashPDFDoc10.hashObject(object, 2, false, reader, messageDigest, true, null);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
	            }
	            
	            if(subVersion != 0 && (!combine || sealMsg == null)){
					// 更新外观摘要
					updateDigestWithLayout(app, image, transformRectangle(reader, pageNumb, rect));
				}
	            
	            // SEALNUM becomes sealIndex2 + 1 without changing the field, so sealIndex in the
	            // parameters built later in after still equals the old count.
	            reader.getCatalog().put(KGElectronicSealName.SEALNUM, new PdfNumber(sealIndex2 + 1));
	            reader.getCatalog().put(KGElectronicSealName.STRADDLE, new PdfNumber(straddlenum));
			}else{
				// Later pages add only their own layout to the running digest, in the order sign
				// is called, so the page order changes newHash.
				if(subVersion != 0 && (!combine || sealMsg == null)){
					// 更新外观摘要
					updateDigestWithLayout(app, image, transformRectangle(reader, pageNumb, rect));
				}
				
				signatureAnnotation.put(PdfName.P, firstPageDict.getIndRef());
				signatureAnnotation.put(PdfName.PARENT, firstAnnotation.getIndirectReference());
				childList.add(pageDictionary.getIndRef());
				childList.add(signatureAnnotation.getIndirectReference());
				
				// Child annotations get the extras only in combined verification mode; the first
				// annotation always gets them in after.
				if(qfzSigCertSetChildNode) {
					/**
					 * 执行附加属性的增加
					 */
					executeExtras(stamper, signatureAnnotation, pageNumb);
				}
				
				stamper.addAnnotation(signatureAnnotation, pageDictionary);
			}
			
			
		}else{
			// The parameters are built before the increment below, so a document with no SEALNUM
			// gets sealIndex "0" and the catalog gets 1.
			processSealBaseinfo(reader, stamper, pageNumb, signatureAnnotation, app, image, rect);
			executeExtras(stamper, signatureAnnotation,pageNumb);
			reader.getCatalog().put(KGElectronicSealName.SEALNUM, new PdfNumber(++sealIndex2));
			stamper.addAnnotation(signatureAnnotation, pageDictionary);
		}
	}
	// 压缩图片
	private void compressImage(Image image) {
		// A level of 0 is changed to -1, the Deflater default, so stored images still get
		// compressed.
		if(image.getCompressionLevel() == 0){
			image.setCompressionLevel(-1);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(image.getCompressionLevel());
        DeflaterOutputStream zip = new DeflaterOutputStream(stream, deflater);
        try {
			zip.write(image.getRawData());
			zip.close();
			deflater.end();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
        
		// Marking the data as deflated stops the check in sign from compressing it again.
		image.setDeflated(true);
		image.setRawData(stream.toByteArray());
	}
	/**
	 * Order matters here: hash first, because buildSealParams writes it as strMd5 and sets
	 * sealMsg, and computeNewHash needs both. When combine is on and sealMsg already exists,
	 * everything is skipped and the stored sealMsg and newHash go into the INFO stream.
	 */
	private void processSealBaseinfo(PdfReader reader, PdfStamper stamper, int pageNumb, PdfAnnotation signatureAnnotation, PdfAppearance app, Image image, Rectangle rect) {
		if(!combine || sealMsg == null){// 在组合模式下只能生成一个Hash
			computeDocumentHash(reader, signatureAnnotation, app, image);
			Map<String, String> params = buildSealParams(reader, stamper, image, pageNumb);
			if(subVersion != 0){
				computeNewHash(reader, stamper, pageNumb, signatureAnnotation, app, image, rect);
			}
			if(baseinfoInter != null){
				// The callback receives newHash when subVersion is 2, and hash otherwise;
				// executeExtras uses the same choice.
				if(subVersion == 2){
					baseinfoInter.invoke(params, stamper, signatureAnnotation, pageNumb, newHash);
				}else{
					baseinfoInter.invoke(params, stamper, signatureAnnotation, pageNumb,hash);
				}
			}
		}
		PdfIndirectReference infoRef = addBaseinfoStream(reader, stamper,newHash);
		signatureAnnotation.put(PdfName.INFO, infoRef);
	}
	// 专门用来计算NewHash
	private void computeNewHash(PdfReader reader, PdfStamper stamper, int pageNumb, PdfAnnotation signatureAnnotation, PdfAppearance app, Image image, Rectangle rect) {
		// Hash + ReferenceObjects
		messageDigest.update(hash.getBytes());
		// Computes newHash for a normal seal by feeding the digest hash, each referenced object,
		// the layout, and sealMsg in that order. digest() then yields the bytes that are
		// hex-encoded.
		for (Map.Entry<Integer, PdfIndirectReference> entry : objectRefs.entrySet()) {
			PdfObject object = PdfReader.getPdfObject(entry.getValue());
			try {
				HashPDFDoc10.hashObject(object, 2, false, reader, messageDigest, true, null);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		// 外观
		updateDigestWithLayout(app, image, transformRectangle(reader, pageNumb, rect));
		// SealMsg
		messageDigest.update(this.sealMsg.getBytes());
		newHash = new String(Hex.encode(messageDigest.digest()));
	}
	// 根据外观和矩形更新摘要
	private void updateDigestWithLayout(PdfAppearance app, Image ima,Rectangle rect) {
		DecimalFormat formt = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
		String format = formt.format(rect.getLeft()) + " " + formt.format(rect.getBottom()) + " " + formt.format(rect.getRight()) + " " + formt.format(rect.getTop());
		messageDigest.update(format.getBytes());
		Rectangle boundingBox = app.getBoundingBox();
		format = formt.format(boundingBox.getLeft()) + " " + formt.format(boundingBox.getBottom()) + " " + formt.format(boundingBox.getRight()) + " " + formt.format(boundingBox.getTop());
		messageDigest.update(format.getBytes());
		// Each matrix entry is truncated to an int, so 0.5 becomes "0"; with no matrix the
		// identity "1 0 0 1 0 0" is used.
		PdfArray matrix = app.getKGMatrix();
		format = "";
		if(matrix == null){
			format = "1 0 0 1 0 0";
		}else{
			for (int i = 0; i < matrix.size(); i++) {
				format+=String.valueOf(matrix.getAsNumber(i).intValue())+" ";
			}
			format = format.substring(0, format.length() - 1);
		}
		messageDigest.update(format.getBytes());
		try {
			PdfStream stream = app.getFormXObject(-1);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			stream.writeContent(baos);
			byte[] bytes = baos.toByteArray();
			messageDigest.update(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		messageDigest.update(ima.getRawData());
	}
	
	// 根据 PdfReader 计算文档 Hash
	private void computeDocumentHash(PdfReader reader, PdfAnnotation signatureAnnotation, PdfAppearance app, Image image){
		if(messageDigest == null){
			messageDigest = new KGDefaultMessageDigest();
		}
		if(hash != null){
			return;// 不能多次计算计算Hash，因为 骑缝章有可能 调用此方法
		}
		if(proversion == 10){
			try {
				byte[] hashByte = HashPDFDoc10.getHashByte(reader, messageDigest, false, objectRefs);
				hash = HashPDFDoc10.base64(hashByte);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}else{
			byte[] byteHash = KGPdfUtils.calculatePdfHash4Elec(reader,messageDigest);
			hash = new String(Hex.encode(byteHash));
		}
	}
	/**
	 * Writes sealMsg as a stream with an indirect STRLEN equal to its character count, then a
	 * dictionary with version fields, UNICODE, HASH_TYPE and that stream as BASEINFO. The version
	 * fields are PROVERSION plus, when subVersion is non-zero, SUBVERSION, KGFLAGS 1 and NEWHASH.
	 * It returns the dictionary's reference for the annotation's INFO entry.
	 */
	private PdfIndirectReference addBaseinfoStream(PdfReader reader, PdfStamper stamper,String newHash) {
		PdfDictionary dict = new PdfDictionary();
		dict.put(KGElectronicSealName.PROVERSION, new PdfNumber(proversion));
		dict.put(KGElectronicSealName.UNICODE, new PdfBoolean(true));
		dict.put(KGElectronicSealName.HASH_TYPE, hashType);
		
		if(subVersion != 0){
			dict.put(KGElectronicSealName.SUBVERSION, new PdfNumber(subVersion));
			dict.put(KGElectronicSealName.KGFLAGS, new PdfNumber(0x01));
			dict.put(KGElectronicSealName.NEWHASH, new PdfString(newHash));
		}
		
		PdfWriter writer = stamper.getWriter();
		try {
			PdfStream stream = new PdfStream(this.sealMsg.getBytes());
			PdfIndirectObject indirect = writer.addToBody(new PdfNumber(this.sealMsg.length()));
			stream.put(KGElectronicSealName.STRLEN, indirect.getIndirectReference());
			PdfIndirectObject indirectObj = writer.addToBody(stream);
			dict.put(KGElectronicSealName.BASEINFO, indirectObj.getIndirectReference());
			return writer.addToBody(dict).getIndirectReference();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Collects the seal fields into a map and, as a side effect, sets sealMsg to the UTF-16LE text
	 * of that map encoded with KGBase64 and the table set below. typeSign is "5" for QFZ and "1"
	 * otherwise, and the optional keys appear only when non-empty.
	 */
	private Map<String, String> buildSealParams(PdfReader reader, PdfStamper stamper, Image image, int pageNumb) {
		String typeSign = "1";// 常规印章
		if(isQfzSeal()){
			typeSign = "5";// 骑缝章
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("sealIndex", String.valueOf(sealIndex2));
		params.put("Width", String.valueOf(image.getWidth()));
		params.put("Height", String.valueOf(image.getHeight()));
		params.put("actWidth", String.valueOf(image.getScaledWidth()));
		params.put("actHeight", String.valueOf(image.getScaledHeight()));
		params.put("bProtectDoc", protectDoc);
		params.put("bEffect", "1");// 保持不变
		params.put("bCertSign", "0");// 保持不变
		params.put("AppName", com.almetix.pdf.Version.getApiVersion());
		params.put("KeyName", keyName);
		params.put("CompName", compName);
		params.put("UserName", userName);// 签署人姓名
		params.put("KeySerial", keySerial);
		params.put("SealSerial", signSN);
		// Because the time is taken at call time, sealMsg and any newHash that includes it differ
		// between runs.
		params.put("CreateTime", KGDateUtils.dateTime(new Date()));
		params.put("strMd5", hash);
		params.put("strMd6", strMd6);// 扩展字段
		params.put("typeSign", typeSign);
		params.put("doffSign", "0");
		params.put("DateCheck", "0");// 保持不变
		params.put("noConnection", "0");// 保持不变
		
		if(this.printExtParam != null && !"".equals(this.printExtParam)) {
			params.put("PrintExtParam", this.printExtParam);
		}

        if(this.extParam != null && !"".equals(this.extParam)) {
            params.put("ExtParam1", this.extParam);
        }

		// 用户编码
		if(this.userCode != null && this.userCode.length() > 0){
			params.put("userCode", this.userCode);
		}
		
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		try {
			this.sealMsg = base64.encode(mapToString(params).getBytes("UTF-16LE"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return params;
	}

	/**
	 * Overrides any setter values with the versions from Version properties. It turns on QFZ data
	 * when the seal covers all pages (pagenType -1 with pagen 0) or a list of more than one page,
	 * starting at the first listed page.
	 */
	@Override
	protected void before(PdfReader reader, PdfStamper stamper)
			throws DocumentException, IOException {
		super.before(reader, stamper);
		proversion = Integer.valueOf(Version.getProperty("proversion"));
		subVersion = Integer.valueOf(Version.getProperty("subVersion"));
		if(pagenType == -1 && getPagen() == 0){
			setQfzData(true);
			setStartPage(getStartPage());
		}else if(pagenType == 1){
			if(pagens.length>1){
				setQfzData(true);
				setStartPage(pagens[0]);
			}
		}
	}

	/**
	 * For QFZ only, this completes the held-back first annotation. It builds sealMsg from the
	 * first page's image, appends it to the running digest for newHash, attaches INFO and
	 * CHILDLIST, runs the extras and finally adds the annotation. If sealMsg was already set, that
	 * sealMsg is used and newHash is left as is.
	 */
	@Override
	public void after(PdfReader reader, PdfStamper stamper) throws DocumentException,
			IOException {
		super.after(reader, stamper);
		if(isQfzSeal()){
			if(sealMsg == null){
				Map<String, String> params = buildSealParams(reader, stamper, image2, qfzFirstPageNumb);
				if(subVersion != 0){
					messageDigest.update(sealMsg.getBytes());
					newHash = new String(Hex.encode(messageDigest.digest()));
				}
				if(baseinfoInter != null){
					if(subVersion == 2){
						baseinfoInter.invoke(params, stamper, firstAnnotation, qfzFirstPageNumb,newHash);
					}else{
						baseinfoInter.invoke(params, stamper, firstAnnotation, qfzFirstPageNumb,hash);
					}
				}
			}
			PdfIndirectReference infoRef = addBaseinfoStream(reader, stamper,newHash);
			firstAnnotation.put(PdfName.INFO, infoRef);
			firstAnnotation.put(KGElectronicSealName.CHILDLIST, childList);
			
			/**
			 * 执行附加属性的增加
			 */
			executeExtras(stamper, firstAnnotation, qfzFirstPageNumb);
			
			stamper.addAnnotation(firstAnnotation, qfzFirstPageNumb);
			// markUsed makes the stamper write the changed first page and catalog (SEALNUM,
			// STRADDLE) back out.
			stamper.markUsed(firstPageDict);
		}
		stamper.markUsed(reader.getCatalog());
	}
	/**
	 * Returns the catalog's SEALNUM, or 0 when the entry is absent.
	 */
	private int getSealNumFromCatalog(PdfReader reader) {
		PdfNumber pdfNumber = reader.getCatalog().getAsNumber(KGElectronicSealName.SEALNUM);
		if (pdfNumber != null) {
			return pdfNumber.intValue();
		}
		return 0;
	}
	/**
	 * Maps rect into the coordinates of the rotated page size for the layout digest. For rotation
	 * 90, a top of 595 and rect (100, 200, 150, 260) give left 335, bottom 150, right 395 and top
	 * 100. Rotations other than 90, 180 or 270 only offset by the page's lower-left corner.
	 */
	private Rectangle transformRectangle(PdfReader reader, int pageNumb,Rectangle rect) {
		Rectangle result = null;
		int rotation = reader.getPageRotation(pageNumb);
		Rectangle pageSize = reader.getPageSizeWithRotation(pageNumb);
		switch (rotation) {
		case 90:
			result = new Rectangle(pageSize.getTop() - rect.getTop(), pageSize.getLeft() + rect.getRight(), pageSize.getTop() - rect.getBottom(), pageSize.getLeft() + rect.getLeft());
			break;
		case 180:
			result = new Rectangle(pageSize.getRight() - rect.getLeft(), pageSize.getTop() - rect.getBottom(), pageSize.getRight() - rect.getRight(), pageSize.getTop() - rect.getTop());
			break;
		case 270:
			result = new Rectangle(pageSize.getBottom() + rect.getBottom(), pageSize.getRight() - rect.getLeft(), pageSize.getBottom() + rect.getTop(), pageSize.getRight() - rect.getRight());
			break;
		default:
			result = new Rectangle(pageSize.getLeft() + rect.getLeft(), pageSize.getBottom() + rect.getBottom(), pageSize.getLeft() + rect.getRight(), pageSize.getBottom() + rect.getTop());
			break;
		}
		return result;
	}
	
	/**
	 * 注：在骑缝章模式下，Hash入参参数用骑缝章开始页码的Hash，即qfzFirstPageNumb对应页码的Hash
	 * @param extra
	 */
	public void addExtraExecute(KGPdfElectronicExecute extra){
		// The list is created on first use, and extras run in the order they were added.
		if(extraExecutes == null){
			extraExecutes = new ArrayList<KGPdfElectronicExecute>();
		}
		extraExecutes.add(extra);
	}
	public List<KGPdfElectronicExecute> getExtraExecute() {
		return extraExecutes;
	}
	
	/**
	 * Before each extra runs, a KGPdfElectronicSig gets sealData and, for a server signature,
	 * signSN. Each extra receives newHash when subVersion is 2, or hash otherwise.
	 */
	private void executeExtras(PdfStamper stamper,PdfAnnotation signatureAnnotation, int pageNumb){
		if(extraExecutes != null){
			for(KGPdfElectronicExecute extra : extraExecutes){
				if(extra instanceof KGPdfElectronicSig){
					KGPdfElectronicSig esig = (KGPdfElectronicSig)extra;
					DigitalSignature digitalSignature = esig.getDigitalSignature();
					if(digitalSignature instanceof DigitalSignatureByServer){
						((DigitalSignatureByServer)digitalSignature).setSignSN(signSN);
					}
					esig.setSealData(sealData);
				}
				extra.execute(stamper, signatureAnnotation,pageNumb,(subVersion == 2) ? newHash : hash);
			}
		}
	}
	/**
	 * Joins the entries as "key=value\r\n" in HashMap iteration order; a null value is written as
	 * the text "null".
	 */
	private String mapToString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			String value = params.get(key);
			sb.append(key + "=" + value).append("\r\n");
		}
		return sb.toString();
	}
	
	
	
	/**
	 * 绘制反假水印信息
	 * 
	 * @param app 外观
	 * @param relString 水印文字
	 * @param alpha 透明度
	 * @throws DocumentException
	 */
	private void drawWatermark(PdfAppearance app, String relString, int alpha) throws DocumentException {
		// Draws the text on lines spaced by the text height plus 8 from the top down, using i from
		// 0 to num inclusive. With height 100 and a text height of 12, num is 100 / 20 = 5, giving
		// six lines. Each line's x offset is 17 minus a random value from 0 to 31, so it ranges
		// from -14 to 17.
		try {
			Random r = new Random();
			BaseFont baseFont = BaseFont.createFont(this.antiFakeFontPath, BaseFont.IDENTITY_H, false);
			app.setFontAndSize(baseFont, antiFakeFontSize);
			
			app.setRGBColorFill(255, 255, 255 - alpha);
			float stingHeight = baseFont.getAscentPoint(relString, antiFakeFontSize);
			float depHeight = baseFont.getDescentPoint(relString, antiFakeFontSize);
			float height = stingHeight - depHeight;
			float currentH = app.getHeight() - stingHeight;
			int num = (int) app.getHeight() / ((int) height + 8);
			for (int i = 0; i <= num; i++) {
				app.beginText();
				app.moveText(16 - (int) (r.nextInt(32)) + 1, currentH - (height + 8) * i);
				app.showText(relString);
				app.endText();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Loads the seal image and signer fields from kgElectronicSeal, scales the stored size by
	 * cm2px, then draws the image onto the chosen pages: the listed pages, all pages when pagen is
	 * 0, or the single pagen. It closes the stamper and hummer at the end, so the hummer cannot be
	 * used afterward.
	 */
	public void addExtraImage(KGPdfHummer hummer) throws IOException, DocumentException {
		SealInformation seal = this.kgElectronicSeal.getSeal();
		float width = Float.valueOf(seal.getImgWidth()) * cm2px();
		float height = Float.valueOf(seal.getImgHeight()) * cm2px();
		// xxx.png / xxx.jpg
		String imgTypeName = seal.getImgFileExt().substring(1);
		// Dropping the first character turns an extension like ".png" into the "png" type name.
		this.setImage(seal.getImgValue(), imgTypeName, (int) width, (int) height);
		// 设置印章属性 证书序列号、企业名称、姓名、人员标识
		this.setSealMsg(seal.getKeySN(), seal.getImgUnitName(), seal.getImgUserName(), seal.getSignSN(), seal.getImgSignName());
				
		PdfStamper pdfStamper = hummer.getPdfStamper();
		int[] pagens = null;
		if (this.getPagenType() == 1) {
			pagens = this.getPagens();
		} else if (this.getPagen() == 0) {
			int numberOfPages = hummer.getPdfReader().getNumberOfPages();
			pagens = new int[numberOfPages];
			for (int i = 0; i < numberOfPages; i++) {
				pagens[i] = i + 1;
			}
		} else {
			pagens = new int[] { this.getPagen() };
		}
		for (int i = 1; i <= pagens.length; i++) {
			if (this.position == KGPoistionEnum.XY) {
				// Centers the image on (x, y); x 300, y 400 with a size of 100 by 60 gives (250,
				// 370, 350, 430).
				Rectangle rect = new Rectangle(x - width / 2.0f, y - height / 2.0f, x + width / 2.0f, y + height / 2.0f);
				// 添加印章
				this.addOverlayImage(pdfStamper, pagens[i - 1], this.getImage(), rect);
			} else if (this.position == KGPoistionEnum.TEXT) {
				// A rectangle is made for each text match on the page, so one page can get several
				// images; addOverlayImage reads only their left and bottom.
				List<Rectangle> list = hummer.getKGPdfHummerUtils().getPositionByText(pagens[i - 1], this.text, this.onceFindReturn);
				for (int j = 0; j < list.size(); j++) {
					Rectangle rect = new Rectangle(list.get(j).getLeft() + list.get(j).getWidth() / 2 - width / 2, list.get(j).getBottom() + list.get(j).getHeight() / 2 - height / 2, list.get(j).getLeft() - list.get(j).getWidth() / 2 + width / 2, list.get(j).getBottom() - list.get(j).getHeight() / 2 + height / 2);
					// 添加印章
					this.addOverlayImage(pdfStamper, pagens[i - 1], this.getImage(), rect);
				}
			} else {
				throw new RuntimeException("不支持此种定位方式！");
			}
		}
		pdfStamper.close();
		hummer.close();
	}
	
	/**
	 * Places the image at the rectangle's lower-left corner at its own scaled size, in the page's
	 * over content with multiply blending. It is wrapped in an ALMETIX marked-content sequence.
	 */
	private void addOverlayImage(PdfStamper pdfStamper, int currentPageNo, Image image, Rectangle rectangle) throws DocumentException {
		PdfGState state = new PdfGState();
		state.setBlendMode(PdfGState.BM_MULTIPLY);
		PdfContentByte overContent = pdfStamper.getOverContent(currentPageNo);
		overContent.beginMarkedContentSequence(new PdfName("ALMETIX"));
		overContent.setGState(state);
		image.setAbsolutePosition(rectangle.getLeft(), rectangle.getBottom());
		overContent.addImage(image);
		overContent.endMarkedContentSequence();
	}
	
	
	
	public PdfNumber getHashType() {
		return hashType;
	}
	/**
	 * 设置Hash算法类型（默认为Sha1算法）
	 * @param hashType
	 */
	public void setHashType(PdfNumber hashType) {
		this.hashType = hashType;
	}
	public int getSealNumb() {
		return sealIndex2;
	}

	public void setSealNumb(int sealNumb) {
		this.sealIndex2 = sealNumb;
	}

	public void setSealMsg(String keySerial, String compName, String userName, String signSN, String keyName) {
		this.keySerial = keySerial;
		this.compName = compName;
		this.userName = userName;
		this.signSN = signSN;
		this.keyName = keyName;
	}
	public void setSealMsg(String keySerial, String compName, String userName, String signSN, String keyName, String userCode) {
		this.keySerial = keySerial;
		this.compName = compName;
		this.userName = userName;
		this.signSN = signSN;
		this.keyName = keyName;
		this.userCode = userCode;
	}
	public void setMessageDigest(KGMessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getProtectDoc() {
		return protectDoc;
	}

	/**
	 * 设置锁定文档
	 * @param protectDoc 是否锁定文档
	 */
	public void setProtectDoc(String protectDoc) {
		this.protectDoc = protectDoc;
	}

	public String getSealMsg() {
		return sealMsg;
	}
	
	public void setSealMsg(String sealMsg) {
		this.sealMsg = sealMsg;
	}

	public int getProversion() {
		return proversion;
	}

	public void setProversion(int proversion) {
		this.proversion = proversion;
	}
	public void setSubVersion(int subVersion) {
		this.subVersion = subVersion;
	}
	public void setNewHash(String newHash) {
		this.newHash = newHash;
	}
	public boolean isCombine() {
		return combine;
	}

	public void setCombine(boolean combine) {
		this.combine = combine;
	}

	public int getQfzFirstPageNumb() {
		return qfzFirstPageNumb;
	}
	
	public String getSealData() {
		return sealData;
	}

	public void setSealData(String sealData) {
		this.sealData = sealData;
	}

	/**
	 * The callback gets the seal parameter map, the annotation and page, and the hash chosen by
	 * subVersion: newHash when it is 2, otherwise hash.
	 */
	public interface IBaseinfo{
		void invoke(Map<String, String> params, PdfStamper stamper, PdfAnnotation signatureAnnotation, int pageNumb,String hash);
	}
}
