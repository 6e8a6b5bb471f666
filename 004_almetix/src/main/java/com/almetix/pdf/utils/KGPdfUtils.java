/*
 * Computes message digests over PDF content for electronic-seal checks and reads seal metadata.
 * calculatePdfHash4Elec feeds each page's raw content bytes, then one timestamp line per ordinary
 * annotation, into a single KGMessageDigest. calc10NewHash digests a business number, optionally
 * whole filtered objects via HashPDFDoc10, then the geometry, appearance and image bytes of a seal
 * and its child seals, then its base info stream, and returns hex. The calculatePdfDoc104Elec
 * overloads delegate to HashPDFDoc10. parseSeal decodes a seal's base info into key/value pairs,
 * and RotationXY maps a point into a rotated page's coordinates.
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
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.kg.bouncycastle.util.encoders.Hex;

public class KGPdfUtils {

	/**
	 * 计算pdf摘要哈希值
	 */
	public static byte[] calculatePdfHash4Elec(PdfReader reader) {
		return calculatePdfHash4Elec(reader, new KGDefaultMessageDigest());
	}

	/**
	 * Digest order is fixed: pages 1..n, and for each page its content bytes first, then one line
	 * per annotation that is not skipped. Any exception, including a malformed /M string, is
	 * rethrown as a RuntimeException.
	 */
	public static byte[] calculatePdfHash4Elec(PdfReader reader, KGMessageDigest messageDigest) {
		try {
			// 时间字符串在各注释及各页之间沿用上一次取得的值
			String m = null;
            // PdfReader numbers pages from 1, so the loop runs up to and including
            // getNumberOfPages().
            for (int k = 1; k <= reader.getNumberOfPages(); ++k) {
            	PdfDictionary page = reader.getPageN(k);
                PdfObject contentObject = page.get(PdfName.CONTENTS);
                byte[] hashMe = null;
                // When /Contents is an array, the streams' raw bytes are concatenated in array
                // order and passed to the digest as one block.
                if (contentObject instanceof PdfArray) {
                    PdfArray contentArray = (PdfArray) contentObject;
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int len = contentArray.size();
                    for (int i = 0; i < len; ++i) {
                        PRStream stream = (PRStream)contentArray.getAsStream(i);
                        // getStreamBytesRaw returns the stored, still-encoded bytes, so the hash
                        // depends on the stream's filter encoding as well as its operators.
                        byte[] b = PdfReader.getStreamBytesRaw(stream);
                        if (b != null) bout.write(b);
                    }
                    hashMe = bout.toByteArray();
                }else{
                	// Single-stream case; a page with no /Contents adds nothing to the digest for
                	// its content.
                	PRStream contentStream = (PRStream)page.getAsStream(PdfName.CONTENTS);
                	if (contentStream != null) hashMe = PdfReader.getStreamBytesRaw(contentStream);
                }
                if (hashMe != null) {
	                messageDigest.update(hashMe);
                }

                PdfDictionary pod = reader.getPageN(k);
				PdfArray annots = pod.getAsArray(PdfName.ANNOTS);
                //2.摘要
                if (null != annots) {
					for (int i = 0; i < annots.size(); i++) {
						PdfDictionary fdict = annots.getAsDict(i);
						if(null == fdict){
							continue;
						}
						// Signature fields (/FT /Sig) and seal annotations are left out of the
						// digest, so their presence does not change the result.
						PdfName ft = fdict.getAsName(PdfName.FT);
						if (ft != null && ft.equals(PdfName.SIG)) {
							 continue;
						}
						PdfName subtype = fdict.getAsName(PdfName.SUBTYPE);
						if(null !=subtype && KGElectronicSealName.SEAL.equals(subtype)){
							continue;
						}
						// m is not reset per annotation or page: an annotation without /M reuses
						// the last /M seen anywhere earlier in the document.
						PdfString mString = fdict.getAsString(PdfName.M);
						if(mString !=null){
							m = mString.toString();
						}
						//2.1时间
						if (null != m) {
							// Assumes the PDF date form D:YYYYMMDDHHmmSS; e.g. "D:20230415123045"
							// yields "2023-4-0 12:30:45:0\r\n", since Integer drops leading zeros
							// and day is written as 0.
							Integer year =Integer.valueOf(m.substring(2, 6));
							Integer month =Integer.valueOf(m.substring(6, 8));
							Integer day =0;
							Integer hour =Integer.valueOf(m.substring(10, 12));
							Integer minute =Integer.valueOf(m.substring(12, 14));
							Integer second =Integer.valueOf(m.substring(14, 16));
							StringBuilder res =new StringBuilder();
							res.append(year.toString()).append("-").append(month.toString()).append("-").append(day.toString()).append(" ");
							res.append(hour.toString()).append(":").append(minute.toString()).append(":").append(second.toString()).append(":").append("0\r\n");
							messageDigest.update(res.toString().getBytes("GBK"));
						}else{
							// Reached only while no annotation so far in the document has had an
							// /M entry.
							messageDigest.update("Error\r\n".getBytes("GBK"));
						}
					}
				}
            }
			return messageDigest.digest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passes a null reader and hashFull false, so the objectFilter loop is skipped and the
	 * appearance stream bytes are not hashed.
	 */
	@Deprecated
	public static String calc10NewHash(PdfDictionary onDict, String bizNo, KGMessageDigest messageDigest) throws IOException {
        return calc10NewHash(null,onDict,bizNo,messageDigest,false,null);
    }

    /**
     * Digest order: bizNo, filtered objects when hashFull, the main seal, its child seals, then
     * the base info stream; the result is lower-case hex. bizNo is encoded with the platform
     * default charset, and objectFilter must be non-null when hashFull is true.
     */
    public static String calc10NewHash(PdfReader pdfReader, PdfDictionary onDict, String bizNo, KGMessageDigest messageDigest,boolean hashFull,LinkedHashMap<Integer, PdfIndirectReference> objectFilter) throws IOException {

        messageDigest.update(bizNo.getBytes());


        if(hashFull){
            // LinkedHashMap iteration follows insertion order, so the caller's insertion order
            // fixes the digest order; the Integer keys are not used here.
            for (Map.Entry<Integer, PdfIndirectReference>  entry : objectFilter.entrySet()) {

                PdfIndirectReference currentIndirectReference = entry.getValue();

                // 取得（间接）对象
                PdfObject obj = PdfReader.getPdfObject(currentIndirectReference);
                HashPDFDoc10.hashObject(obj, 2,false,pdfReader,messageDigest,hashFull,null);
            }
        }


        // 骑缝章
        updateSealDigest(onDict, messageDigest,hashFull);
        PdfArray childArray = onDict.getAsArray(KGElectronicSealName.CHILDLIST);
        if (childArray != null) {

            // Starts at 1 and steps by 2, so only odd slots are read as indirect references to
            // child seal dictionaries; e.g. size 6 visits indexes 1, 3 and 5.
            for (int index = 1; index < childArray.size(); index = index + 2) {
                updateSealDigest(
                        (PdfDictionary) PdfReader.getPdfObject((PRIndirectReference) childArray.getAsIndirectObject(index)), messageDigest,hashFull);
            }
        }

        // 更新印章基本信息
        PdfDictionary infoDict = onDict.getAsDict(PdfName.INFO);
        // Uses getStreamBytes, the decoded bytes, unlike the raw bytes hashed for appearances and
        // images.
        PRStream infoStream = (PRStream) infoDict.getAsStream(KGElectronicSealName.BASEINFO);
        messageDigest.update(PdfReader.getStreamBytes(infoStream));
        return new String(Hex.encode(messageDigest.digest()));
    }

    /**
     * Expects /Rect, /AP /N with /BBox and /Matrix, and /Resources /XObject to be present; a
     * missing one ends in a NullPointerException.
     */
    private static void updateSealDigest(PdfDictionary onDict, KGMessageDigest messageDigest,boolean hashFull) throws IOException {

        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale; e.g. Rect [0
        // 0 100.5 50] hashes as "0.00 0.00 100.50 50.00".
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // ------------- 更新rect -------------
        PdfArray rect = onDict.getAsArray(PdfName.RECT);
        messageDigest.update((df.format(rect.getAsNumber(0).floatValue()) + " " + df.format(rect.getAsNumber(1).floatValue())
                + " " + df.format(rect.getAsNumber(2).floatValue()) + " " + df.format(rect.getAsNumber(3).floatValue()))
                .getBytes());

        // ------------- 更新bbox -------------
        PdfDictionary apNDict = onDict.getAsDict(PdfName.AP);
        // getAsStream returns a PdfStream, which is a PdfDictionary, so the appearance stream's
        // dictionary keys are read directly.
        PdfDictionary stream = apNDict.getAsStream(PdfName.N);

        PdfArray bbox = stream.getAsArray(PdfName.BBOX);
        messageDigest.update(
                (df.format(bbox.getAsNumber(0).floatValue()) + " " + df.format(bbox.getAsNumber(1).floatValue()) + " "
                        + df.format(bbox.getAsNumber(2).floatValue()) + " " + df.format(bbox.getAsNumber(3).floatValue()))
                        .getBytes());

        // ------------- 更新matrix -------------
        PdfArray matrix = stream.getAsArray(PdfName.MATRIX);
        // Matrix entries are truncated to int, so [1 0 0 1 0 0] hashes as "1 0 0 1 0 0" and a 0.5
        // scale is hashed as 0.
        messageDigest.update((matrix.getAsNumber(0).intValue() + " " + matrix.getAsNumber(1).intValue() + " "
                + matrix.getAsNumber(2).intValue() + " " + matrix.getAsNumber(3).intValue() + " "
                + matrix.getAsNumber(4).intValue() + " " + matrix.getAsNumber(5).intValue()).getBytes());

        // Relies on the /N stream having been reached through an indirect reference, since its raw
        // bytes are fetched via getIndRef().
        if(hashFull){
            // 更新外观流的原始数据
            messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) PdfReader.getPdfObject(stream.getIndRef())));
        }

        // ------------- 更新图像数据 -------------
        PdfDictionary resourceDict = stream.getAsDict(PdfName.RESOURCES);
        // 取得form的内容数据，里面有集合的数据
        PdfDictionary xObject = resourceDict.getAsDict(PdfName.XOBJECT);
        // Throws when no image XObject is found at any nesting depth.
        byte[] imgData = findImageBytes(xObject);
        if (imgData == null) {
            throw new RuntimeException("找不到印章数据");
        }
        messageDigest.update(imgData);
    }

    /**
     * Depth-first search: the first entry whose stream has /Subtype /Image returns its raw bytes;
     * any other entry is treated as a form and searched through its own /Resources /XObject.
     * "First" follows the dictionary's key iteration order.
     */
    private static byte[] findImageBytes(PdfDictionary xObject) throws IOException {
        byte[] imgData = null;
        Set<Map.Entry<PdfName, PdfObject>> keyValSet = xObject.getKeyValSet();
        for (Map.Entry<PdfName, PdfObject> xObjectEntry : keyValSet) {
            // Each XObject value is assumed to be an indirect reference to a stream.
            PRIndirectReference value = (PRIndirectReference) xObjectEntry.getValue();
            PRStream xobjectStream = (PRStream) PdfReader.getPdfObject(value);

            PdfName subType = xobjectStream.getAsName(PdfName.SUBTYPE);
            if(subType != null && "/Image".equals(subType.toString())){
                imgData = PdfReader.getStreamBytesRaw(xobjectStream);
                break;
            }else{
                // 取得form的资源数据
                PdfDictionary resources = xobjectStream.getAsDict(PdfName.RESOURCES);
                // Reassigns the parameter; forms without an /XObject resource are skipped and the
                // scan moves to the next entry.
                xObject = resources.getAsDict(PdfName.XOBJECT);
                if(xObject == null){
                    continue;
                }
                imgData = findImageBytes(xObject);
                if(imgData != null){
                    break;
                }
            }
        }
        return imgData;
    }


	public static String calculatePdfDoc104Elec(PdfReader reader) {
		return calculatePdfDoc104Elec(reader,new KGDefaultMessageDigest());
    }
    
	@Deprecated
	public static String calculatePdfDoc104Elec(PdfReader reader,KGMessageDigest messageDigest) {
		return calculatePdfDoc104Elec(reader, messageDigest, false, null);
	}

	public static String calculatePdfDoc104Elec(PdfReader reader, KGMessageDigest messageDigest, boolean hashFull,LinkedHashMap<Integer, PdfIndirectReference> filterObject) {
		try {
			// Checked IOException from HashPDFDoc10 is rethrown unchecked.
			return HashPDFDoc10.getHash(reader,messageDigest,hashFull,filterObject);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Deprecated
	public static byte[] calculatePdfDoc104ElecByte(PdfReader reader,KGMessageDigest messageDigest) {
		try {
			return HashPDFDoc10.getHashByte(reader,messageDigest);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

	/**
	 * 获取印章的基本信息
	 */
	public static Map<String, String> parseSeal(PdfDictionary elecDict) throws IOException {

		// Stays null, and is returned as null, when the seal has no /Info dictionary.
		Map<String, String> baseInfoMap = null;
		PdfDictionary infoDict = elecDict.getAsDict(PdfName.INFO);
		if(infoDict != null){
			PdfNumber noProVersion = infoDict.getAsNumber(KGElectronicSealName.PROVERSION);
			PdfBoolean noUnicode = infoDict.getAsBoolean(KGElectronicSealName.UNICODE);
			PdfNumber hashTypeNumber = infoDict.getAsNumber(KGElectronicSealName.HASH_TYPE);
			boolean unicode = false;
			if(noUnicode != null){
				unicode = noUnicode.booleanValue();
			}

			// The decoded text is GBK unless /Info carries a true Unicode flag, in which case it
			// is UTF-16LE.
			String encode = "GBK";
			if(unicode){
				encode = "UTF-16LE";
			}

			PRStream infoStream = (PRStream) infoDict.getAsStream(KGElectronicSealName.BASEINFO);
			byte[] data = PdfReader.getStreamBytes(infoStream);
			KGBase64 decoder =new KGBase64();
			decoder.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
			// The stream bytes become a String with the platform default charset before decoding
			// with the alphabet set above.
			baseInfoMap = getBaseInfo(new String(decoder.decode(new String(data)),encode));

			// The PROVERSION number is required whenever /Info exists; hashType is added only if
			// present.
			baseInfoMap.put("proversion",String.valueOf(noProVersion.intValue()));

			if(hashTypeNumber != null){
				baseInfoMap.put("hashType", String.valueOf(hashTypeNumber.intValue()));
			}
		}
		return baseInfoMap;
	}


	/**
	 * Splits on CRLF and each line at its first '=', so "name=A=B" maps name to "A=B". Lines
	 * without '=' are ignored, and a repeated key keeps its last value.
	 */
	public static Map<String, String> getBaseInfo(String decodeBaseInfoStr) {

		Map<String, String> baseInfoMap = new HashMap<String, String>();

		String[] line = decodeBaseInfoStr.split("\r\n");
		int index ;
		for(int i = 0, n=line.length; i < n; i++){
			index = line[i].indexOf("=");
			if(index == -1)
				continue;
			baseInfoMap.put(line[i].substring(0, index), line[i].substring(index+1));
		}
		return baseInfoMap;
	}


	//0	横
	public static Map<String, Float> RotationXY(float x, float y, float rw, float rh, int pr) {
		//90     下边为X    长为rh    左边为Y  长为rw
		//180	横
		//270	上边为X    长为rh    右边为Y  长为rw
		Map<String, Float> xy = null;
		// Only 90, 180 and 270 transform; any other pr, including 0 or -90, returns the point
		// unchanged. With rw=600, rh=800 and point (100,200): 90 gives (200,500), 180 gives
		// (500,600), 270 gives (600,100).
		float nx = x;
		float ny = y;
		if(pr == 90){
			nx = y;
			ny = rw - x;
		}else if(pr == 180){
			nx = rw - x;
			ny = rh - y;
		}else if(pr == 270){
			nx = rh - y;
			ny = x;
		}
		xy = new HashMap<String, Float>();
		xy.put("x", nx);
		xy.put("y", ny);
		return xy;
	}


}
