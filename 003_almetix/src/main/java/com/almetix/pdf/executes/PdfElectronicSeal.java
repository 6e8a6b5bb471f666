/*
 * Places an electronic seal on PDF pages as a seal annotation whose image appearance is tied to
 * the document by a running digest. For an ordinary seal, sign() hashes the document once. It then
 * feeds that hash, the rectangle, the appearance box and matrix, the image bytes and an encoded
 * seal-information text into _md, writes an Info dictionary holding the result, runs the extra
 * executors and adds the annotation. For a straddle seal, the first sign() call becomes the
 * parent, later calls add children linked to it, and after() finishes the parent. before() loads
 * the version numbers that steer hashing.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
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
import com.almetix.pdf.utils.HashPDFDoc10;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 利用印章信息生成电子印章
 *
 */
public class PdfElectronicSeal extends AbstractSign {

	/**
	 * Document digest: hex, or base64 when proversion is 10. calcHash computes it once and reuses
	 * it, so a value given through setHash skips the calculation.
	 */
	private String strMd5;//文档摘要值
	/**
	 * Hex of the final seal digest, set only after the seal-information text has been fed into
	 * _md.
	 */
	private String newHash;//印章新的摘要值
	private String strMd6;//印章防伪图片摘要值
	private String keySN;//Key序列号
	private String keyName;//印章名称
	private String compName;//单位名字
	private String userName;//用户名
	private String signSN;//印章序列号
	/**
	 * Seal order read from the catalog at the start of each sign(); it stays -1 until then.
	 */
	private int sealNumb = -1;
	/**
	 * Page of the first straddle seal; while null, the next straddle sign() call becomes the
	 * parent.
	 */
	private PdfDictionary qfzFirstPage;//骑缝章的第一页
	private int qfzFirstPageNumb;//骑缝章的第一页的页码(父章页码)
	private PdfAnnotation parentAnnot;//骑缝章的注释
	private Image parentImage;//骑缝章的图片
	/**
	 * Flat pairs of page reference then child annotation reference, stored on the parent under
	 * CHILDLIST in after().
	 */
	private PdfArray childList;//骑缝章子章列表(页面引用与注释引用)
	private List<KGPdfElectronicExecute> executes;//扩展执行器
	/**
	 * Running digest shared by every step of one seal. If none was set before signing, calcHash
	 * creates a KGDefaultMessageDigest.
	 */
	private KGMessageDigest _md;//散列算法
	/**
	 * A proversion of 10 switches document hashing to HashPDFDoc10; before() overwrites both
	 * version fields from Version properties.
	 */
	private int proversion = 6;//版本号
	private int subVersion = 1;//次版本号
	
	private PdfNumber hashType = KGElectronicSealName.HASH_TYPE_SHA1;//HASH算法类型 
	private String protectDoc = "1";//是否保护文档
	private String sealMsg;
	/**
	 * 设置印章摘要
	 * @param md
	 */
	public void setMessageDigest(KGMessageDigest md) {
		this._md = md;
	}
	
