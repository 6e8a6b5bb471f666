/*
 * Builds document hashes for electronic seals and decodes seal information. calculatePdfHash4Elec
 * digests each page's raw content bytes, then one timestamp line for each annotation that is
 * neither a signature field nor a seal. calculatePdfDoc104Elec hands the work to HashPDFDoc10 and
 * wraps its IOException. parseSeal reads a seal annotation's /Info dictionary, decodes its
 * base-info stream and passes the text to getBaseInfo to be split into key/value pairs. The
 * overloads without a digest argument create a new KGDefaultMessageDigest on each call.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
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
import java.util.HashMap;
import java.util.Map;

public class KGPdfUtils {
	
	public static byte[] calculatePdfHash4Elec(PdfReader reader) {
		return calculatePdfHash4Elec(reader, new KGDefaultMessageDigest());
	}

	public static byte[] calculatePdfHash4Elec(PdfReader reader,KGMessageDigest messageDigest) {
		try {
			// createTime is kept outside the page loop, so an annotation without /M reuses the
			// last /M seen on any earlier annotation. "Error\r\n" is written only for annotations
			// that come before the first /M.
			String createTime = null;
			for (int k = 1; k <= reader.getNumberOfPages(); k++) {
				PdfDictionary pdfDictionary = reader.getPageN(k);
				PdfObject pdfObject = pdfDictionary.get(PdfName.CONTENTS);
				byte[] content = null;
				// The raw bytes of each stream in a content array are joined in order and digested
				// as one block, while a single content stream is digested directly.
				if (pdfObject instanceof PdfArray) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					PdfArray arrays = (PdfArray) pdfObject;
					for (int i = 0; i < arrays.size(); i++) {
						byte[] cont = PdfReader
								.getStreamBytesRaw((PRStream) arrays
										.getAsStream(i));
						if (cont != null) {
							out.write(cont);
						}
					}
					content = out.toByteArray();
				} else {
					PRStream stream = (PRStream) pdfDictionary
							.getAsStream(PdfName.CONTENTS);
					if (stream != null) {
						content = PdfReader.getStreamBytesRaw(stream);
					}
				}
				if (content != null) {
					messageDigest.update(content);
				}
				// 获取本页所有注释
				PdfArray annots = reader.getPageN(k).getAsArray(PdfName.ANNOTS);
				if (annots != null) {
					for (int j = 0; j < annots.size(); j++) {
						PdfDictionary annot = annots.getAsDict(j);
						if (annot != null) {
							PdfName ft = annot.getAsName(PdfName.FT);
							if (ft != null && ft.equals(PdfName.SIG))
								continue;
							PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
							if (subtype != null
									&& (KGElectronicSealName.SEAL)
											.equals(subtype)) {
								continue;
							}
							PdfString modifTime = annot
									.getAsString(PdfName.M);
							if (modifTime != null) {
								createTime = modifTime.toString();
							}
							String s1;
							if (createTime != null) {
								// The time string is cut at fixed offsets: year 2-5, month 6-7,
								// hour 10-11, minute 12-13 and second 14-15. The day is never read
								// and is always written as "-0". Integer.valueOf drops leading
								// zeros, so a month field "05" prints as "5". A string shorter
								// than 16 characters throws, and the exception surfaces as a
								// RuntimeException.
								Integer year = Integer.valueOf(createTime
										.substring(2, 6));
								Integer month = Integer.valueOf(createTime
										.substring(6, 8));
								Integer hour = Integer.valueOf(createTime
										.substring(10, 12));
								Integer minute = Integer.valueOf(createTime
										.substring(12, 14));
								Integer second = Integer.valueOf(createTime
										.substring(14, 16));
								s1 = year.toString() + "-" + month.toString()
										+ "-0" + " " + hour.toString() + ":"
										+ minute.toString() + ":"
										+ second.toString() + ":0\r\n";

							} else
								s1 = "Error\r\n";
							// Each annotation line is digested as GBK bytes right after the page's
							// content bytes.
							messageDigest.update(s1.getBytes("GBK"));
						}
					}
				}
			}

			return messageDigest.digest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String calculatePdfDoc104Elec(PdfReader reader) {
		return calculatePdfDoc104Elec(reader, new KGDefaultMessageDigest());
	}

	public static String calculatePdfDoc104Elec(PdfReader reader,KGMessageDigest messageDigest) {
		try {
			return HashPDFDoc10.getHash(reader,messageDigest);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static Map<String, String> parseSeal(PdfDictionary annot) throws IOException {
		Map<String, String> map = null;
		// 印章基本信息
		PdfDictionary info = annot.getAsDict(PdfName.INFO);
		// The result is null when the annotation has no /Info dictionary.
		if (info != null) {
			// 印章信息数据结构版本号
			PdfNumber proversion = info.getAsNumber(KGElectronicSealName.PROVERSION);
			
			PdfBoolean unicode = info.getAsBoolean(KGElectronicSealName.UNICODE);
			boolean isUnicode = false;
			if (unicode != null) {
				isUnicode = unicode.booleanValue();
			}
			// The UNICODE flag set to true selects UTF-16LE for the decoded text; otherwise GBK is
			// used.
			String charSet = "GBK";
			if (isUnicode) {
				charSet = "UTF-16LE";
			}
			PRStream baseInfo = (PRStream) info.getAsStream(KGElectronicSealName.BASEINFO);
			byte []baseInfob = PdfReader.getStreamBytes(baseInfo);
			KGBase64 base64 = new KGBase64();
			base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
			// The stream bytes are filter-decoded, Base64-decoded with the table set above, and
			// then turned into text with the chosen charset.
			String sealDetail = new String(base64.decode(new String(baseInfob)), charSet);
			map = getBaseInfo(sealDetail);
			// The structure version is stored under "proversion", replacing any key of the same
			// name from the base info.
			map.put("proversion", String.valueOf(proversion.intValue()));
		}
		return map;
	}

	/**
	 * 解析基本信息
	 */
	public static Map<String,String> getBaseInfo(String text) {
		// The text is split on CRLF, and each line splits at its first '=', so "A=B=C" gives key
		// "A" and value "B=C". Lines without '=' are skipped, and a repeated key keeps its last
		// value.
		Map<String, String> map = new HashMap<String, String>();
		for (String str : text.split("\r\n")) {
			final int index = str.indexOf("=");
			if(index == -1)
				continue;
			map.put(str.substring(0, index), str.substring(index + 1));
		}
		return map;
	}
	
}
