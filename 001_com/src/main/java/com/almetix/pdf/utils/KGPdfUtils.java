/*
 * Computes digests over PDF content for electronic seals, and reads seal metadata out of
 * annotation dictionaries. The page-level hash feeds one KGMessageDigest in page order: each
 * page's raw content stream bytes, then a time line for each annotation that is neither a
 * signature field nor a seal. calc10NewHash digests a given MD5 string, optionally some referenced
 * objects, the seal annotation and its children, then the seal's base-info stream. calcAnnotHash
 * and getImageData supply the bytes for each annotation. parseSeal decodes the base-info stream
 * into key/value pairs through getBaseInfo, and RotationXY maps a point on a rotated page.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.kg.bouncycastle.util.encoders.Hex;

public class KGPdfUtils {

	/**
	 * Uses a fresh KGDefaultMessageDigest, so each call starts from an empty digest state.
	 */
	public static byte[] calculatePdfHash4Elec(PdfReader pdfReader) {
		return calculatePdfHash4Elec(pdfReader,new KGDefaultMessageDigest());
	}

	public static byte[] calculatePdfHash4Elec(PdfReader pdfReader,KGMessageDigest messageDigest) {
		try {
			// Declared outside the page loop, so an annotation without /M reuses the last /M value
			// seen, even one from an earlier page; only before the first /M does the Error line
			// get digested.
			String createTime = null;

			// PdfReader numbers pages from 1, so k runs from 1 up to the page count inclusive.
			for (int k = 1; k <= pdfReader.getNumberOfPages(); ++k) {
				PdfDictionary pdfDictionary = pdfReader.getPageN(k);

				PdfObject pobj = pdfDictionary.get(PdfName.CONTENTS);
				byte[] content = null;
				// 计算页面数据
				if (pobj instanceof PdfArray) {
					// /Contents may be an array of streams; their raw, still-encoded bytes are
					// concatenated in array order so the digest sees one block per page.
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					PdfArray a = (PdfArray) pobj;
					for (int i = 0; i < a.size(); ++i) {
						byte[] contentPer = PdfReader.getStreamBytesRaw((PRStream) a.getAsStream(i));
						if (contentPer != null)
							stream.write(contentPer);
					}
					content = stream.toByteArray();
				} else {
					content = PdfReader.getStreamBytesRaw((PRStream) pdfDictionary.getAsStream(PdfName.CONTENTS));
				}

				if (content != null)
					messageDigest.update(content);

				// 计算注释数据
				PdfArray annots = pdfReader.getPageN(k).getAsArray(PdfName.ANNOTS);
				if (annots != null) {
					for (int j = 0; j < annots.size(); ++j) {
						PdfDictionary annot = annots.getAsDict(j);

						if (annot != null) {
							PdfName fieldType = annot.getAsName(PdfName.FT);
							// Signature fields (/FT /Sig) and annotations whose /Subtype equals
							// the seal name are excluded, so only other annotations add a time
							// line.
							if (fieldType == null || !fieldType.equals(PdfName.SIG)) {

								fieldType = annot.getAsName(PdfName.SUBTYPE);
								if (fieldType == null || !KGElectronicSealName.SEAL.equals(fieldType)) {// 排除
																										// 普通印章
									PdfString ms = annot.getAsString(PdfName.M);
									if (ms != null) {
										createTime = ms.toString();
									}

									String timeLine;
									if (createTime != null) {
										// Fixed offsets into the /M string: characters 2-5, 6-7,
										// 10-11, 12-13 and 14-15 are read, while 8-9 are not; a
										// string shorter than 16 characters throws, and the outer
										// catch rethrows it as a RuntimeException.
										Integer y = Integer.valueOf(createTime.substring(2, 6));
										Integer m = Integer.valueOf(createTime.substring(6, 8));
										Integer d = Integer.valueOf(createTime.substring(10, 12));
										Integer h = Integer.valueOf(createTime.substring(12, 14));
										Integer s = Integer.valueOf(createTime.substring(14, 16));
										// Integer.valueOf drops leading zeros, so a field 05
										// appears as 5; fixed text surrounds the five numbers and
										// the line ends in CRLF.
										timeLine = y.toString()+"-"+ m.toString()+"-0 "+ d.toString()+":"+ h.toString()+":"+ s.toString()+":0"+"\r\n";
									} else {
										timeLine = "Error" + "\r\n";
									}

									// The line is encoded in GBK before hashing, so the digest
									// depends on this charset.
									messageDigest.update(timeLine .getBytes("GBK"));
								}

							}
						}
					}
				}
			}
			// One digest covers all pages; any exception raised above is wrapped in a
			// RuntimeException.
			return messageDigest.digest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * @param annot
	 * @param strMd5
	 * @param messageDigest
	 * @throws IOException
	 * @see HashPDFDoc10
	 */
	@Deprecated
	public static String calc10NewHash(PdfDictionary annot, String strMd5, KGMessageDigest messageDigest) throws IOException {

		// Passes no reader, no stream digesting and no reference map; with digestStream false the
		// map is never read, so null is accepted.
		return calc10NewHash(null, annot, strMd5, messageDigest, false, null);
	}

	/**
	 * @param reader
	 *            不负责关闭流
	 * @param strMd5
	 * @throws IOException
	 * @see HashPDFDoc10
	 */
	public static String calc10NewHash(PdfReader reader, PdfDictionary annot, String strMd5, KGMessageDigest messageDigest,boolean digestStream,LinkedHashMap<Integer, PdfIndirectReference> refsMap) throws IOException {

		// The supplied MD5 string, in the platform default charset, forms the first bytes of the
		// digest input.
		messageDigest.update(strMd5.getBytes());
		
		if(digestStream){
			// refsMap must be non-null when digestStream is true; LinkedHashMap keeps insertion
			// order, which fixes the order in which objects enter the digest.
			for (Map.Entry<Integer, PdfIndirectReference> entry : refsMap.entrySet()) {
				PdfIndirectReference ref = entry.getValue();

				PdfObject refObj = PdfReader.getPdfObject(ref);

				HashPDFDoc10.hashObject(refObj, 2, false, reader, messageDigest, digestStream, null);
			}
		}
		
		calcAnnotHash(annot, messageDigest,digestStream);

		PdfArray childlist = annot.getAsArray(KGElectronicSealName.CHILDLIST);
		if (childlist != null) {
			// Only odd indices are read, each cast to an indirect reference to a child annotation
			// dictionary; for a /ChildList of size 4, i takes 1 and 3.
			for (int i = 1; i < childlist.size(); i += 2) {
				PRIndirectReference annotRef = (PRIndirectReference) childlist.getAsIndirectObject(i);
				PdfDictionary annotDic = (PdfDictionary) PdfReader.getPdfObject(annotRef);

				// 生成注释行md5码
				calcAnnotHash(annotDic, messageDigest,digestStream);
			}
		}

		// /Info and its base-info stream are required here; the decoded stream bytes are digested
		// last.
		PdfDictionary info = annot.getAsDict(PdfName.INFO);
		PRStream baseInfo = (PRStream) info.getAsStream(KGElectronicSealName.BASEINFO);

		byte[] baseInfob = PdfReader.getStreamBytes(baseInfo);

		messageDigest.update(baseInfob);

		// Returned as hex text of the final digest.
		return new String(org.kg.bouncycastle.util.encoders.Hex.encode(messageDigest.digest()));
	}

	/**
	 * Feeds one annotation into the digest in a fixed order: /Rect, the normal appearance's /BBox
	 * and /Matrix, optionally the appearance stream's raw bytes, then the first image found under
	 * its resources. /Rect, /AP, /N, /BBox, /Matrix and /Resources must all be present.
	 */
	private static void calcAnnotHash(PdfDictionary annot, KGMessageDigest messageDigest,boolean digestStream)
			throws IOException {
		// Two decimals, e.g. 100 becomes 100.00 and 12.5 becomes 12.50; the default locale
		// supplies the decimal separator.
		DecimalFormat df = new DecimalFormat("0.00");
		// 生成注释行md5码
		PdfArray rect = annot.getAsArray(PdfName.RECT);
		String annotRect =df.format(rect.getAsNumber(0).floatValue())+" "+df.format(rect.getAsNumber(1).floatValue())+" "+df.format(rect.getAsNumber(2).floatValue())+" "+df.format(rect.getAsNumber(3).floatValue());
		
		messageDigest.update(annotRect.getBytes());

		PdfDictionary n = annot.getAsDict(PdfName.AP).getAsStream(PdfName.N);
		PdfArray bboxArray = n.getAsArray(PdfName.BBOX);
		String bbox = df.format(bboxArray.getAsNumber(0).floatValue()) + " "
				+ df.format(bboxArray.getAsNumber(1).floatValue()) + " "
				+ df.format(bboxArray.getAsNumber(2).floatValue()) + " "
				+ df.format(bboxArray.getAsNumber(3).floatValue());
		messageDigest.update(bbox.getBytes());
		
		PdfArray matrixArray = n.getAsArray(PdfName.MATRIX);
		// Matrix entries are truncated to ints, so a scale of 0.5 is digested as 0; only integer
		// parts affect the hash.
		String matrix = matrixArray.getAsNumber(0).intValue() + " " + matrixArray.getAsNumber(1).intValue()
				+ " " + matrixArray.getAsNumber(2).intValue() + " " + matrixArray.getAsNumber(3).intValue()
				+ " " + matrixArray.getAsNumber(4).intValue() + " " + matrixArray.getAsNumber(5).intValue();
		messageDigest.update(matrix.getBytes());
		
		if(digestStream){// 同时计算外观流的原始数据
			// The appearance stream is fetched through its indirect reference so that its raw
			// encoded bytes are digested.
			PRStream stream = (PRStream)PdfReader.getPdfObject(n.getIndRef());
			messageDigest.update(PdfReader.getStreamBytesRaw(stream));
		}

		PdfDictionary xobject = n.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);

		byte[] img0Bytes = getImageData(xobject);
		if (img0Bytes != null) {
			messageDigest.update(img0Bytes);
		} else {
			// An appearance without any image XObject aborts the hash.
			throw new RuntimeException("找不到印章数据");
		}
	}

	/**
	 * Depth-first search: returns the raw bytes of the first /Image stream in key iteration order,
	 * otherwise recurses into each form's /Resources /XObject, and returns null when none is
	 * found. Every value must be an indirect reference to a stream, and non-image entries must
	 * carry /Resources.
	 */
	private static byte[] getImageData(PdfDictionary xobject) throws IOException {
		byte[] imageData = null;

		Set<Map.Entry<PdfName, PdfObject>> set = xobject.getKeyValSet();
		for (Iterator<Map.Entry<PdfName, PdfObject>> iterator = set.iterator(); iterator.hasNext();) {
			Map.Entry<PdfName, PdfObject> entry = iterator.next();
			PRIndirectReference indirect = (PRIndirectReference) entry.getValue();
			PRStream val = (PRStream) PdfReader.getPdfObject(indirect);
			PdfName subtype = val.getAsName(PdfName.SUBTYPE);

			if (subtype != null && "/Image".equals(subtype.toString())) {
				imageData = PdfReader.getStreamBytesRaw(val);
				break;
			} else {
				PdfDictionary reDictionary = val.getAsDict(PdfName.RESOURCES);
				PdfDictionary _xobject = reDictionary.getAsDict(PdfName.XOBJECT);
				if (_xobject == null)
					continue;
				imageData = getImageData(_xobject);
				if (imageData != null) {
					break;
				}
			}
		}
		return imageData;
	}

	/**
	 * Uses a new default digest and the deprecated overload, which turns stream digesting off.
	 */
	public static String calculatePdfDoc104Elec(PdfReader pdfReader) {
		return calculatePdfDoc104Elec(pdfReader,new KGDefaultMessageDigest());
	}

	@Deprecated
	public static String calculatePdfDoc104Elec(PdfReader pdfReader,KGMessageDigest messageDigest) {
		return calculatePdfDoc104Elec(pdfReader, messageDigest, false, null);
	}

	/**
	 * @param pdfReader
	 * @param messageDigest
	 * @param digestStream
	 * @param refsMap
	 */
	public static String calculatePdfDoc104Elec(PdfReader pdfReader,KGMessageDigest messageDigest,boolean digestStream,LinkedHashMap<Integer, PdfIndirectReference> refsMap) {

		try {
			// HashPDFDoc10 walks the document; IOException is wrapped so callers need not declare
			// it.
			String hash = HashPDFDoc10.getHash(pdfReader,messageDigest,digestStream,refsMap);

			return hash;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	
	@Deprecated
	public static byte[] calculatePdfDoc104ElecByte(PdfReader pdfReader,KGMessageDigest messageDigest) {

		try {
			byte[] hash1 = HashPDFDoc10.getHashByte(pdfReader,messageDigest);

			return hash1;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

	}
	/**
	 * 解析印章数据,为空说明不是印章
	 * @see KGElectronicSealName
	 * @param annot
	 */
	public static Map<String, String> parseSeal(PdfDictionary annot)throws IOException{

		// Stays null when the annotation has no /Info, which is how callers tell that an
		// annotation is not a seal.
		Map<String, String> map = null;

		PdfDictionary info = annot.getAsDict(PdfName.INFO);

		if (info != null) {
			PdfNumber proversion = info.getAsNumber(KGElectronicSealName.PROVERSION);
			PdfBoolean unicode = info.getAsBoolean(KGElectronicSealName.UNICODE);
			PdfNumber hashType = info.getAsNumber(KGElectronicSealName.HASH_TYPE);

			boolean isUnicode = false;
			if(unicode!=null){
				isUnicode = unicode.booleanValue();
			}
			// /Unicode true selects UTF-16LE; otherwise the decoded base-info text is read as GBK.
			String charSet = "GBK";
			if(isUnicode){
				charSet = "UTF-16LE";
			}
			PRStream baseInfo = (PRStream) info.getAsStream(KGElectronicSealName.BASEINFO);

			byte[] baseInfob = PdfReader.getStreamBytes(baseInfo);

			KGBase64 base64 = new KGBase64();
			base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
			// The stream bytes are Base64-decoded with the custom table set above, then the result
			// is read in charSet.
			String sealDetail = new String(base64.decode(new String(baseInfob)),charSet);
			
			map = getBaseInfo(sealDetail);
			// /ProVersion must be present once /Info exists; hashType is added only when present.
			map.put("proversion",String.valueOf(proversion.intValue()));
			if(hashType!=null){
				map.put("hashType",String.valueOf(hashType.intValue()));
			}
		}
		return map;
	}

	/**
	 * Splits on CRLF and splits each line at its first '=', e.g. a=b=c maps a to b=c; lines
	 * without '=' are skipped, and a repeated key keeps its last value.
	 */
	public static Map<String, String> getBaseInfo(String string) {
		Map<String, String> map = new HashMap<String, String>();

		String[] strings = string.split("\r\n");
		for (String str : strings) {
			int indx = str.indexOf("=");
			if(indx==-1){
				continue;
			}
			map.put(str.substring(0, indx), str.substring(indx + 1));
		}


		return map;
	}
	
	/**
	 * Maps a point for a page rotated by 90, 180 or 270 degrees using the page width and height;
	 * any other angle returns the point unchanged. For 90, (10, 20) on width 600 becomes (20,
	 * 590).
	 */
	public static Map<String, Float> RotationXY(float x,float y,float pagebW,float pagebH,int cropAngle){
		Map<String, Float> map = new HashMap<String, Float>();
		
		float tmpx=0f;
		float tmpy=0f;
		
		if( cropAngle==90){
			tmpx = y;
			tmpy =  pagebW-x;
			x = tmpx;
			y = tmpy;
		}
		
		else if(cropAngle==180){
			tmpx = pagebW-x;
			tmpy =  pagebH-y;
			x = tmpx;
			y = tmpy;
		}
		else if(cropAngle==270){
			tmpx = pagebH-y;
			tmpy =  x;
			x = tmpx;
			y = tmpy;
		}

		map.put("x", x);
		map.put("y", y);

		return map;
	}

}
