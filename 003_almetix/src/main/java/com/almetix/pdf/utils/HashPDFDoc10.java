/*
 * Computes a digest of a PDF's content by hashing each page separately and then hashing a text
 * summary of all the page hashes. For each page, hashPageByIndex feeds three things into the
 * shared KGMessageDigest: the content streams, the annotations other than seal annotations and
 * signature fields, and the page resources. It then digests them and encodes the result with a
 * custom Base64 table. hashObject writes PDF objects in a fixed text form, so equal object trees
 * give equal bytes. One digest object accumulates every page in turn and then the summary, so the
 * order of calls determines the result.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.RandomAccessFileOrArray;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.kg.bouncycastle.util.encoders.Hex;

public class HashPDFDoc10 {
	private static final String CHARSET = "GBK";
	/**
	 * The custom alphabet used for every Base64 output in this class; base64 and debase64 must
	 * share it for values to round-trip.
	 */
	private static final String BASE64_TABLE = "gx74KW1roM9qwzPFVOBLSlYaeyncdNbI=JfUCQRHtj2+Z05vshXi3GAEuT/m8Dpk6";
	/**
	 * Indexed by hashObject's version (0 to 2; this class passes 2): whether a space may precede
	 * the first array element.
	 */
	private static final boolean[] firstSpaces = { false, true, false };
	/**
	 * Maps a PdfObject.type() code to a column of the two space tables; for example, type code 5
	 * maps to column 6 and code 2 to column 1. A code above 10 would fall outside this array.
	 */
	private static final int[] objType = { 0, 0, 1, 3, 4, 6, 7, 8, 5, 0, 9 };
	/**
	 * One row per version and one column per mapped type: whether a space is written before a
	 * value, either an array element or a dictionary value.
	 */
	private static final boolean[][] prnLSpaces = {
			{ true, true, true, true, true, true, true, true, true, true },
			{ true, true, true, false, false, true, true, true, true, true },
			{ true, true, true, false, false, true, false, false, false, true } };
	/**
	 * Same layout: whether the element just written lets a space come before the next array
	 * element.
	 */
	private static final boolean[][] prnRSpaces = {
			{ true, true, true, true, true, true, true, true, true, true },
			{ true, true, true, false, true, true, true, true, true, true },
			{ true, true, true, false, true, true, false, false, false, true } };

	/**
	 * 对PDF进行HASH
	 * 
	 * @param reader
	 *            PDF文档
	 * @param messageDigest
	 *            摘要计算工具
	 * @return 返回PDF摘要
	 */
	public static byte[] getHashByte(PdfReader reader, KGMessageDigest messageDigest) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		Map<String, Integer> map = new HashMap<String, Integer>();
		// Pages are numbered from 1. Each page adds its /ID string if it has one, then "$", its
		// hash text and CRLF, in page order.
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			PdfDictionary page = reader.getPageN(i);
			PdfString id = page.getAsString(PdfName.ID);
			int value = 0;
			if (id != null) {
				// An ID that was already seen gets a counter suffix: with two pages whose ID is A,
				// the second is written as A1.
				if (map.containsKey(id.toString())) {
					value = map.get(id.toString()).intValue() + 1;
					id = new PdfString(id.toString() + String.valueOf(value));
				}
				byte[] data = id.getBytes();
				byteArrayOutputStream.write(data);
			}
			String str = hashPageByIndex(i, reader, messageDigest);
			// The per-page line is encoded as GBK before it is buffered.
			byteArrayOutputStream.write(("$" + str + "\r\n").getBytes(CHARSET));
			if (id != null) {
				map.put(id.toString(), value);
			}
		}
		// The final digest covers the concatenated summary, not the page content directly.
		messageDigest.update(byteArrayOutputStream.toByteArray());
		return messageDigest.digest();
	}

	/**
	 * 使用自定义码表进行BASE64编码
	 * 
	 * @param hash
	 *            待编码的数据
	 * @return 编码后的字符串
	 */
	public static String base64(byte[] hash) {
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(BASE64_TABLE);
		return base64.encode(hash);
	}

	/**
	 * 使用自定义码表进行BASE64解码
	 * 
	 * @param strMD5
	 *            待解码的字符串
	 * @return 解码后的数据
	 */
	public static byte[] debase64(String strMD5) {
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(BASE64_TABLE);
		return base64.decode(strMD5);
	}

	/**
	 * 对PDF进行HASH
	 * 
	 * @param reader
	 *            PDF文档
	 * @param messageDigest
	 *            摘要计算工具
	 * @return 返回PDF摘要转换为BASE64字符串
	 */
	public static String getHash(PdfReader reader, KGMessageDigest messageDigest) throws IOException {
		byte[] hash = getHashByte(reader, messageDigest);
		return base64(hash);
	}

	private static String hashPageByIndex(int index, PdfReader reader, KGMessageDigest messageDigest)
			throws IOException {
		RandomAccessFileOrArray rf = reader.getSafeFile();
		PdfDictionary page = reader.getPageNRelease(index);
		try {
			// The reader's file is reopened to read the stream bytes and closed in finally, and
			// errors on close are ignored.
			rf.reOpen();
			PdfObject contents = PdfReader.getPdfObjectRelease(page.get(PdfName.CONTENTS));
			if (contents != null) {
				// A single content stream is hashed whole. A contents array adds each of its
				// streams in array order and skips items that are not streams.
				if (contents.isStream())
					messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) contents, rf));
				else if (contents.isArray()) {
					PdfArray array = (PdfArray) contents;
					for (int k = 0; k < array.size(); ++k) {
						PdfObject item = PdfReader.getPdfObjectRelease(array.getPdfObject(k));
						if ((item != null) && (item.isStream()))
							messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) item, rf));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				rf.close();
			} catch (Exception e) {
				
			}
		}

		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		if (annots != null) {
			// Annotations are walked from last to first, so their order in /Annots affects the
			// hash.
			for (int k = annots.size() - 1; k >= 0; --k) {
				PdfDictionary annot = annots.getAsDict(k);
				if (annot == null)
					continue;
				PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
				PdfName fttype = annot.getAsName(PdfName.FT);
				// Excluding seal annotations and signature fields means adding a seal or signature
				// does not change the page hash.
				if (new PdfName("GoldGrid:AddSeal").equals(subtype) || new PdfName("Sig").equals(fttype))
					continue;// 跳过印章注释和数字签名域
				// With version 2 and outRef false, indirect references add nothing to the hash.
				hashObject(annot, 2, false, reader, messageDigest);
			}
		}

		PdfDictionary resources = page.getAsDict(PdfName.RESOURCES);
		if (resources != null) {
			Set<PdfName> pdfNames = resources.getKeys();
			Iterator<PdfName> iterator = pdfNames.iterator();
			while (iterator.hasNext()) {
				PdfName pdfName = iterator.next();
				PdfObject o = PdfReader.getPdfObjectRelease(resources.get(pdfName));
				// Only array and dictionary resources are descended into, one level deep;
				// resources of other kinds contribute nothing.
				if (o.isArray()) {
					PdfArray ar = (PdfArray) o;
					for (int k = 0; k < ar.size(); ++k) {
						PdfObject objItem = PdfReader.getPdfObjectRelease(ar.getPdfObject(k));
						hashObject(objItem, 2, false, reader, messageDigest);
					}
				} else if (o.isDictionary()) {
					PdfDictionary dict = (PdfDictionary) o;
					Set<PdfName> dictPdfNames = dict.getKeys();
					Iterator<PdfName> dictIterator = dictPdfNames.iterator();
					while (dictIterator.hasNext()) {
						PdfName pdfName1 = dictIterator.next();
						PdfObject o1 = PdfReader.getPdfObjectRelease(dict.get(pdfName1));
						// Each entry value is hashed without its key.
						hashObject(o1, 2, false, reader, messageDigest);
					}
				}
			}
		}
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table(BASE64_TABLE);
		// This digest call finishes the page hash that began with the content streams.
		return base64.encode(messageDigest.digest());
	}

	private static void hashObject(PdfObject obj, int fver, boolean outRef, PdfReader reader,
			KGMessageDigest messageDigest) throws IOException {
		// The sign of fver is ignored; ver selects the row of the space tables and must be 0, 1 or
		// 2.
		int ver = Math.abs(fver);
		boolean backSpace = firstSpaces[ver];
		switch (obj.type()) {
		case PdfObject.BOOLEAN:
			PdfBoolean objBool = (PdfBoolean) obj;
			String sfmt = objBool.booleanValue() ? "true" : "false";
			messageDigest.update(sfmt.getBytes(CHARSET));
			break;
		case PdfObject.NUMBER:
			PdfNumber objNum = (PdfNumber) obj;
			// A number that carries an indirect reference is skipped.
			if (objNum.getIndRef() != null)
				break;
			sfmt = objNum.toString();
			// Decimals lose trailing zeros but keep at least one fractional digit: "1.500" becomes
			// "1.5", "2.000" becomes "2.0" and "1.25" stays as it is. Numbers without a dot are
			// written from intValue.
			int index = sfmt.indexOf('.');
			if (index != -1) {
				++index;
				for (int i = sfmt.length() - 1; i > index; --i) {
					if (sfmt.charAt(i) != '0') {
						index = i;
						break;
					}
				}
				sfmt = sfmt.substring(0, index + 1);
			} else
				sfmt = String.valueOf(objNum.intValue());
			messageDigest.update(sfmt.getBytes(CHARSET));
			break;
		case PdfObject.STRING:
			PdfString objStr = (PdfString) obj;
			byte[] bytefmt = objStr.getBytes();
			// A hex string is hashed as uppercase hex in angle brackets; for example, the bytes
			// 0xAB 0x01 give "<AB01>".
			if (objStr.isHexWriting()) {
				String st = "<";
				if (bytefmt.length > 0) {
					st += new String(Hex.encode(bytefmt)).toUpperCase();
				}
				st += ">";
				messageDigest.update(st.getBytes("ISO-8859-1"));
				break;
			}
			// A literal string is wrapped in parentheses with control characters and parentheses
			// escaped. A backslash falls through to default and so is written twice. Other
			// characters are encoded as ISO-8859-1.
			String st = objStr.toString();
			messageDigest.update(new byte[] { '(' });
			for (int k = 0; k < st.length(); ++k) {
				char cc = st.charAt(k);
				switch (cc) {
				case '\n':
					messageDigest.update(new byte[] { '\\', 'n' });
					break;
				case '\r':
					messageDigest.update(new byte[] { '\\', 'r' });
					break;
				case '\t':
					messageDigest.update(new byte[] { '\\', 't' });
					break;
				case '\b':
					messageDigest.update(new byte[] { '\\', 'b' });
					break;
				case '\f':
					messageDigest.update(new byte[] { '\\', 'f' });
					break;
				case '(':
					messageDigest.update(new byte[] { '\\', '(' });
					break;
				case ')':
					messageDigest.update(new byte[] { '\\', ')' });
					break;
				case '\\':
					messageDigest.update(new byte[] { '\\' });
				default:
					messageDigest.update(new String(new char[] { cc }).getBytes("ISO-8859-1"));
				}
			}
			messageDigest.update(new byte[] { ')' });
			break;
		case PdfObject.INDIRECT:
			// A reference adds its text only when outRef is true.
			if (outRef) {
				PdfIndirectReference objRef = (PdfIndirectReference) obj;
				messageDigest.update(objRef.toString().getBytes(CHARSET));
			}
			break;
		case PdfObject.NAME:
			PdfName objName = (PdfName) obj;
			String name = objName.toString();
			index = -1;
			// Each #xx escape in a name is decoded to its byte, except #2F and #20, which are kept
			// as written; for example, A#41 hashes as AA.
			while ((index = name.indexOf('#')) != -1) {
				String s = name.substring(0, index);
				messageDigest.update(s.getBytes("ISO-8859-1"));
				String hex = name.substring(index + 1, index + 3);
				if (hex.equalsIgnoreCase("2F")) {
					messageDigest.update(new byte[] { '#', '2', 'F' });
				} else if (hex.equals("20")) {
					messageDigest.update(new byte[] { '#', '2', '0' });
				} else {
					messageDigest.update(Hex.decode(hex));
				}
				name = name.substring(index + 3);
			}

			messageDigest.update(name.getBytes("ISO-8859-1"));
			break;
		case PdfObject.ARRAY:
			messageDigest.update("[".getBytes(CHARSET));
			PdfArray objArray = (PdfArray) obj;
			ArrayList<PdfObject> objs = objArray.getArrayList();
			for (PdfObject obj1 : objs) {
				// A space is written between array elements only when the previous element allows
				// one on its right and the current one allows one on its left. backSpace starts
				// from firstSpaces for this version.
				boolean bool = prnLSpaces[ver][objType[obj1.type()]];
				if (bool && backSpace) {
					messageDigest.update(" ".getBytes(CHARSET));
				}
				backSpace = prnRSpaces[ver][objType[obj1.type()]];
				hashObject(obj1, fver, outRef, reader, messageDigest);
			}
			messageDigest.update("]".getBytes(CHARSET));
			break;
		case PdfObject.DICTIONARY:
			messageDigest.update("<<".getBytes(CHARSET));
			PdfDictionary objDict = (PdfDictionary) obj;
			Set<Map.Entry<PdfName, PdfObject>> keyValSet = objDict.getKeyValSet();
			for (Map.Entry<PdfName, PdfObject> entry : keyValSet) {
				PdfName n = entry.getKey();
				hashObject(n, fver, outRef, reader, messageDigest);
				PdfObject o = entry.getValue();
				// Each entry is written as the key, a space if the value's type allows one, then
				// the value. A CRLF between entries is written only for version 0.
				if (prnLSpaces[ver][objType[o.type()]]) {
					messageDigest.update(new byte[] { ' ' });
				}
				hashObject(o, fver, outRef, reader, messageDigest);
				if (backSpace && ver == 0) {
					messageDigest.update("\r\n".getBytes(CHARSET));
				}
				backSpace = true;
			}
			messageDigest.update(">>".getBytes(CHARSET));
			break;
		case PdfObject.STREAM:
			PdfStream objStm = (PdfStream) obj;
			PdfDictionary objStmDict = new PdfDictionary();
			// A stream is hashed as its dictionary, then "stream" and CRLF, its raw bytes, and
			// CRLF with "endstream".
			objStmDict.merge(objStm);
			hashObject(objStmDict, fver, outRef, reader, messageDigest);
			messageDigest.update("stream\r\n".getBytes(CHARSET));
			RandomAccessFileOrArray rf = reader.getSafeFile();
			byte[] buffer = null;
			try {
				rf.reOpen();
				buffer = PdfReader.getStreamBytesRaw((PRStream) objStm, rf);
			} finally {
				try {
					rf.close();
				} catch (Exception e) {
				}
			}
			messageDigest.update(buffer);
			messageDigest.update("\r\nendstream".getBytes(CHARSET));
			break;
		case PdfObject.NULL:
			messageDigest.update("null".getBytes(CHARSET));
			break;
		}
	}
}
