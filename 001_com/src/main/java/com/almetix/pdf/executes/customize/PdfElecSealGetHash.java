/*
 * Prepares a document for electronic sealing in before(): every page without an ID gets a random
 * UUID ID, then the document is hashed once. GetHash() exposes the result as uppercase hex, and
 * execute does no per-page work.
 */
package com.almetix.pdf.executes.customize;

import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.utils.KGPdfUtils;

import java.util.UUID;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * KG电子签章专用,获取签章hash值
 * @see KGExecute
 */
public class PdfElecSealGetHash extends KGExecute {
	private String hash;

	public void before(PdfReader pdfReader, PdfStamper pdfStamper) {
		this.setPagen(1);
		// 为没有ID的页面补充ID
		for (int i = 1; i <= pdfReader.getNumberOfPages(); i++) {
			PdfDictionary page = pdfReader.getPageN(i);
			PdfString id = page.getAsString(PdfName.ID);
			if (id == null) {
				id = new PdfString(UUID.randomUUID().toString());
				page.put(PdfName.ID, id);
				pdfStamper.markUsed(page);
			}
		}
		// 计算电子签章的Hash
		byte[] hash = KGPdfUtils.calculatePdfHash4Elec(pdfReader);

		this.hash = new String(Hex.encode(hash));
	}

	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) {
		// 无需逐页处理
	}
	
	/**
	 * Throws NullPointerException if before() has not run, since hash is still null.
	 */
	public String GetHash() { 
		return hash.toUpperCase();
	}

}
