/*
 * Prepares a PDF for electronic sealing and records its hash. before gives every page that lacks
 * one a random UUID under its ID key, marks the page so the stamper writes it, and only then
 * computes the hash from the reader and hex-encodes it. execute does nothing, and GetHash returns
 * the stored hash in upper case, so before must run first.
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

public class PdfElecSealGetHash extends KGExecute {

	private String hash;

	@Override
	public void before(PdfReader reader, PdfStamper stp) {
		setPagen(1);
		// 设置 ID
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			PdfDictionary page = reader.getPageN(i);
			PdfString id = page.getAsString(PdfName.ID);
			if (id == null) {
				String key = UUID.randomUUID().toString();
				page.put(PdfName.ID, new PdfString(key));
				stp.markUsed(page);
			}
		}

		byte[] br = KGPdfUtils.calculatePdfHash4Elec(reader);

		hash = new String(Hex.encode(br));
	}

	@Override
	public void execute(PdfReader reader, PdfStamper stp, int pageIndex) {

	}

	/**
	 * 获取电子签章前计算的hash.
	 */
	public String GetHash() {
		return hash.toUpperCase();
	}
}
