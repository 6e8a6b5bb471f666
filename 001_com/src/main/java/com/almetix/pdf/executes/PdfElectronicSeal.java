/*
 * Places an electronic seal on PDF pages as a custom annotation whose appearance holds the seal
 * image, optionally overlaid with anti-forgery text, and links it to a seal-information dictionary
 * holding a document hash and an encoded key=value message. The before hook loads version
 * settings, sign runs once per target page, and the after hook finishes any QFZ seal. An ordinary
 * seal is hashed, described, passed to the registered executes and added at once; for a QFZ seal
 * the first page's annotation becomes a parent that after completes, while later pages add child
 * annotations pointing to it. A single message digest is shared across these calls, taking the
 * document hash, referenced objects, annotation geometry and appearance bytes, and finally the
 * seal message. addExtraImage is a separate path that draws the image straight into page content.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.kg.bouncycastle.util.encoders.Hex;

public class PdfElectronicSeal extends AbstractSign {

	// 签章计数
	private int sealNumb = -1;
	/**
	 * QFZ state captured on the first QFZ page in sign and read back in after: that page's
	 * dictionary and number, the parent annotation, its image, and the child array of page and
	 * annotation references.
	 */
	private PdfDictionary qfzFirstPage;
	private int qfzFirstPageNumb;
	private PdfAnnotation parentAnnot;
	private Image parentImage;
	private PdfArray childList;
	/**
	 * Created lazily by addExtraExecute; while null, doExecute does nothing.
	 */
	private List<KGPdfElectronicExecute> executes;
	
	/**
	 * Created by calcHash when not set beforehand; the same instance keeps collecting updates
	 * across sign calls until newHash or after calls digest().
	 */
	private KGMessageDigest messageDigest;
	/**
	 * Document hash; once non-null, calcHash returns early, so a value given through setHash skips
	 * hashing the document.
	 */
	private String strMd5;
	private String newHash;
	private String strMd6;
	/**
	 * Overwritten in before from the Version properties; 10 selects the HashPDFDoc10 path with a
	 * Base64 result, any other value a hex result.
	 */
	private int proversion = 6;
	/**
	 * Also overwritten in before; 0 disables the newHash computation, and 2 makes newHash rather
	 * than strMd5 the hash given to IBaseinfo and to the executes.
	 */
	private int subVersion = 1;
	private PdfNumber hashType = KGElectronicSealName.HASH_TYPE_SHA1;
	private String protectDoc = "1";
	private String sealMsg;
	private IBaseinfo baseinfoInter;

	protected String sealData;
	private String extParam;
	private boolean isCombine;
	private boolean qfzSigCertSetChildNode = false;
	/**
	 * Passed to HashPDFDoc10.getHashByte on the proversion 10 path and not written elsewhere here;
	 * its entries are hashed in insertion order, so that order is part of the digest.
	 */
	private LinkedHashMap<Integer, PdfIndirectReference> refsMap = new LinkedHashMap<Integer, PdfIndirectReference>();

	public void setBaseinfoInter(IBaseinfo baseinfoInter) {
		this.baseinfoInter = baseinfoInter;
	}

	// 设置打印参数
	private String printExtParamStr;

	public void setPrintExtParam(String strText, float alpha) {
		// Stored as "text;alpha", e.g. ("copy", 0.5f) gives "copy;0.5"; it enters the seal message
		// as PrintExtParam only when non-empty.
		printExtParamStr = strText + ";" + alpha;
	}

	public void setExtParam(String extParam) {
		this.extParam = extParam;
	}

	// 防伪签章信息
	private String antiFakeText, fontPath;
	private int fontSize, alpha;

	/**
	 * addAntiFakeInfo runs only when antiFakeText is non-empty, and then fontPath must name a font
	 * BaseFont.createFont can load.
	 */
	public void setAntiFakeInfo(String antiFakeText, String fontPath,int fontSize, int alpha) {
		this.antiFakeText = antiFakeText;
		this.fontPath = fontPath;
		this.fontSize = fontSize;
		this.alpha = alpha;
	}
	
	private String bSignByCalibrary;
	public void setBSignByCalibraryValue(String bSignByCalibrary){
		this.bSignByCalibrary = bSignByCalibrary;
	}
	
	private boolean onlyShowInIWebPDF = false;
	
	/**
	 * 只在 iWebPDF上显示
	 */
	public void onlyShowInIWebPDF(){
		// Makes sign attach the appearance through setAppearanceGGP instead of setAppearance.
		this.onlyShowInIWebPDF  = true;
	}
	
	/**
	 * 是否骑缝章
	 * @return
	 */
	private boolean isqfz() {
		// True for an explicit QFZ position or when before has flagged a multi-page request as QFZ
		// data.
		if (position == KGPoistionEnum.QFZ || isQfzData()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isQfzSigCertSetChildNode() {
		return qfzSigCertSetChildNode;
	}

	public void setQfzSigCertSetChildNode(boolean qfzSigCertSetChildNode) {
		this.qfzSigCertSetChildNode = qfzSigCertSetChildNode;
	}

	/**
	 * Builds one seal annotation for page pagen, draws its appearance, then either finishes it at
	 * once (ordinary seal) or files it into the QFZ parent/child structure that after completes.
	 */
	protected void sign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen,
			Image image, Rectangle rect) throws DocumentException {

		// The counter is read from the catalog only on the first call; later calls continue from
		// the in-memory value.
		if (sealNumb == -1) {
			sealNumb = getSealNum(pdfReader);
		}

		PdfWriter pdfWriter = pdfStamper.getWriter();
		// Normalising guarantees left<right and bottom<top before width and height size the
		// appearance.
		rect.normalize();

		// 创建印章的注解(我们可以简单的理解为就是为当前证书对象的一些基本信息)
		PdfAnnotation annotation = new PdfAnnotation(pdfWriter, rect);
		annotation.put(new PdfName("id"), new PdfString(UUID.randomUUID()
				.toString()));
		annotation.put(PdfName.TYPE, PdfName.ANNOT);
		annotation.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL);
		if(getBatchID() != null && !"".equals(getBatchID())) {
			annotation.put(new PdfName("BatchID"), new PdfString(getBatchID()));
		}
		if(getSealSource() != null && !"".equals(getSealSource())) {
			annotation.put(new PdfName("SealSource"), new PdfString(getSealSource()));
		}
		if(bSignByCalibrary != null && !"".equals(bSignByCalibrary)){
			annotation.put(new PdfName("bSignByCalibrary"), new PdfString(bSignByCalibrary));
		}
		// Print flag so the seal is printed as well as shown.
		annotation.setFlags(PdfAnnotation.FLAGS_PRINT);
		
		// Every QFZ annotation, parent and children alike, records the straddle type.
		if (isqfz()) {
			annotation.put(KGElectronicSealName.STRADDLETYPE,
					new PdfNumber(getStraddleType()));
		}

		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfAppearance app = PdfAppearance.createAppearance(pdfWriter,
				rect.getWidth(), rect.getHeight());
		
		// 设置图章混合模式
		PdfGState gstate = new PdfGState();
		gstate.setBlendMode(getBlendMode());
		app.setGState(gstate);
		
		// 设置印章旋转角度
		if (position == KGPoistionEnum.QFZ) {
			rotationApp(app, rect.getRotation());
		} else {
			if (!isRotation()) {
				rotationApp(app, rect.getRotation()+(360-getRotationAngle()));
			}
		}

		// Raw pixel data not yet deflated is compressed here, so the appearance and the later hash
		// of image.getRawData both use the deflated bytes.
		if (!image.isDeflated() && image.isImgRaw()) {
			compression(image);
		}

		// 添加印章图片
		app.addImage(image, rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);

		// 添加防伪信息
		if (antiFakeText != null && !"".equals(antiFakeText)) {
			addAntiFakeInfo(app, antiFakeText, alpha);
		}
		
		if (onlyShowInIWebPDF ) {
			annotation.setAppearanceGGP(PdfAnnotation.APPEARANCE_NORMAL, app);
		} else {
			annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, app);
		}

		// The first QFZ page seen becomes the parent; every later page becomes a child of it.
		if (isqfz()) {
			if (qfzFirstPage == null) {
				qfzFirstPage = page;
				qfzFirstPageNumb = pagen;
				parentAnnot = annotation;
				parentImage = image;
				childList = new PdfArray();

				// Straddle count is the catalog's STRADDLE plus one, or 1 when absent; e.g. a
				// stored 2 becomes 3.
				int straddle = 1;
				PdfNumber straddleNumb = pdfReader.getCatalog().getAsNumber(
						KGElectronicSealName.STRADDLE);
				if (straddleNumb != null) {
					straddle = straddleNumb.intValue() + 1;
				}
				
				if (!isCombine) {
					// 对PDF文老文件进行签章hash计算
					calcHash(pdfReader, annotation, app, image);
				}
				
				// hashObject计算值 isCombine时 不计算
				if (subVersion != 0 && !isCombine) {
					messageDigest.update(strMd5.getBytes());
					Iterator<Entry<Integer, PdfIndirectReference>> it = refsMap
							.entrySet().iterator();
					while (it.hasNext()) {
						Entry<Integer, PdfIndirectReference> entry = (Entry<Integer, PdfIndirectReference>) it
								.next();
						PdfObject refObj = PdfReader.getPdfObject(entry.getValue());
						try {
							HashPDFDoc10.hashObject(refObj,
									2, false,
									pdfReader, messageDigest, true, null);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
					}
				}

				// AP内容hash计算结果
				if (subVersion != 0 && !isCombine) {
					// The rectangle is mapped into unrotated page space before its text goes into
					// the digest.
					rect = rotateRect(pdfReader, pagen, rect);
					clacAnnotRectAndAp(app, image, rect);
				}

				// Stores sealNumb + 1 without changing the field, so the parent's seal message
				// still uses the current index.
				pdfReader.getCatalog().put(KGElectronicSealName.SEALNUM,
						new PdfNumber(sealNumb + 1));
				pdfReader.getCatalog().put(KGElectronicSealName.STRADDLE,
						new PdfNumber(straddle));
			} else {
				// AP内容hash计算结果
				if (subVersion != 0 && !isCombine) {
					rect = rotateRect(pdfReader, pagen, rect);
					clacAnnotRectAndAp(app, image, rect);
				}
				// P points at the first page and Parent at the parent annotation; childList gains
				// a page reference and annotation reference pair per child.
				annotation.put(PdfName.P, qfzFirstPage.getIndRef());
				annotation.put(PdfName.PARENT, parentAnnot.getIndirectReference());
				childList.add(page.getIndRef());
				childList.add(annotation.getIndirectReference());
				// Executes run on each child only when this flag is set; the parent always gets
				// them in after.
				if (qfzSigCertSetChildNode == true) {
					doExecute(pdfStamper, annotation, pagen);
				}

				pdfStamper.addAnnotation(annotation, page);
			}
		} else {

			// Order matters: the hash and INFO must exist before doExecute, which hands the
			// executes newHash or strMd5.
			clacHashAndInfoMessage(pdfReader, pdfStamper, pagen, annotation, app, image, rect);
			
			doExecute(pdfStamper, annotation, pagen);

			// Pre-increment: with no SEALNUM in the catalog the message records sealIndex 0 and
			// the catalog then stores 1.
			pdfReader.getCatalog().put(KGElectronicSealName.SEALNUM,
					new PdfNumber(++sealNumb));

			pdfStamper.addAnnotation(annotation, page);
		}
	}

	/**
	 * Deflates the image's raw bytes in place with its compression level, first raising
	 * NO_COMPRESSION to the default, then marks the image deflated.
	 */
	private void compression(Image image) {
		if (image.getCompressionLevel() == PdfStream.NO_COMPRESSION) {
			image.setCompressionLevel(PdfStream.DEFAULT_COMPRESSION);
		}
		ByteArrayOutputStream deflateStream = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(image.getCompressionLevel());
		DeflaterOutputStream zip = new DeflaterOutputStream(deflateStream, deflater);
		try {
			zip.write(image.getRawData());
			zip.close();
			// A Deflater passed in explicitly is not ended by closing the stream, so it is ended
			// here to release its native memory.
			deflater.end();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		image.setDeflated(true);
		image.setRawData(deflateStream.toByteArray());
	}
	
	// 计算新hash
	private void clacHashAndInfoMessage(PdfReader pdfReader, PdfStamper pdfStamper, int pagen,
			PdfAnnotation annotation, PdfAppearance app, Image image,
			Rectangle rect) {
		
		// Everything is computed unless this is a combine with a prepared sealMsg; in that case
		// sealMsg and newHash come from the setters and only INFO is built.
		if (!isCombine || sealMsg == null) {
			// 对PDF文老文件进行签章hash计算
			calcHash(pdfReader, annotation, app, image);

			// 构造印章信息
			Map<String, String> map = generateSealMsg(pdfReader, pdfStamper, image, pagen);
	
			// hashObject计算值
			if (subVersion != 0) {
				newHash(pdfReader, pdfStamper, pagen, annotation, app, image, rect);
			}
	
			// 数据中存储方式
			if (baseinfoInter != null) {
				if (subVersion == 2) {
					baseinfoInter.invoke(map, pdfStamper, annotation, pagen, newHash);
				} else {
					baseinfoInter.invoke(map, pdfStamper, annotation, pagen, strMd5);
				}
			}
		}
	
		PdfIndirectReference indirectRef = getKGSealInfoRef(pdfReader, pdfStamper, newHash);
		annotation.put(PdfName.INFO, indirectRef);
	}

	/**
	 * Finishes the ordinary-seal hash; sealMsg must already exist, so generateSealMsg has to run
	 * first.
	 */
	private void newHash(PdfReader pdfReader, PdfStamper pdfStamper, int pagen,
			PdfAnnotation annotation, PdfAppearance app, Image image,
			Rectangle rect) {
		messageDigest.update(strMd5.getBytes());
		Iterator<Entry<Integer, PdfIndirectReference>> it = refsMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<Integer, PdfIndirectReference> entry = (Entry<Integer, PdfIndirectReference>) it
					.next();
			PdfIndirectReference ref = entry.getValue();
			PdfObject refObj = PdfReader.getPdfObject(ref);
			try {
				HashPDFDoc10.hashObject(refObj,
						2, false, pdfReader,
						messageDigest, true, null);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		// AP内容hash计算结果
		rect = rotateRect(pdfReader, pagen, rect);
		clacAnnotRectAndAp(app, image, rect);
		// The encoded seal message is the last input; the digest is then hex-encoded into newHash.
		messageDigest.update(sealMsg.getBytes());
		newHash = new String(Hex.encode(messageDigest.digest()));
	}

	/**
	 * Adds the annotation's geometry and appearance to the digest in a fixed order: rectangle
	 * text, bounding box text, matrix text, form XObject content, image bytes.
	 */
	private void clacAnnotRectAndAp(PdfAppearance app, Image image,
			Rectangle rect) {
		 DecimalFormat decimalFormat =new DecimalFormat("0.00");

		/* 计算AP rect 以及对应参数 */
		// 注解矩形的左、下、右、上坐标
		String annotRect = decimalFormat.format(rect.getLeft()) + " " + decimalFormat.format(rect.getBottom()) + " "
				+ decimalFormat.format(rect.getRight()) + " " + decimalFormat.format(rect.getTop());
		// Each coordinate has two decimals, e.g. 100,200,250,350 becomes "100.00 200.00 250.00
		// 350.00".
		messageDigest.update(annotRect.getBytes());

		Rectangle box = app.getBoundingBox();
		String imgbox = decimalFormat.format(box.getLeft()) + " " + decimalFormat.format(box.getBottom()) + " "
				+ decimalFormat.format(box.getRight()) + " " + decimalFormat.format(box.getTop());
		messageDigest.update(imgbox.getBytes());

		// Matrix entries are truncated to ints and joined by single spaces, e.g. [0 1 -1 0 150 0]
		// gives "0 1 -1 0 150 0"; no matrix is hashed as the identity text.
		PdfArray matrix = app.getMatrix();
		String imgMatix = "";
		if (matrix != null) {
			for (int i = 0; i < matrix.size(); i++) {
				imgMatix += String.valueOf(matrix.getAsNumber(i).intValue())
						+ " ";
			}
			imgMatix = imgMatix.substring(0, imgMatix.length() - 1);
		} else {
			imgMatix = "1 0 0 1 0 0";
		}
		messageDigest.update(imgMatix.getBytes());

		try {
			// The form stream is taken with default compression, so the hashed bytes are the
			// compressed content.
			PdfStream objStream = app.getFormXObject(PdfStream.DEFAULT_COMPRESSION);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			objStream.writeContent(baos);
			byte[] nData = baos.toByteArray();
			messageDigest.update(nData);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		messageDigest.update(image.getRawData());
	}

	/**
	 * Computes the document hash at most once per instance, since a non-null strMd5 returns early.
	 */
	private void calcHash(PdfReader pdfReader, PdfAnnotation annotation,
			PdfAppearance app, Image image) {
		if (messageDigest == null) {
			messageDigest = new KGDefaultMessageDigest();
		}

		if (strMd5 != null) {
			return;
		}
		// Version 10 hashes through HashPDFDoc10 and Base64-encodes; other versions use KGPdfUtils
		// and hex-encode.
		if (proversion == 10) {
			try {
				byte[] hash = HashPDFDoc10.getHashByte(pdfReader,
						messageDigest, false, refsMap);
				strMd5 = HashPDFDoc10.base64(hash);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			// 计算文档hash
			byte[] hash = KGPdfUtils.calculatePdfHash4Elec(pdfReader,
					messageDigest);
			strMd5 = new String(Hex.encode(hash));
		}
	}

	/**
	 * Writes the seal-information dictionary into the output and returns its indirect reference;
	 * sealMsg must be non-null.
	 */
	private PdfIndirectReference getKGSealInfoRef(PdfReader pdfReader,
			PdfStamper pdfStamper, String newHash) {
		// 构建印章信息字典对象
		PdfDictionary dicInfo = new PdfDictionary();
		
		dicInfo.put(KGElectronicSealName.PROVERSION, new PdfNumber(proversion));
		dicInfo.put(KGElectronicSealName.UNICODE, new PdfBoolean(true));
		dicInfo.put(KGElectronicSealName.HASH_TYPE, hashType);
		// subVersion 0 leaves the SUBVERSION, KGFLAGS and NEWHASH entries out.
		if (subVersion != 0) {
			dicInfo.put(KGElectronicSealName.SUBVERSION, new PdfNumber(
					subVersion));
			dicInfo.put(KGElectronicSealName.KGFLAGS, new PdfNumber(1));
			dicInfo.put(KGElectronicSealName.NEWHASH, new PdfString(newHash));
		}

		PdfWriter pdfWriter = pdfStamper.getWriter();

		try {
			// 构建印章信息基本字段
			PdfStream baseInfo = new PdfStream(sealMsg.getBytes());
			// STRLEN is the character count of sealMsg, stored as its own indirect object that the
			// stream refers to.
			PdfNumber pdfNumber = new PdfNumber(sealMsg.length());
			PdfIndirectObject pdfNumberIndObj = pdfWriter.addToBody(pdfNumber);
			baseInfo.put(KGElectronicSealName.STRLEN,
					pdfNumberIndObj.getIndirectReference());
			PdfIndirectObject baseInfoIndObj = pdfWriter.addToBody(baseInfo);
			dicInfo.put(KGElectronicSealName.BASEINFO,
					baseInfoIndObj.getIndirectReference());
			PdfIndirectObject dicInfoUndObj = pdfWriter.addToBody(dicInfo);
			return dicInfoUndObj.getIndirectReference();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the seal field map, encodes it into sealMsg as a side effect and returns the map for
	 * IBaseinfo; strMd5 is read, so calcHash must come first.
	 */
	@SuppressWarnings("unused")
	private Map<String, String> generateSealMsg(PdfReader pdfReader,
			PdfStamper pdfStamper, Image image, int pagen) {

		// typeSign is "5" for a QFZ seal and "1" otherwise.
		String typeSign = "1";
		if (isqfz()) {
			typeSign = "5";
		}

		// A HashMap, so getBaseInfo writes the fields in its iteration order, not in the order
		// they are put.
		Map<String, String> map = new HashMap<String, String>();
		map.put("sealIndex", String.valueOf(sealNumb));
		map.put("Width", String.valueOf(image.getWidth()));
		map.put("Height", String.valueOf(image.getHeight()));
		map.put("actWidth", String.valueOf(image.getScaledWidth()));
		map.put("actHeight", String.valueOf(image.getScaledHeight()));
		map.put("bProtectDoc", protectDoc);
		map.put("bEffect", "1");
		map.put("bCertSign", "0");
		map.put("AppName",Version.getApiVersion());
		map.put("KeyName", keyName);
		map.put("CompName", compName);
		map.put("UserName", userName);
		map.put("KeySerial", keySN);
		map.put("SealSerial", signSN);
		map.put("CreateTime", KGDateUtils.dateTime(new Date()));
		map.put("strMd5", strMd5);
		map.put("strMd6", strMd6);
		map.put("typeSign", typeSign);
		map.put("doffSign", "0");
		map.put("DateCheck", "0");
		map.put("noConnection", "0");
		
		if (printExtParamStr != null && !"".equals(printExtParamStr)) {
			map.put("PrintExtParam", printExtParamStr);
		}
		if (extParam != null && !"".equals(extParam)) {
			map.put("ExtParam1", extParam);
		}

		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		try {
			// The key=value text is turned into UTF-16LE bytes before encoding.
			sealMsg = base64.encode(getBaseInfo(map).getBytes("UTF-16LE"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return map;
	}

	/**
	 * Loads proversion and subVersion from the Version properties (Integer.valueOf throws if
	 * either is missing or not numeric) and decides whether the request is a QFZ seal.
	 */
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {
		super.before(pdfReader, pdfStamper);
		proversion = Integer.valueOf(Version.getProperty("proversion"));
		subVersion = Integer.valueOf(Version.getProperty("subVersion"));
		// pagenType -1 with pagen 0 means every page, so the seal becomes QFZ data.
		if (pagenType == -1) {
			if (getPagen() == 0) {
				setQfzData(true);
				setStartPage(getStartPage());
			} else {
				return;
			}
		} else if (pagenType == 1) {
			// An explicit page list of two or more pages is QFZ data starting at the first listed
			// page.
			if (pagens.length > 1) {
				setQfzData(true);
				setStartPage(pagens[0]);
			}
		}
	}

	/**
	 * Completes the QFZ parent once all pages are signed; for other seals it only marks the
	 * modified catalog.
	 */
	public void after(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {
		super.after(pdfReader, pdfStamper);
		if (isqfz()) {
			// A sealMsg set beforehand skips building it and finishing the digest, so newHash must
			// then come through setNewHash.
			if(sealMsg == null){
				// 构造印章信息
				Map<String, String> map = generateSealMsg(pdfReader, pdfStamper,
						parentImage, qfzFirstPageNumb);
	
				// hashObject计算值
				if (subVersion != 0) {
					// The digest already holds strMd5, the referenced objects and every QFZ page's
					// geometry from sign; the seal message is the last input.
					messageDigest.update(sealMsg.getBytes());
					newHash = new String(Hex.encode(messageDigest.digest()));
				}
	
				// 数据中存储方式
				if (baseinfoInter != null) {
					if (subVersion == 2) {
						baseinfoInter.invoke(map, pdfStamper, parentAnnot,
								qfzFirstPageNumb, newHash);
					} else {
						baseinfoInter.invoke(map, pdfStamper, parentAnnot,
								qfzFirstPageNumb, strMd5);
					}
				}
			}

			// INFO, then CHILDLIST, then executes, then the parent joins the first page.
			PdfIndirectReference indirectRef = getKGSealInfoRef(pdfReader,
					pdfStamper, newHash);
			parentAnnot.put(PdfName.INFO, indirectRef);
			parentAnnot.put(KGElectronicSealName.CHILDLIST, childList);
			doExecute(pdfStamper, parentAnnot, qfzFirstPageNumb);
			pdfStamper.addAnnotation(parentAnnot, qfzFirstPageNumb);
			pdfStamper.markUsed(qfzFirstPage);
		}
		// markUsed makes the stamper write the changed catalog and first page, which otherwise may
		// not be rewritten.
		pdfStamper.markUsed(pdfReader.getCatalog());
	}

	/**
	 * 获取印章计数
	 * @param pdfReader
	 * @return
	 */
	private int getSealNum(PdfReader pdfReader) {
		// Catalog SEALNUM, or 0 when absent.
		PdfNumber pdfNumber = pdfReader.getCatalog().getAsNumber(
				KGElectronicSealName.SEALNUM);
		if (pdfNumber != null) {
			return pdfNumber.intValue();
		}
		return 0;
	}

	/**
	 * Maps rect into page coordinates by the page's rotation; corners go to the constructor as
	 * computed, without normalising, e.g. at 180 with right 600 and top 800, 100,200,250,350
	 * yields 500,600,350,450.
	 */
	private Rectangle rotateRect(PdfReader reader, int pagen, Rectangle rect) {
		Rectangle rotateRect = null;
		int rotation = reader.getPageRotation(pagen);
		Rectangle pageSize = reader.getPageSizeWithRotation(pagen);
		switch (rotation) {
		case 90:
			rotateRect = new Rectangle(pageSize.getTop() - rect.getTop(),
					pageSize.getLeft() + rect.getRight(),
					pageSize.getTop() - rect.getBottom(),
					pageSize.getLeft() + rect.getLeft());
			break;
		case 180:
			rotateRect = new Rectangle(pageSize.getRight() - rect.getLeft(),
					pageSize.getTop() - rect.getBottom(),
					pageSize.getRight() - rect.getRight(),
					pageSize.getTop() - rect.getTop());
			break;
		case 270:
			rotateRect = new Rectangle(pageSize.getBottom() + rect.getBottom(),
					pageSize.getRight() - rect.getLeft(),
					pageSize.getBottom() + rect.getTop(),
					pageSize.getRight() - rect.getRight());
			break;
		default:
			rotateRect = new Rectangle(pageSize.getLeft() + rect.getLeft(),
					pageSize.getBottom() + rect.getBottom(), pageSize.getLeft()
							+ rect.getRight(), pageSize.getBottom()
							+ rect.getTop());
			break;
		}
		return rotateRect;
	}

	public void addExtraExecute(KGPdfElectronicExecute execute) {
		if (executes == null) {
			executes = new ArrayList<KGPdfElectronicExecute>();
		}
		this.executes.add(execute);
	}

	public List<KGPdfElectronicExecute> getExtraExecute() {
		return this.executes;
	}

	/**
	 * Runs each registered execute in list order on the annotation; signature executes first get
	 * signSN (server signatures only) and sealData.
	 */
	private void doExecute(PdfStamper pdfStamper, PdfAnnotation annotation,
			int pagen) {
		if (executes == null) {
			return;
		} else {
			for (KGPdfElectronicExecute pdfElectronicExecute : executes) {
				if (pdfElectronicExecute instanceof KGPdfElectronicSig) {
					KGPdfElectronicSig pdfElectronicSig = (KGPdfElectronicSig) pdfElectronicExecute;
					DigitalSignature digitalSignature = pdfElectronicSig
							.getDigitalSignature();
					if (digitalSignature instanceof DigitalSignatureByServer) {
						DigitalSignatureByServer digitalSignatureByServer = (DigitalSignatureByServer) digitalSignature;
						digitalSignatureByServer.setSignSN(signSN);
					}
					pdfElectronicSig.setSealData(sealData);
				}

				// subVersion 2 hands over newHash, any other value strMd5.
				String hash = subVersion == 2 ? newHash : strMd5;
				pdfElectronicExecute.execute(pdfStamper, annotation, pagen,
						hash);
			}
		}
	}

	// 印章信息转化
	private String getBaseInfo(Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		Set<String> keys = map.keySet();
		for (String key : keys) {
			builder.append(key + "=" + map.get(key)).append("\r\n");
		}
		return builder.toString();
	}

	/**
	 * Draws antiFakeText in repeated lines down the appearance with a fill colour of (255, 255,
	 * 255 - alpha), e.g. alpha 55 gives (255, 255, 200).
	 */
	private void addAntiFakeInfo(PdfAppearance app, String antiFakeText,
			int alpha) throws DocumentException {
		try {
			Random r = new Random();
			BaseFont baseFont = BaseFont.createFont(fontPath,
					BaseFont.IDENTITY_H, false);// 中文字体
			app.setFontAndSize(baseFont, fontSize);
			app.setRGBColorFill(255, 255, 255 - alpha);// 中文字体颜色
			float ascentPoint = baseFont
					.getAscentPoint(antiFakeText, fontSize);// 得到升高高度
			float descentPoint = baseFont.getDescentPoint(antiFakeText,
					fontSize);// 得到相对于基线的高度
			float fontHeight = ascentPoint - descentPoint;// 字体高度

			float firstLinePosition = app.getHeight() - ascentPoint;
			// Line count: e.g. height 100 and font height 12 give 100 / 20 = 5, and the loop draws
			// 6 lines stepping down 20 units each.
			int row = (int) app.getHeight() / ((int) fontHeight + 8);
			for (int i = 0; i <= row; i++) {
				app.beginText();
				// Each line's x offset is 17 - nextInt(32), somewhere in -14..17.
				int num = 16 - r.nextInt(32) + 1;
				app.moveText(num, firstLinePosition - i * (fontHeight + 8));
				app.showText(antiFakeText);// 实际打印的文字
				app.endText();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	// 添加额外印章
	@SuppressWarnings("unused")
	public void addExtraImage(KGPdfHummer hummer) throws IOException,
			DocumentException {
		// Draws the seal image directly into page content, not as an annotation; width and height
		// come from the seal's size times cm2px.
		SealInformation sealInformation = kgElectronicSeal.getSeal();
		float width = Float.valueOf(sealInformation.getImgWidth())
				* cm2px();
		float height = Float.valueOf(sealInformation.getImgHeight())
				* cm2px();
		// Drops the extension's first character, e.g. ".png" becomes "png".
		String imgExt = sealInformation.getImgFileExt().substring(1);
		setImage(sealInformation.getImgValue(), imgExt, (int) width,
				(int) height);
		setSealMsg(sealInformation.getKeySN(),
				sealInformation.getImgUnitName(),
				sealInformation.getImgUserName(),
				sealInformation.getSignSN(),
				sealInformation.getImgSignName());

		PdfStamper pdfStamper = hummer.getPdfStamper();

		// Page list: the explicit list for pagenType 1, every page 1..N when pagen is 0, otherwise
		// only pagen.
		int[] pages = null;
		if (getPagenType() == 1) {
			pages = getPagens();
		} else if (getPagen() == 0) {
			int pageSize = hummer.getPdfReader().getNumberOfPages();
			pages = new int[pageSize];
			for (int i = 0; i < pageSize; i++) {
				pages[i] = i + 1;
			}
		} else {
			pages = new int[] { getPagen() };
		}

		for (int i = 1; i <= pages.length; i++) {
			int pageNumber = pages[i - 1];
			if (position != KGPoistionEnum.XY) {
				if (position == KGPoistionEnum.TEXT) {
					List<Rectangle> rects = hummer.getKGPdfHummerUtils()
							.getPositionByText(pageNumber, text, onceFindReturn);

					// Each text match found on the page gets its own copy of the image.
					for (int j = 0; j < rects.size(); j++) {
						Rectangle rect = new Rectangle(rects.get(j).getLeft()
								+ rects.get(j).getWidth() / 2 - width / 2,
								rects.get(j).getBottom()
										+ rects.get(j).getHeight() / 2
										- height / 2,
								rects.get(j).getLeft()
										- rects.get(j).getWidth() / 2 + width
										/ 2,
								rects.get(j).getBottom()
										- rects.get(j).getHeight() / 2
										+ height / 2);

						addImage(pdfStamper, pageNumber, getImage(), rect);
					}
				} else {
					throw new RuntimeException("不支持此种定位方式！");
				}
			} else {
				// Centred on x,y, e.g. x 300 with width 100 spans 250 to 350.
				Rectangle rect = new Rectangle(x - width / 2, y - height / 2, x
						+ width / 2, y + height / 2);
				addImage(pdfStamper, pageNumber, getImage(), rect);
			}
		}

		// Both are closed here, so the hummer cannot be used after this call.
		pdfStamper.close();
		hummer.close();
	}

	/**
	 * Only rect's lower-left corner is used; the image keeps its own scaled size.
	 */
	private void addImage(PdfStamper pdfStamper, int pagen, Image image,
			Rectangle rect) throws DocumentException {
		PdfGState gstate = new PdfGState();
		gstate.setBlendMode(PdfGState.BM_MULTIPLY);
		PdfContentByte pdfContentByte = pdfStamper.getOverContent(pagen);
		// The drawing is wrapped in a named marked-content sequence and multiplied onto the page.
		pdfContentByte.beginMarkedContentSequence(new PdfName("ALMETIX"));
		pdfContentByte.setGState(gstate);
		image.setAbsolutePosition(rect.getLeft(), rect.getBottom());
		pdfContentByte.addImage(image);
		pdfContentByte.endMarkedContentSequence();
	}

	/**
	 * Callback that receives the plain seal fields and the seal hash, which is newHash when
	 * subVersion is 2 and strMd5 otherwise.
	 */
	public interface IBaseinfo {

		/**
		 * 印章信息接口
		 * 
		 * @param map
		 *            印章信息基本字段
		 * @param pdfStamper
		 *            印章所在pdfStamper对象
		 * @param annotation
		 *            印章注解对象
		 * @param pagen
		 *            印章所在页
		 * @param hash
		 *            印章签名摘要值
		 */
		public void invoke(Map<String, String> map, PdfStamper pdfStamper,
				PdfAnnotation annotation, int pagen, String hash);
	}

	/**
	 * 
	 * @return the hashType
	 */
	public PdfNumber getHashType() {
		return hashType;
	}

	/**
	 * @param hashType
	 *            the hashType to set
	 */
	public void setHashType(PdfNumber hashType) {
		this.hashType = hashType;
	}

	/**
	 * 
	 * @return the sealNumb
	 */
	public int getSealNumb() {
		return sealNumb;
	}

	/**
	 * @param sealNumb
	 *            the sealNumb to set
	 */
	public void setSealNumb(int sealNumb) {
		this.sealNumb = sealNumb;
	}

	private String keySN;
	private String keyName;
	private String compName;
	private String userName;
	private String signSN;

	/**
	 * unitName fills CompName and signName fills KeyName in the seal message; not to be confused
	 * with the one-argument setSealMsg, which sets the encoded message.
	 */
	public void setSealMsg(String keySN, String unitName, String userName,
			String signSN, String signName) {
		this.keySN = keySN;
		this.compName = unitName;
		this.userName = userName;
		this.signSN = signSN;
		this.keyName = signName;
	}

	/**
	 * Must be set before the first calcHash call, or a default digest is created and used.
	 */
	public void setMessageDigest(KGMessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}

	/**
	 * 
	 * @return the hash
	 */
	public String getHash() {
		return strMd5;
	}

	/**
	 * @param hash
	 *            the hash to set
	 */
	public void setHash(String hash) {
		// A non-null hash makes calcHash skip hashing the document.
		strMd5 = hash;
	}

	/**
	 * 
	 * @return the protectDoc
	 */
	public String getProtectDoc() {
		return protectDoc;
	}

	/**
	 * @param protectDoc
	 *            the protectDoc to set
	 */
	public void setProtectDoc(String protectDoc) {
		this.protectDoc = protectDoc;
	}

	/**
	 * 
	 * @return the sealMsg
	 */
	public String getSealMsg() {
		return sealMsg;
	}

	/**
	 * @param sealMsg
	 *            the sealMsg to set
	 */
	public void setSealMsg(String sealMsg) {
		// With combine set, a non-null message makes sign skip hashing and reuse it along with
		// newHash.
		this.sealMsg = sealMsg;
	}

	public int getProversion() {
		return proversion;
	}

	/**
	 * before overwrites this with the configured value.
	 */
	public void setProversion(int proversion) {
		this.proversion = proversion;
	}

	public void setSubVersion(int subVersion) {
		this.subVersion = subVersion;
	}

	/**
	 * Needed together with setSealMsg for combine or prebuilt QFZ seals, since no newHash is
	 * computed then.
	 */
	public void setNewHash(String newHash) {
		this.newHash = newHash;
	}

	public boolean isCombine() {
		return isCombine;
	}

	public void setCombine(boolean isCombine) {
		this.isCombine = isCombine;
	}

	/**
	 * 
	 * @return qfzFirstPageNumb
	 */
	public int getQfzFirstPageNumb() {
		return qfzFirstPageNumb;
	}

	public String getSealData() {
		return sealData;
	}

	/**
	 * Handed to every signature execute before it runs.
	 */
	public void setSealData(String sealData) {
		this.sealData = sealData;
	}
}