	/**
	 * Optional callback that gets the seal-information map and the annotation, plus newHash when
	 * subVersion is 2 or strMd5 otherwise.
	 */
	private IBaseinfo _baseinfoInter;
	public void setBaseinfoInter(IBaseinfo baseinfoInter){
		this._baseinfoInter=baseinfoInter;
	}
	private String printExtParamStr;
	/**
	 * Stored as text;alpha, e.g. ("draft", 0.5f) gives "draft;0.5", and written into the seal
	 * message as PrintExtParam.
	 */
	public void setPrintExtParam(String strText,float alpha){
		printExtParamStr = strText + ";" + alpha;
	}
	private boolean onlyShowInIWebPDF=false;//只在iWebPDF中显示
	public void onlyShowInIWebPDF(){
		onlyShowInIWebPDF=true;
	}
	private boolean isqfz() {
		// True for QFZ positioning or when straddle data is present; this routes both sign() and
		// after() into the parent/child path.
		if(position==KGPoistionEnum.QFZ||isQfzData()){
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	protected void sign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, Image image, Rectangle rect) throws DocumentException {
		// With no SEALNUM in the catalog this is 0.
		sealNumb = getSealNum(pdfReader);
		PdfWriter pdfWriter = pdfStamper.getWriter();
		// Normalizing first makes left < right and bottom < top before the width, height and
		// hashed rectangle text are taken.
		rect.normalize();
		PdfAnnotation annotation = new PdfAnnotation(pdfWriter, rect);
		
		//通用对象信息
		annotation.put(new PdfName("id"), new PdfString(UUID.randomUUID().toString()));
		annotation.put(PdfName.TYPE, PdfName.ANNOT);
		annotation.put(PdfName.SUBTYPE, KGElectronicSealName.SEAL); //电子印章
		// An empty or null batch id or seal source is left out of the annotation.
		if(!"".equals(getBatchID()) && getBatchID() != null){
			annotation.put(new PdfName("BatchID"), new PdfString(getBatchID()));	
		}
		if(!"".equals(getSealSource()) && getSealSource() != null){
			annotation.put(new PdfName("SealSource"), new PdfString(getSealSource()));	
		}
		annotation.setFlags(PdfAnnotation.FLAGS_PRINT);
		
		if(isqfz()) {
			//设置骑缝章类型
			annotation.put(KGElectronicSealName.STRADDLETYPE, new PdfNumber(getStraddleType()));
		}
		
		
		
		PdfDictionary page = pdfReader.getPageN(pagen);
	
		PdfAppearance app = PdfAppearance.createAppearance(pdfWriter, rect.getWidth(), rect.getHeight());
		PdfGState gstate = new PdfGState();
		gstate.setBlendMode(getBlendMode());
		app.setGState(gstate);
		
		// 旋转前先将之前角度考虑在图像中
		if(!isqfz()){
			// Ordinary seals whose isRotation() is false are turned by the page rotation plus 360
			// minus the seal angle, e.g. rotation 90 and angle 30 pass 420.
			if(!isRotation()){
				rotationApp(app, rect.getRotation()+(360-getRotationAngle()));
			}
		}else{
			//骑缝章只按页面旋转角度处理
			rotationApp(app, rect.getRotation());
		}
		
		// Compression runs before hashing, so clacAnnotReacAndAp digests the deflated bytes, not
		// the original raw data.
		if(!image.isDeflated() && image.isImgRaw()) {
			//给印章增加压缩
			this.compression(image);
		}
		
		// The image is stretched to fill the whole appearance box, from its origin.
		app.addImage(image, rect.getWidth(), 0, 0, rect.getHeight(), 0, 0);
		if(onlyShowInIWebPDF){
			annotation.setAppearanceGGP(PdfAnnotation.APPEARANCE_NORMAL, app);	
		}else{
			annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, app);
		}
		

		if(isqfz()){
			// The first straddle page remembers itself as the parent, hashes the document and its
			// own geometry, and raises SEALNUM and STRADDLE in the catalog. A missing STRADDLE
			// becomes 1; an existing 2 becomes 3. The parent annotation is added only in after().
			if(qfzFirstPage == null){
				qfzFirstPage = page;
				qfzFirstPageNumb = pagen;
				parentAnnot = annotation;
				parentImage = image;
				childList = new PdfArray();
				int straddle = 1;
				PdfNumber straddleNumb = pdfReader.getCatalog().getAsNumber(KGElectronicSealName.STRADDLE);
				if(straddleNumb != null){
					straddle = straddleNumb.intValue() + 1;
				}
				
				// calcHash must run before any _md.update, because it creates _md when none was
				// set.
				calcHash(pdfReader, annotation, app, image);
				_md.update(strMd5.getBytes());
				clacAnnotReacAndAp(app, image, rect);
				// The catalog gets sealNumb + 1 but the field keeps its value, so after() writes
				// sealIndex as the number read at this sign() call.
				pdfReader.getCatalog().put(KGElectronicSealName.SEALNUM, new PdfNumber(sealNumb + 1));
				pdfReader.getCatalog().put(KGElectronicSealName.STRADDLE, new PdfNumber(straddle));
				
			}else{
				// Child pages feed their own geometry and image into the same _md, so the parent's
				// final digest covers every child in call order.
				clacAnnotReacAndAp(app, image, rect);
				annotation.put(PdfName.P, qfzFirstPage.getIndRef());
				annotation.put(PdfName.PARENT, parentAnnot.getIndirectReference());
				childList.add(page.getIndRef());
				childList.add(annotation.getIndirectReference());
				pdfStamper.addAnnotation(annotation,page);
			}
		}else{
			// For an ordinary seal the digest and Info reference are complete before the executors
			// see the annotation.
			clacHashAndInfoMessage(pdfReader, pdfStamper, pagen, annotation, app, image, rect);
			doExecute(pdfStamper, annotation, pagen);
			// Pre-increment: the first seal in a document records sealIndex 0 in its message but
			// writes SEALNUM 1.
			pdfReader.getCatalog().put(KGElectronicSealName.SEALNUM, new PdfNumber(++sealNumb));
			pdfStamper.addAnnotation(annotation, page);
		}
		
	}
	
