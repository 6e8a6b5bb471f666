/*
 * Collects the seal signatures stored in a page's signature fields and a digest of the whole
 * document. execute reads, for each signature field whose KG dictionary holds a sealSig entry, the
 * signing time, the certificate bytes and the decoded signature bytes into one map, and appends
 * that map to a shared list. after then computes the document hash with the configured digest.
 * Callers read both results through getHash and getSignDatas once processing is done.
 */
package com.almetix.pdf.executes.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PDF中 电子印章签名Hash与签名数据 获取
 */
public class PdfSignatureSpSealSigHashAndData extends KGExecute {
	/**
	 * Used only in after to hash the document; the no-argument constructor supplies
	 * KGDefaultMessageDigest.
	 */
	private KGMessageDigest messageDigest;
	/**
	 * Stays null until after has run, so getHash returns null if it is called before then.
	 */
	private byte[] hash;
	/**
	 * Holds one map per seal signature found, added across every page passed to execute and never
	 * cleared, so reusing an instance keeps appending.
	 */
	private List<Map<String, Object>>  list = new ArrayList<Map<String, Object>>();
	private KGBase64 base64 = new KGBase64();
	
	public PdfSignatureSpSealSigHashAndData(KGMessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}
	
	public PdfSignatureSpSealSigHashAndData() {
		messageDigest = new KGDefaultMessageDigest();
	}

	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		if (annots != null) {// 有注释
			// Walks the annotations from last to first, so within one page the list entries appear
			// in reverse annotation order.
			for (int i = annots.size() - 1; i >= 0; i--) {
				PdfDictionary annot = annots.getAsDict(i);
				if (annot != null && PdfName.SIG.equals(annot.getAsName(PdfName.FT))) {// 签名域
					PdfDictionary kg = annot.getAsDict(new PdfName("KG"));
					if (kg != null) {
						PdfDictionary sealSig = kg.getAsDict(new PdfName("sealSig"));
						if (sealSig != null) {// 印章签名
							PdfIndirectReference certRef = sealSig.getAsIndirectObject(new PdfName("certContext"));
							PdfIndirectReference signDataRef = sealSig.getAsIndirectObject(new PdfName("certSignMsg6"));
							PdfString signTime = sealSig.getAsString(new PdfName("signTime"));
							// The map is added even when none of the three entries exist, so a
							// list entry can be an empty map.
							Map<String, Object> map = new HashMap<String, Object>();
							if (signTime != null) {
								map.put("signTime", signTime.toString());
							}
							if (certRef != null) {
								// The cast assumes the referenced object is a stream; another
								// object type throws ClassCastException.
								PRStream certStream = (PRStream) pdfReader.getPdfObject(certRef.getNumber());
								byte[] certData = PdfReader.getStreamBytesRaw(certStream);
								// Only FlateDecode is undone here; a stream with any other filter
								// keeps its raw bytes.
								if (PdfName.FLATEDECODE.equals(certStream.get(PdfName.FILTER))) {
									certData = PdfReader.FlateDecode(certData);
								}
								map.put("certData", certData);
							}
							if (signDataRef != null) {
								PRStream signDataStream = (PRStream) pdfReader.getPdfObject(signDataRef.getNumber());
								byte[] signData = PdfReader.getStreamBytesRaw(signDataStream);
								if (PdfName.FLATEDECODE.equals(signDataStream.get(PdfName.FILTER))) {
									signData = PdfReader.FlateDecode(signData);
								}
								// The stream holds base64 text in UTF-16LE, two bytes per
								// character; for example, 8 stream bytes give 4 characters, which
								// decode to 3 bytes of binary signature.
								map.put("signData", base64.decode(new String(signData, "UTF-16LE")));
							}
							
							list.add(map);
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		// 组装hash数据
		hash = KGPdfUtils.calculatePdfHash4Elec(pdfReader, messageDigest);
		super.after(pdfReader, pdfStamper);
	}

	public byte[] getHash() {
		return hash;
	}

	public List<Map<String, Object>> getSignDatas() {
		return list;
	}
	
}
