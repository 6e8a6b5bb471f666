/*
 * Turns a string of encrypted seal records into KGSealInfo objects and builds a PDF image stream
 * from a seal's icon. parserSaveSignDataToLocal decodes and decrypts each record to XML.
 * loadSignData then maps each /Signature/Item of that XML onto a KGSealInfo through getNodeText.
 * createImg is called later for each seal that carries an icon.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfLiteral;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.almetix.encrypt.KGBase64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;
import org.xml.sax.SAXException;

/**
 * iWebPDF解析器
 */
public class KGiWebPdfParser {

	/**
	 * Records are separated by ';' and empty pieces are skipped, so null or empty input gives an
	 * empty list rather than null. The items of all records are appended in record order.
	 */
	public static List<KGSealInfo> parserSaveSignDataToLocal(String data) {

		List<KGSealInfo> sealInfos = new ArrayList<KGSealInfo>();
		if (data != null) {// 存在需要调用保存到本地的数据
			String[] seals = data.split(";");
			KGBase64 base64 = new KGBase64();
			// A non-standard alphabet; the same one decodes icon2018 in
			// PdfElecSeal4SaveSignDataToLocal.
			base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
			for (String seal : seals) {
				if (!"".equals(seal)) {
					byte[] decoded = base64.decode(seal);
					// RC4 is a stream cipher, so the plain text has the same length as the decoded
					// bytes.
					byte[] temp = new byte[decoded.length];
					byte[] key = "www.vendor.example".getBytes();
					RC4Engine rc4Engine = new RC4Engine();
					KeyParameter keyParameter = new KeyParameter(key);
					// false selects decryption. The engine is created per record, so no cipher
					// state carries between records.
					rc4Engine.init(false, keyParameter);
					rc4Engine.processBytes(decoded, 0, decoded.length, temp, 0);
					rc4Engine.reset();
					// Uses the platform default charset.
					String s = new String(temp);

					// Drops any bytes after the last '>' so the XML parser sees only the document.
					// With no '>' at all, the result is empty and parsing fails with a
					// RuntimeException.
					s = s.substring(0, s.lastIndexOf(">") + 1);
					byte[] b = s.getBytes();
					sealInfos.addAll(loadSignData(new ByteArrayInputStream(b)));
				}
			}

			return sealInfos;

		}

		return sealInfos;
	}

	/**
	 * 加载印章数据
	 */
	private static List<KGSealInfo> loadSignData(InputStream in) {
		
		// map records the index of the first Item seen for each BatchID.
		List<KGSealInfo> sealInfos = new ArrayList<KGSealInfo>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		try {
			SAXReader reader = new SAXReader();
			// 不解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			Document document = reader.read(in);
			List<Node> list = document.selectNodes("/Signature/Item");
			for (int i = 0; i < list.size(); i++) {
				KGSealInfo sealInfo = new KGSealInfo();

				Node node = list.get(i);

				String val = getNodeText(node, "page");
				// A non-numeric value throws NumberFormatException, which is not caught here and
				// ends the whole parse.
				if (val != null)
					sealInfo.setPage(Integer.parseInt(val));

				val = getNodeText(node, "left");
				if (val != null)
					sealInfo.setLeft(Float.parseFloat(val));

				val = getNodeText(node, "top");
				if (val != null)
					sealInfo.setTop(Float.parseFloat(val));

				val = getNodeText(node, "right");
				if (val != null)
					sealInfo.setRight(Float.parseFloat(val));

				val = getNodeText(node, "bottom");
				if (val != null)
					sealInfo.setBottom(Float.parseFloat(val));

				val = getNodeText(node, "BatchID");
				if (val != null) {
					sealInfo.setBatchID(val);

					// Page, position and BatchID come from the item itself. For a repeated
					// BatchID, node now points at the batch's first item, so every field read
					// below comes from that item instead.
					if (!map.containsKey(val)) {
						map.put(val, i);
					} else
						node = list.get(map.get(val));

				}

				val = getNodeText(node, "width");
				if (val != null)
					sealInfo.setWidth(Integer.parseInt(val));

				val = getNodeText(node, "height");
				if (val != null)
					sealInfo.setHeight(Integer.parseInt(val));

				val = getNodeText(node, "proVersion");
				if (val != null)
					sealInfo.setProVersion(Integer.parseInt(val));

				val = getNodeText(node, "BaseInfo");
				if (val != null)
					sealInfo.setBaseInfo(val);

				val = getNodeText(node, "icon");
				if (val != null)
					sealInfo.setIcon(val);

				val = getNodeText(node, "PageID");
				if (val != null)
					sealInfo.setPageID(val);

				val = getNodeText(node, "TSTime");
				if (val != null)
					sealInfo.setTsTime(val);

				val = getNodeText(node, "TSCert");
				if (val != null)
					sealInfo.setTsCert(val);

				val = getNodeText(node, "certSignMsg");
				if (val != null)
					sealInfo.setCertSignMsg(val);

				val = getNodeText(node, "certContext");
				if (val != null)
					sealInfo.setCertContext(val);
				
				val = getNodeText(node, "SealSource");
				if (val != null)
					sealInfo.setSealSource(val);//印章来源
					
				val=getNodeText(node,"icon2018");
				if(val!=null)	
					sealInfo.setIcon2018(val);//印章图片的BASE64字符串(新版的签章插件生成的图片)

				val=getNodeText(node,"StraddleType");
				if (val != null)
					sealInfo.setStraddleType(val);//跨页式印章类型
				
				val=getNodeText(node,"StraddleEnd");
				if (val != null)
					sealInfo.setStraddleEnd(val);//跨页印章结束标志

				sealInfos.add(sealInfo);
			}
			return sealInfos;
		} catch (DocumentException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns null when the child element is missing, and its text, possibly empty, when present.
	 */
	private static String getNodeText(Node parent, String name) {

		String val = null;
		Node node = parent.selectSingleNode(name);
		if (node != null)
			val = node.getText();
		return val;
	}

	/**
	 * Wraps the decoded icon bytes as an 8-bit DeviceRGB image XObject of width by height pixels.
	 * The stream declares them Flate-compressed, so they are stored as given without re-encoding.
	 */
	public static PdfStream createImg(KGSealInfo sealInfo, PdfStamper stamper)
			throws IOException {
		KGBase64 base64 = new KGBase64();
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
		// A color key mask: pixels whose red, green and blue each fall in 200 to 255 are not
		// painted, so a light background shows through.
		icon.put(PdfName.MASK,
				new PdfLiteral("[200 255 200 255 200 255]"));
		icon.put(PdfName.WIDTH, new PdfNumber(sealInfo.getWidth()));
		icon.put(PdfName.HEIGHT,
				new PdfNumber(sealInfo.getHeight()));

		PdfDictionary decodeparms = new PdfDictionary();
		decodeparms.put(PdfName.COLUMNS,
				new PdfNumber(sealInfo.getWidth()));
		decodeparms.put(PdfName.ROWS,
				new PdfNumber(sealInfo.getHeight()));
		decodeparms.put(PdfName.COLORS, new PdfNumber(3));
		icon.put(PdfName.DECODEPARMS, decodeparms);
		icon.put(PdfName.FILTER, PdfName.FLATEDECODE);
		// Length is the byte count of the data as stored, that is, the compressed size.
		icon.put(PdfName.LENGTH, new PdfNumber(iconbyte.length));
		return icon;
	}

}
