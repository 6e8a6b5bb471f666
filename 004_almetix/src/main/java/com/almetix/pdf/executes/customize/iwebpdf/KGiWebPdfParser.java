/*
 * Turns the semicolon-separated seal data string into KGSealInfo objects, and builds PDF image
 * streams from their icons. Each segment is decoded by KGBase64 with a custom alphabet, decrypted
 * with RC4, cut after its last '>' and parsed as XML. Every /Signature/Item element becomes one
 * KGSealInfo, with its fields read through selectText. createImg later turns one KGSealInfo's icon
 * into a Flate-compressed RGB image XObject sized by the seal's width and height. All methods are
 * static and keep no state between calls.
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
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;
import org.xml.sax.SAXException;

/**
 * 用来处理iWebPdf传送过来的数据的解析类
 * @see #parserSaveSignDataToLocal(String)
 *
 */
public class KGiWebPdfParser {
	
	/**
	 * 此方法用来解析iWebPDF的SaveSignDataToLocal方法生成的数据
	 * @param saveSignData 通过JavaScript脚本中的SaveSignDataToLocal()方法获得的数据
	 * @return 很多个KGSealInfo
	 */
	public static List<KGSealInfo> parserSaveSignDataToLocal(String saveSignData){
		// Segments are decoded one by one and their seals are appended in input order; a null
		// argument returns an empty list, never null.
		List<KGSealInfo> returnSealInfos = new ArrayList<KGSealInfo>();
		if(saveSignData!=null){
			// Splitting on ';' yields an empty string for a doubled separator: "A;;B" gives A, an
			// empty string and B. The check below skips the empty one, so only A and B are
			// decoded.
			String[] saveSignDatas = saveSignData.split(";");
			for(String oneSignData : saveSignDatas){
				if(!"".equals(oneSignData)){
					// A new decoder is made for each segment with the same custom alphabet, so
					// segments share no decoder state.
					KGBase64 kgBase64 = new KGBase64();
					kgBase64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
					byte[] bs = kgBase64.decode(oneSignData);
					// RC4 is a stream cipher, so the plain text has exactly as many bytes as the
					// decoded cipher text.
					byte[] dec = new byte[bs.length];
					byte[] key = "RC4_KEY_PLACEHOLDER".getBytes();
					RC4Engine rc4Engine = new RC4Engine();
					// init(false, ...) sets the engine up for decryption with the fixed key; for
					// RC4 this is the same key stream that encryption uses.
					rc4Engine.init(false, new KeyParameter(key));
					rc4Engine.processBytes(bs, 0, bs.length, dec, 0);
					rc4Engine.reset();
					// The bytes become text in the platform default charset and are turned back
					// into bytes with that same charset below.
					String dec2 = new String(dec);
					// Everything after the last '>' is dropped, so trailing bytes past the closing
					// tag never reach the XML parser. If there is no '>' at all, lastIndexOf is
					// -1, the substring is empty and parsing fails with a RuntimeException.
					int lastIndexOf = dec2.lastIndexOf(">");
					dec2 = dec2.substring(0,lastIndexOf+1);
					ByteArrayInputStream inputStream = new ByteArrayInputStream(dec2.getBytes());
					returnSealInfos.addAll(parseSealInfos(inputStream));
				}
			}
		}
		return returnSealInfos;
	}
	