	/**
	 * 对图片进行压缩
	 * @param image
	 */
	private void compression(Image image){
		// A NO_COMPRESSION level is raised to the default so the Deflater gets a real level.
		if(image.getCompressionLevel() == PdfStream.NO_COMPRESSION){
			image.setCompressionLevel(PdfStream.DEFAULT_COMPRESSION);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(image.getCompressionLevel());
		DeflaterOutputStream zip = new DeflaterOutputStream(stream, deflater);
		try {
			zip.write(image.getRawData());
			// close() flushes the last compressed bytes before toByteArray() reads them; end()
			// releases the deflater.
			zip.close();
			deflater.end();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		image.setDeflated(true);
		image.setRawData(stream.toByteArray());
	}
	
	
	/**
	 * 计算印章的信息摘要
	 * @param pdfReader
	 * @param annotation
	 * @param app
	 * @param image
	 */
	private void clacHashAndInfoMessage(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, PdfAnnotation annotation, PdfAppearance app,
			Image image, Rectangle rect) {
		//计算文档摘要
		calcHash(pdfReader, annotation, app, image);
		//将文档摘要加入印章摘要
		_md.update(strMd5.getBytes());
		//计算标注字典、Appearance字典摘要
		clacAnnotReacAndAp(app, image, rect);
		
		// The map is built after the geometry updates and its sealMsg is fed last. The digest
		// order is therefore document hash, rectangle, box, matrix, image, then seal text.
		Map<String, String> map = generateSealMsg(pdfReader, pdfStamper, image, pagen);

		_md.update(sealMsg.getBytes());
		
		// digest() completes _md for this seal; newHash is its hex form.
		newHash = new String(Hex.encode(_md.digest()));
		
		PdfIndirectReference indirectRef = this.getKGSealInfoRef(pdfReader, pdfStamper, newHash);
		annotation.put(PdfName.INFO, indirectRef);
		if(_baseinfoInter!=null){
			if(subVersion == 2) {
				_baseinfoInter.invoke(map, pdfStamper,annotation,pagen,newHash);
			} else {
				_baseinfoInter.invoke(map, pdfStamper,annotation,pagen,strMd5);
			}
		}
		
		
	}
	
	//计算标注字典、Appearance字典摘要
	private void clacAnnotReacAndAp(PdfAppearance app, Image image, Rectangle rect){
		// Each coordinate is written with two decimals, e.g. a rect of 100,200,250.5,350 hashes as
		// "100.00 200.00 250.50 350.00".
		DecimalFormat format = new DecimalFormat("0.00");
		String annotRect = format.format(rect.getLeft())+" "+format.format(rect.getBottom())+" "+format.format(rect.getRight())+" "+format.format(rect.getTop());
		_md.update(annotRect.getBytes());
		
		Rectangle box = app.getBoundingBox();
		String imgbox = format.format(box.getLeft())+" "+format.format(box.getBottom())+" "+format.format(box.getRight())+" "+format.format(box.getTop());
		_md.update(imgbox.getBytes());
		
		PdfArray matrix = app.getMatrix();
		String imgMatix = "";
		if(matrix != null) {
			// Matrix entries are truncated to int and joined with spaces, and the trailing space
			// is removed. A null matrix hashes as the identity text instead.
			for(int i = 0 ; i < matrix.length(); i ++) {
				imgMatix += String.valueOf(matrix.getAsNumber(i).intValue()) +" ";
			}
			imgMatix = imgMatix.substring(0,imgMatix.length() - 1);
		} else {
			imgMatix = "1 0 0 1 0 0";
		}
		_md.update(imgMatix.getBytes());
		_md.update(image.getRawData());
	}
	
	/**
	 * 计算文档摘要 :strMd5
	 * @param pdfReader
	 * @param annotation
	 * @param app
	 * @param image
	 */

	private void calcHash(PdfReader pdfReader,PdfAnnotation annotation, PdfAppearance app, Image image) {
		byte[] hashBs ;
		if(_md == null) {
			_md = new KGDefaultMessageDigest();
		}
		// This return comes after _md is ensured, so a preset strMd5 still leaves a usable digest.
		if(strMd5 != null) {
			return ;
		}
		
		// Version 10 base64-encodes the HashPDFDoc10 result; every other version hex-encodes
		// calculatePdfHash4Elec.
		if(proversion==10){
			try {
				hashBs = HashPDFDoc10.getHashByte(pdfReader, _md);
				strMd5 =  HashPDFDoc10.base64(hashBs);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		} else{
			//对文档的内容摘要计算
			hashBs = KGPdfUtils.calculatePdfHash4Elec(pdfReader, _md);
			strMd5 = new String(Hex.encode(hashBs));			
		}
		
	}
	
	
	/**
	 * 利用身份信息摘要出生成印章信息引用
	 * @param pdfReader
	 * @param pdfStamper
	 * @param newHash
	 * @return
	 */
	private PdfIndirectReference getKGSealInfoRef(PdfReader pdfReader, PdfStamper pdfStamper, String newHash) {
		PdfDictionary dicInfo = new PdfDictionary();
		dicInfo.put(KGElectronicSealName.PROVERSION, new PdfNumber(proversion)); //版本标识
		dicInfo.put(KGElectronicSealName.UNICODE, new PdfBoolean(true)); //UNICODE标识
		dicInfo.put(KGElectronicSealName.HASH_TYPE, hashType);
		dicInfo.put(KGElectronicSealName.NEWHASH, new PdfString(newHash));
		dicInfo.put(KGElectronicSealName.SUBVERSION, new PdfNumber(subVersion)); //次版本标识
		
		PdfWriter pdfWriter = pdfStamper.getWriter();
		try {
			// sealMsg becomes a stream whose character count is stored as a separate indirect
			// number under STRLEN. The Info dictionary is added to the body, and its reference is
			// returned.
			PdfStream baseInfo = new PdfStream(sealMsg.getBytes());
			PdfNumber pdfNumber =new PdfNumber(sealMsg.length());
			PdfIndirectObject pdfNumberIndObj = pdfWriter.addToBody(pdfNumber);
			baseInfo.put(KGElectronicSealName.STRLEN, pdfNumberIndObj.getIndirectReference());
			PdfIndirectObject baseInfoIndObj = pdfWriter.addToBody(baseInfo);
			dicInfo.put(KGElectronicSealName.BASEINFO, baseInfoIndObj.getIndirectReference());
			
			PdfIndirectObject dicInfoUndObj = pdfWriter.addToBody(dicInfo);
			return dicInfoUndObj.getIndirectReference();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	private Map<String, String> generateSealMsg(PdfReader pdfReader,PdfStamper pdfStamper, Image image, int pagen){
		String typeSign="1";
		// typeSign is 5 for a straddle seal and 1 otherwise.
		if(isqfz()) {
			typeSign="5";
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("sealIndex", String.valueOf(sealNumb));
		map.put("Width", String.valueOf(image.getWidth()));
		map.put("Height", String.valueOf(image.getHeight()));
		map.put("actWidth", String.valueOf(image.getScaledWidth()));
		map.put("actHeight", String.valueOf(image.getScaledHeight()));
		map.put("bProtectDoc", protectDoc);
		map.put("bEffect", "1");
		map.put("bCertSign", "0");
		map.put("AppName", Version.getApiVersion());
		map.put("KeyName", keyName);
		map.put("CompName", compName);
		map.put("UserName", userName);
		map.put("KeySerial", keySN);
		map.put("SealSerial", signSN);
		// CreateTime is the current time, so each call produces a different sealMsg and digest.
		map.put("CreateTime", KGDateUtils.dateTime(new Date()));
		map.put("strMd5", strMd5);
		map.put("strMd6", strMd6);
		map.put("typeSign", typeSign);
		map.put("doffSign", "0");
		map.put("DateCheck", "0");
		map.put("noConnection", "0");
		if("".equals(printExtParamStr)||printExtParamStr ==null){
		}else{
			map.put("PrintExtParam", printExtParamStr);
		}
		
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		
		try {
			// The key=value text is encoded as UTF-16LE bytes, then as KGBase64 with the table set
			// just above.
			sealMsg = base64.encode(getBaseInfo(map).getBytes("UTF-16LE"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return map;
	}
	
	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		super.before(pdfReader, pdfStamper);
		// Integer.valueOf throws NumberFormatException if a property is missing or not numeric.
		proversion = Integer.valueOf(Version.getProperty("proversion"));
		subVersion = Integer.valueOf(Version.getProperty("subVersion"));
	}
	
	@Override
	public void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		// Finishes a straddle seal: seal message, digest, Info, child list, executors, then the
		// parent is added on its first page. This must follow every child's sign() call.
		if(isqfz()) {
			Map<String, String> map = generateSealMsg(pdfReader, pdfStamper, parentImage, qfzFirstPageNumb);
			_md.update(sealMsg.getBytes());
			newHash = new String(Hex.encode(_md.digest()));
			PdfIndirectReference indirectRef = this.getKGSealInfoRef(pdfReader, pdfStamper, newHash);
			parentAnnot.put(PdfName.INFO, indirectRef);
			if(_baseinfoInter!=null){
				if(subVersion == 2) {
					_baseinfoInter.invoke(map, pdfStamper,parentAnnot,qfzFirstPageNumb,newHash);
				} else {
					_baseinfoInter.invoke(map, pdfStamper,parentAnnot,qfzFirstPageNumb,strMd5);
				}
			}
			parentAnnot.put(KGElectronicSealName.CHILDLIST, childList);			
			doExecute(pdfStamper, parentAnnot, qfzFirstPageNumb);
			pdfStamper.addAnnotation(parentAnnot,qfzFirstPageNumb);
			
			// markUsed makes the stamper write the changed page and catalog, including SEALNUM and
			// STRADDLE.
			pdfStamper.markUsed(qfzFirstPage);
		}
		pdfStamper.markUsed(pdfReader.getCatalog());
		super.after(pdfReader, pdfStamper);
	}
	
	/**
	 * 返回盖章的顺序
	 * @param pdfReader
	 * @return
	 */
	private int getSealNum(PdfReader pdfReader) {
		PdfNumber pdfNumber = pdfReader.getCatalog().getAsNumber(KGElectronicSealName.SEALNUM);
		if(pdfNumber != null){
			return pdfNumber.intValue();
		}
		return 0;
	}
	
	public void addExtraExecute(KGPdfElectronicExecute execute){
		if(executes == null) {
			executes = new ArrayList<KGPdfElectronicExecute>();
		}
		executes.add(execute);
	}
	
	public List<KGPdfElectronicExecute> getExtraExecute(){
		return executes;
	}
	
	/**
	 * The hash is chosen by subVersion and is the same for every executor. Executors run before
	 * the annotation is added to the page.
	 */
	private void doExecute(PdfStamper pdfStamper, PdfAnnotation annotation, int pagen){
		if(executes != null){
			String hash;
			for(KGPdfElectronicExecute  execute: executes){
				if(subVersion == 2) {
					hash = newHash;
				} else {
					hash = strMd5;
				}
				execute.execute(pdfStamper, annotation, pagen,hash);
			}
		}
	}
	
	/**
	 * 生成基本信息
	 * @param map
	 * @return
	 */
	private String getBaseInfo(Map<String, String> map) {
		// Keys come out in HashMap order, not insertion order. Each becomes a "key=value\r\n"
		// line, and a null value is written as "null".
		StringBuilder builder = new StringBuilder();
		Set<String> keys = map.keySet();
		for(String key: keys) {
			builder.append(key + "=" + map.get(key)).append("\r\n");
		}
		return builder.toString();
	}
	
	
	public void addExtraImage(KGPdfHummer hummer) throws IOException, DocumentException {
			SealInformation sealInformation = kgElectronicSeal.getSeal();
			// Seal-information sizes are multiplied by cm2px(), then truncated to int when passed
			// to setImage.
			float width = Float.valueOf(sealInformation.getImgWidth())*cm2px();
			float height = Float.valueOf(sealInformation.getImgHeight())*cm2px();
			
			// Drops the first character, e.g. ".png" becomes "png".
			String imgExt = sealInformation.getImgFileExt().substring(1);
			this.setImage(sealInformation.getImgValue(), imgExt , (int)width, (int)height);
			this.setSealMsg(sealInformation.getKeySN(), sealInformation.getImgUnitName(), sealInformation.getImgUserName(),
					sealInformation.getSignSN(), sealInformation.getImgSignName());
			PdfStamper pdfStamper = hummer.getPdfStamper();
			int[] pages = null;
			// Page type 1 uses the explicit page list. Otherwise page 0 means every page, e.g. 3
			// pages gives {1,2,3}, and any other value means that single page.
			if(this.getPagenType() == 1) {
				pages = getPagens();
			} else {
				if(this.getPagen() == 0) {
					int pageSize = hummer.getPdfReader().getNumberOfPages();
					pages = new int[pageSize];
					for(int i = 0 ; i< pageSize; i++) {
						pages[i] = i+1;
					}
				} else {
					pages = new int[]{this.getPagen()};
				}
			}
			
			for(int i = 1; i <= pages.length; i ++) {
				int pageNumber = pages[i - 1];
				if(this.position == KGPoistionEnum.XY) {
					// XY positioning centres the image on (x, y).
					Rectangle rect = new Rectangle((float)x-width/2, (float)y-height/2, (float)x+width/2, (float)y+height/2);
					addImage(pdfStamper, pageNumber, this.getImage(), rect);
				}  else if(this.position == KGPoistionEnum.TEXT) {
					// TEXT positioning places one image per rectangle found for the text on that
					// page.
					List<Rectangle> rects = hummer.getKGPdfHummerUtils().getPositionByText(pageNumber, text, onceFindReturn);
					for(int j = 0; j < rects.size(); j ++) {
						Rectangle rect = new Rectangle(rects.get(j).getLeft()+rects.get(j).getWidth()/2- width/2, rects.get(j).getBottom()+rects.get(j).getHeight()/2 - height/2
								, rects.get(j).getLeft()-rects.get(j).getWidth()/2+width/2, rects.get(j).getBottom()-rects.get(j).getHeight()/2+height/2);
						addImage(pdfStamper, pageNumber, this.getImage(), rect);
					}
				}else {
					throw new RuntimeException("不支持此种定位方式！");
				}
			}
			
			// Both the stamper and the hummer are closed here, so the hummer cannot be reused
			// afterwards.
			pdfStamper.close(); 
			hummer.close();
		
	}
	
	
	/**
	 * 对印章图片进行，印章盖章
	 * @param pdfStamper
	 * @param pagen
	 * @param image
	 * @param rect
	 */
	private void addImage(PdfStamper pdfStamper, int pagen, Image image, Rectangle rect) throws DocumentException {
		// The image is drawn straight into page content, inside an ALMETIX marked-content sequence
		// with multiply blending. No annotation or digest is created.
		PdfGState gstate = new PdfGState();
		gstate.setBlendMode(PdfGState.BM_MULTIPLY);
		
		PdfContentByte pdfContentByte = pdfStamper.getOverContent(pagen);
		pdfContentByte.beginMarkedContentSequence(new PdfName("ALMETIX"));
		
		pdfContentByte.setGState(gstate);
		
		// The image is placed at the rectangle's bottom-left corner at its own scaled size.
		image.setAbsolutePosition(rect.getLeft(),rect.getBottom());
		
		pdfContentByte.addImage(image);
		
		pdfContentByte.endMarkedContentSequence();
	}

	public PdfNumber getHashType() {
		return hashType;
	}

	public void setHashType(PdfNumber hashType) {
		this.hashType = hashType;
	}

	public int getSealNumb() {
		return sealNumb;
	}

	public void setSealNumb(int sealNumb) {
		this.sealNumb = sealNumb;
	}
	
	/**
	 * unitName is stored as compName and signName as keyName; these fill CompName and KeyName in
	 * the seal message.
	 */
	public void setSealMsg(String keySN,String unitName, String userName, String signSN, String signName){
		this.keySN = keySN;
		this.compName = unitName;
		this.userName = userName;
		this.signSN = signSN;
		this.keyName = signName;
	}

	public String getHash() {
		return strMd5;
	}

	public void setHash(String hash) {
		this.strMd5 = hash;
	}

	public String getProtectDoc() {
		return protectDoc;
	}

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
	public interface IBaseinfo{
		public void invoke(Map<String, String> map, PdfStamper pdfStamper,PdfAnnotation annotation,int pagen, String hash);
	}
}
