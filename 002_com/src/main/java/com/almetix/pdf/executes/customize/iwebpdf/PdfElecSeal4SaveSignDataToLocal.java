/*
 * Places electronic seals that were saved locally into a PDF. before splits the data string on
 * semicolons and base64-decodes each chunk with a custom table. It then RC4-decrypts the chunk and
 * parses it as XML into KGSealInfo records. execute runs for each page: it builds an image XObject
 * for every record on that page, sets the image, rectangle and seal details on the inherited seal
 * logic, calls super.execute, and drops the record so it is placed only once.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.ImgRaw;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfLiteral;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * 电子签名时签名与印章信息存本地
 * 注意！！！！ base64码表必须是 "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-"
 * 注意！！！！ base64码表必须是 "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/" 印章数据base64码表
 */
public class PdfElecSeal4SaveSignDataToLocal extends PdfElectronicSeal {
	/**
	 * Filled in before and consumed in execute; records whose page number never matches a
	 * processed page remain here.
	 */
	private List<KGSealInfo> sealInfos;
	/**
	 * Semicolon-separated chunks, each base64-encoded and RC4-encrypted XML.
	 */
	private String data;
	public PdfElecSeal4SaveSignDataToLocal(String data) {
		this.data = data;
	}

	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		super.before(pdfReader, pdfStamper);
		// Recreated on each run, so before rebuilds the records from data instead of adding to a
		// previous run's list.
		sealInfos = new ArrayList<KGSealInfo>();
		if (data != null) {
			// For example, "A;B" gives two chunks that are decoded and decrypted separately; their
			// items are appended in chunk order.
			String[] seals = data.split(";");
			KGBase64 base64 = new KGBase64();
			base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");// 保存到本地的码表
			for (String seal : seals) {
				byte[] decoded = base64.decode(seal);// 先解base64
				
				// RC4 is a stream cipher, so the plaintext buffer has exactly the length of the
				// decoded input.
				byte[] temp = new byte[decoded.length];
			    byte[] key = "RC4_KEY_PLACEHOLDER".getBytes();
			    RC4Engine rc4Engine = new RC4Engine();
			    KeyParameter keyParameter = new KeyParameter(key);
			    // false selects decryption; RC4 applies the same keystream either way, so the key
			    // must match the one used when saving.
			    rc4Engine.init(false, keyParameter);
			    rc4Engine.processBytes(decoded, 0, decoded.length, temp, 0);
			    rc4Engine.reset();//解密
	
				sealInfos.addAll(loadSignData(new ByteArrayInputStream(temp)));
			}
		}
	}

	/**
	 * Returns one KGSealInfo per /Signature/Item element, in document order.
	 */
	private List<KGSealInfo> loadSignData(InputStream in){
		List<KGSealInfo> sealInfos = new ArrayList<KGSealInfo>();
		try {
			SAXReader reader = new SAXReader();
			// 禁止加载外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        Document document = reader.read(in);
	        List<Node> list = document.selectNodes("/Signature/Item");
	        for (int i = 0; i < list.size(); i++) {
	        	KGSealInfo sealInfo = new KGSealInfo();
	        	Node node = list.get(i);
	        	String val = getNodeText(node, "page");
	        	if (val != null) {
	        		// A missing child leaves the field at its default; text that is not a number
	        		// throws an unchecked NumberFormatException that escapes this method.
	        		sealInfo.setPage(Integer.parseInt(val));
	        	}
	        	val = getNodeText(node, "width");
	        	if (val != null) {
	        		sealInfo.setWidth(Integer.parseInt(val));
	        	}
	        	val = getNodeText(node, "height");
	        	if (val != null) {
	        		sealInfo.setHeight(Integer.parseInt(val));
	        	}
	        	val = getNodeText(node, "proVersion");
	        	if (val != null) {
	        		sealInfo.setProVersion(Integer.parseInt(val));
	        	}
	        	val = getNodeText(node, "left");
	        	if (val != null) {
	        		sealInfo.setLeft(Float.parseFloat(val));
	        	}
	        	val = getNodeText(node, "top");
	        	if (val != null) {
	        		sealInfo.setTop(Float.parseFloat(val));
	        	}
	        	val = getNodeText(node, "right");
	        	if (val != null) {
	        		sealInfo.setRight(Float.parseFloat(val));
	        	}
	        	val = getNodeText(node, "bottom");
	        	if (val != null) {
	        		sealInfo.setBottom(Float.parseFloat(val));
	        	}
	        	val = getNodeText(node, "BaseInfo");
	        	if (val != null) {
	        		sealInfo.setBaseInfo(val);
	        	}
	        	val = getNodeText(node, "icon");
	        	if (val != null) {
	        		sealInfo.setIcon(val);
	        	}
	        	val = getNodeText(node, "PageID");
	        	if (val != null) {
	        		sealInfo.setPageID(val);
	        	}
	        	
	        	sealInfos.add(sealInfo);
        	}
	        
	        return sealInfos;
		} catch (org.dom4j.DocumentException e) {
			throw new RuntimeException(e);
		} catch (org.xml.sax.SAXException e) {
			throw new RuntimeException(e);
		}
	}

	private String getNodeText(Node parent, String name) {
		String val = null;
		// Looks up a child element by name relative to the item; returns null when it is absent,
		// which is different from an element with empty text.
		Node node = (Node) parent.selectObject(name);
		if (node != null) {
			val = node.getText();
		}
		return val;
	}
	
	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
			throws DocumentException, IOException {
		if (sealInfos != null && sealInfos.size() > 0) {
			// i advances only when the record is not placed, because remove(i) shifts the next
			// record into index i.
			for (int i = 0; i < sealInfos.size();) {
				KGSealInfo sealInfo = sealInfos.get(i);
				if (pagen == sealInfo.getPage()) {
					PdfStream icon = createImg(sealInfo, pdfStamper);
					PdfIndirectObject pdfIndirectObject = pdfStamper.getWriter().addToBody(icon);
					// The ImgRaw carries only the dimensions; the direct reference points it at
					// the stream already written to the body, so the image data is not written a
					// second time.
					Image image = new ImgRaw(sealInfo.getWidth(), sealInfo.getHeight(), 1, 1, null);
					image.setDirectReference(pdfIndirectObject.getIndirectReference());
					
					int rotation = pdfReader.getPageRotation(pagen);
			        // Lower-left corner (left, bottom) to upper-right corner (right, top), with
			        // the page rotation applied.
			        Rectangle rect = new Rectangle(sealInfo.getLeft(), sealInfo.getBottom(), sealInfo.getRight(), sealInfo.getTop(), rotation);
					
			        // These setters change state on this instance, so each seal overwrites the
			        // previous one's image, rectangle and message just before super.execute uses
			        // them.
			        setImage(image);
			        setRect(rect);
			        // 印章基本信息
			        KGBase64 base64 = new KGBase64();
			        base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");// 印章数据base64码表
					// BaseInfo uses a second base64 table and UTF-16LE text; a key missing from
					// the parsed map passes null to setSealMsg.
					String baseInfo = new String(base64.decode(sealInfo.getBaseInfo()), "UTF-16LE");
					Map<String, String> map = KGPdfUtils.getBaseInfo(baseInfo);
					setSealMsg(map.get("KeySerial"), map.get("CompName"), map.get("UserName"), map.get("SealSerial"), map.get("KeyName"));
					super.execute(pdfReader, pdfStamper, pagen);
					
					sealInfos.remove(i);
				} else {
					i++;
				}
			}
		}
	}
	private PdfStream createImg(KGSealInfo sealInfo, PdfStamper stamper) throws IOException {
		final KGBase64 base64 = new KGBase64();
		// The icon uses the default base64 table, unlike the two other decodings in this class.
		byte[] iconbyte = base64.decode(sealInfo.getIcon());
		
		PdfStream icon = new PdfStream(iconbyte);
		icon.put(PdfName.TYPE, PdfName.XOBJECT);
		icon.put(PdfName.SUBTYPE, new PdfName("Image"));
		PdfArray pdfArray = new PdfArray();
		pdfArray.add(new PdfNumber(0));
		pdfArray.add(new PdfNumber(0));
		pdfArray.add(new PdfNumber(sealInfo.getWidth()));
		pdfArray.add(new PdfNumber(sealInfo.getHeight()));
		icon.put(PdfName.BBOX, pdfArray);
		icon.put(PdfName.BITSPERCOMPONENT, new PdfNumber(8));
		icon.put(PdfName.COLORSPACE, PdfName.DEVICERGB);
		// Colour-key mask: any pixel whose R, G and B each fall within 200 to 255 is not painted,
		// so a near-white background turns transparent.
		icon.put(PdfName.MASK, new PdfLiteral("[200 255 200 255 200 255]"));
		icon.put(PdfName.WIDTH, new PdfNumber(sealInfo.getWidth()));
		icon.put(PdfName.HEIGHT, new PdfNumber(sealInfo.getHeight()));
		PdfDictionary decodeparms = new PdfDictionary();
		// For example, width 100 and height 80 give Columns 100 and Rows 80; the inflated data
		// should be 100 × 80 × 3 = 24000 bytes at 8 bits per RGB component.
		decodeparms.put(PdfName.COLUMNS, new PdfNumber(sealInfo.getWidth()));
		decodeparms.put(PdfName.ROWS, new PdfNumber(sealInfo.getHeight()));
		decodeparms.put(PdfName.COLORS, new PdfNumber(3));
		icon.put(PdfName.DECODEPARMS, decodeparms);
		
		icon.put(PdfName.FILTER, PdfName.FLATEDECODE);
		
		// Length is the stored, still-compressed byte count, because the icon bytes are put into
		// the stream without being inflated.
		icon.put(PdfName.LENGTH, new PdfNumber(iconbyte.length));
		return icon;
	}
}