	/**
	 * Reads one decrypted XML document and returns one KGSealInfo per /Signature/Item in document
	 * order; a parse failure is rethrown unchecked.
	 */
	private static List<KGSealInfo> parseSealInfos(InputStream inputStream){
		List<KGSealInfo> sealInfos = new ArrayList<KGSealInfo>();
		Document document;
		try {
			SAXReader saxReader = new SAXReader();
			// 不解析外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// External DTD loading is also turned off, so parsing reads no file or URL named by a
			// DOCTYPE.
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = saxReader.read(inputStream);
			// Only Item elements directly under a Signature root are read; a document with a
			// different root yields an empty list.
			List<Node> nodes = document.selectNodes("/Signature/Item");
			
			// Each child element is optional, and a missing one leaves that field untouched. A
			// numeric element that is present but not a number, even an empty one, makes its parse
			// call throw NumberFormatException.
			for(int i=0;i<nodes.size();i++){
				KGSealInfo sealInfo = new KGSealInfo();
				Node node2 = nodes.get(i);
				String pageStr = selectText(node2,"page");
				if(pageStr!=null){
					sealInfo.setPage(Integer.parseInt(pageStr));
				}
				String leftStr = selectText(node2,"left");
				if(leftStr!=null){
					sealInfo.setLeft(Float.parseFloat(leftStr));
				}
				String topStr = selectText(node2,"top");
				if(topStr!=null){
					sealInfo.setTop(Float.parseFloat(topStr));
				}
				String rightStr = selectText(node2,"right");
				if(rightStr!=null){
					sealInfo.setRight(Float.parseFloat(rightStr));
				}
				String bottomStr = selectText(node2,"bottom");
				if(bottomStr!=null){
					sealInfo.setBottom(Float.parseFloat(bottomStr));
				}
				String BatchID = selectText(node2,"BatchID");
				if(BatchID!=null){
					sealInfo.setBatchID(BatchID);
				}
				String width = selectText(node2,"width");
				if(width!=null){
					sealInfo.setWidth(Integer.parseInt(width));
				}
				String height = selectText(node2,"height");
				if(height!=null){
					sealInfo.setHeight(Integer.parseInt(height));
				}
				String proVersion = selectText(node2,"proVersion");
				if(proVersion!=null){
					sealInfo.setProVersion(Integer.parseInt(proVersion));
				}
				String BaseInfo = selectText(node2,"BaseInfo");
				if(BaseInfo!=null){
					sealInfo.setBaseInfo(BaseInfo);
				}
				String icon = selectText(node2,"icon");
				if(icon!=null){
					sealInfo.setIcon(icon);
				}
				// The element is named PageID with a capital P, and element names are matched
				// case-sensitively.
				String pageID = selectText(node2,"PageID");
				if(pageID!=null){
					sealInfo.setPageID(pageID);
				}
				String TSTime = selectText(node2,"TSTime");
				if(TSTime!=null){
					sealInfo.setTsTime(TSTime);
				}
				String TSCert = selectText(node2,"TSCert");
				if(TSCert!=null){
					sealInfo.setTsCert(TSCert);
				}
				String certSignMsg = selectText(node2,"certSignMsg");
				if(certSignMsg!=null){
					sealInfo.setCertSignMsg(certSignMsg);
				}
				String certContext = selectText(node2,"certContext");
				if(certContext!=null){
					sealInfo.setCertContext(certContext);
				}
				String SealSource = selectText(node2,"SealSource");
				if(SealSource!=null){
					sealInfo.setSealSource(SealSource);
				}
				String icon2018 = selectText(node2,"icon2018");
				if(icon2018!=null){
					sealInfo.setIcon2018(icon2018);
				}
				String StraddleType = selectText(node2,"StraddleType");
				if(StraddleType!=null){
					sealInfo.setStraddleType(StraddleType);
				}
				String StraddleEnd = selectText(node2,"StraddleEnd");
				if(StraddleEnd!=null){
					sealInfo.setStraddleEnd(StraddleEnd);
				}
				String SubVersion = selectText(node2,"SubVersion");
				if(SubVersion!=null){
					sealInfo.setSubVersion(Integer.parseInt(SubVersion));
				}
				String NewHash = selectText(node2,"NewHash");
				if(NewHash!=null){
					sealInfo.setNewHash(NewHash);
				}
				sealInfos.add(sealInfo);
			}
		} catch (DocumentException e) {
			// Checked parser exceptions are wrapped so that callers need not declare them.
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		return sealInfos;
	}
	
	/**
	 * Finds the first node matching a path relative to node and returns its text, or null when
	 * nothing matches. For example, "page" finds the child element named page.
	 */
	private static String selectText(Node node,String xpath){
		Node selectSingleNode = node.selectSingleNode(xpath);
		String returnText = null;
		if(selectSingleNode!=null){
			returnText = selectSingleNode.getText();
		}
		return returnText;
	}
	
	
	/**
	 * Builds an image XObject whose data is the icon's Base64-decoded bytes, declared as
	 * Flate-compressed 8-bit RGB samples, with width and height taken from the seal.
	 */
	public static PdfStream createImg(KGSealInfo sealInfo,PdfStamper stamper) throws IOException{
		// Unlike the XML step, the icon is decoded with KGBase64's default alphabet, because no
		// custom table is set here.
		byte[] bs = new KGBase64().decode(sealInfo.getIcon());
		PdfStream img = new PdfStream(bs);
    	img.put(PdfName.TYPE,PdfName.XOBJECT);
    	img.put(PdfName.SUBTYPE,new PdfName("Image"));
    	PdfArray bbox = new PdfArray();
    	bbox.add(new PdfNumber(0));
    	bbox.add(new PdfNumber(0));
    	bbox.add(new PdfNumber(sealInfo.getWidth()));
    	bbox.add(new PdfNumber(sealInfo.getHeight()));
    	img.put(PdfName.BBOX,bbox);
    	img.put(PdfName.BITSPERCOMPONENT,new PdfNumber(8));
    	img.put(PdfName.COLORSPACE,PdfName.DEVICERGB);
    	// This is a colour-key mask: a pixel is not painted when each of its red, green and blue
    	// values lies in 200..255. So (230, 240, 255) becomes transparent, while (199, 255, 255)
    	// is drawn.
    	img.put(PdfName.MASK, new PdfLiteral("[200 255 200 255 200 255]"));
    	img.put(PdfName.WIDTH, new PdfNumber(sealInfo.getWidth()));
    	img.put(PdfName.HEIGHT, new PdfNumber(sealInfo.getHeight()));
    	// The decode parameters record Columns as the pixel width, Rows as the height and three
    	// colours per pixel. With 8 bits per colour, one row of a 100-pixel-wide icon holds 300
    	// sample bytes.
    	PdfDictionary parms = new PdfDictionary();
		parms.put(PdfName.COLUMNS, new PdfNumber(sealInfo.getWidth()));
		parms.put(PdfName.ROWS, new PdfNumber(sealInfo.getHeight()));
		parms.put(PdfName.COLORS, new PdfNumber(3));
		img.put(PdfName.DECODEPARMS,parms);
		img.put(PdfName.FILTER, PdfName.FLATEDECODE);
		// Length is the size of the compressed bytes as stored, not the size of the decoded
		// pixels.
		img.put(PdfName.LENGTH, new PdfNumber(bs.length));
    	return img;
	}
}
