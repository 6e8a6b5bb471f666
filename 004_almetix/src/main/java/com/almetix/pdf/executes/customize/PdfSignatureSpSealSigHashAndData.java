/*
 * Gathers the seal data stored under KG/sealSig in a page's signature fields into signDatas, one
 * map per field, accumulating across pages and calls. A map may hold signTime as text, certData as
 * the certContext stream bytes, and signData as the certSignMsg6 stream read as UTF-16LE text and
 * passed through base64.decode. Keys whose source entries are missing are left out.
 */
package com.almetix.pdf.executes.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收集签名域中电子印章的信息.
 * 
 * 返回 <1> 印章的签名数据 <br/>
 * <2> 印章的签名证书<br/>
 * <3> 印章的签名时间<br/>
 */
public class PdfSignatureSpSealSigHashAndData extends KGExecute {

	private KGBase64 base64 = new KGBase64();

	private List<Map<String, Object>> signDatas = new ArrayList<Map<String, Object>>();

	@Override
	protected void execute(PdfReader reader, PdfStamper stp, int pageIndex) throws DocumentException, IOException {
		PdfDictionary pageDict = reader.getPageN(pageIndex);
		PdfArray as = pageDict.getAsArray(PdfName.ANNOTS);
		if (as == null) {
			return;
		}
		int size = as.size();

		// Fields are visited from the end of Annots, so within a page the maps are added in
		// reverse annotation order.
		for (int i = size - 1; i >= 0; i--) {
			PdfDictionary annot = as.getAsDict(i);
			if (annot == null) {
				continue;
			}
			PdfName ft = annot.getAsName(PdfName.FT);
			// Only annotations whose FT is Sig are read.
			if (!PdfName.SIG.equals(ft)) {
				continue;
			}

			PdfDictionary kg = annot.getAsDict(new PdfName("KG"));
			if (kg == null) {
				continue;
			}

			// 获取Sig中电子印章的信息.
			PdfDictionary sealSig = kg.getAsDict(new PdfName("sealSig"));
			if (sealSig == null) {
				continue;
			}

			// 印章签名证书/
			PdfIndirectReference certContext = sealSig.getAsIndirectObject(new PdfName("certContext"));

			// 印章的签名数据/
			PdfIndirectReference certSignMsg6 = sealSig.getAsIndirectObject(new PdfName("certSignMsg6"));

			// 对于的印章签名时间
			PdfString signTime = sealSig.getAsString(new PdfName("signTime"));

			Map<String, Object> datas = new HashMap<String, Object>();

			if (signTime != null) {
				String st = signTime.toString();
				datas.put("signTime", st);
			}
			if (certContext != null) {
				PRStream st = (PRStream) reader.getPdfObject(certContext.getNumber());

				// The raw bytes are inflated only when Filter is the single name FlateDecode; any
				// other filter, or an array of filters, leaves the bytes as stored.
				byte[] bytes = PdfReader.getStreamBytesRaw(st);
				PdfObject object = st.get(PdfName.FILTER);
				if (PdfName.FLATEDECODE.equals(object)) {
					bytes = PdfReader.FlateDecode(bytes);
				}

				datas.put("certData", bytes);
			}
			if (certSignMsg6 != null) {
				PRStream st = (PRStream) reader.getPdfObject(certSignMsg6.getNumber());

				byte[] bytes = PdfReader.getStreamBytesRaw(st);
				PdfObject object = st.get(PdfName.FILTER);
				if (PdfName.FLATEDECODE.equals(object)) {
					bytes = PdfReader.FlateDecode(bytes);
				}

				// The stored bytes are read as UTF-16LE text, and that text is decoded into the
				// signature bytes.
				String signDataText = new String(bytes, "UTF-16LE");
				datas.put("signData", base64.decode(signDataText));
			}

			signDatas.add(datas);
		}

	}

	/**
	 * Returns the list held by this object, so it includes results from every earlier execute
	 * call.
	 */
	public List<Map<String, Object>> getSignDatas() {
		return signDatas;
	}

}
