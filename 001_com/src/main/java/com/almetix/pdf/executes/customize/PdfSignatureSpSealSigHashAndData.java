/*
 * Collects data from every signature field that carries a KG/sealSig dictionary, building one map
 * per field with the signing time, certificate bytes and signature bytes. The maps go into one
 * list that keeps growing across all execute calls. getSignDatas returns that list itself once the
 * pages have been processed.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>获取数字签章中特殊签章的证书、签名数据和签名时间</b>
 * @see KGExecute
 */
public class PdfSignatureSpSealSigHashAndData extends KGExecute { 
	private KGBase64 base64 = new KGBase64();
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		if(annots == null) return ;
		// Walks annotations from last to first, so within a page the maps are appended in reverse
		// Annots order.
		for(int i = annots.size() - 1; i >= 0; i--) {
			PdfDictionary annot = annots.getAsDict(i);
			if(annot == null) continue; 
			if(PdfName.SIG.equals(annot.getAsName(PdfName.FT))){
				PdfDictionary kg = annot.getAsDict(new PdfName("KG"));
				if(kg != null){ 
					PdfDictionary sealSig = kg.getAsDict(new PdfName("sealSig"));
					if(sealSig != null) {
						PdfIndirectReference certRef = (PdfIndirectReference)sealSig.getAsIndirectObject(new PdfName("certContext"));
						PdfIndirectReference signDataRef6 = (PdfIndirectReference)sealSig.getAsIndirectObject(new PdfName("certSignMsg6"));
						PdfString signTime = sealSig.getAsString(new PdfName("signTime"));
						// The map is added even when none of the three entries exists, so it may
						// be empty.
						Map<String, Object> map = new HashMap<String, Object>();
						if(signTime != null){
							map.put("signTime", signTime.toString());
						}
						if(certRef != null){
							PRStream certFile = (PRStream)pdfReader.getPdfObject(certRef.getNumber());
							byte[] certData = PdfReader.getStreamBytesRaw(certFile);
							// Only a Filter that is the single name FlateDecode is inflated. An
							// array of filters, or any other filter, leaves the bytes as stored.
							if (PdfName.FLATEDECODE.equals(certFile.get(PdfName.FILTER))){// 解压缩处理
								certData = PdfReader.FlateDecode(certData);
							}
							map.put("certData", certData);
						}
						if(signDataRef6 != null){
							PRStream signDataFile = (PRStream)pdfReader.getPdfObject(signDataRef6.getNumber());
							byte[] signData = PdfReader.getStreamBytesRaw(signDataFile);
							if (PdfName.FLATEDECODE.equals(signDataFile.get(PdfName.FILTER))){// 解压缩处理
								signData = PdfReader.FlateDecode(signData);
							}
							// The stream is read as UTF-16LE text and Base64-decoded into the
							// signature bytes. certSignMsg is not read here.
							map.put("signData", base64.decode(new String(signData, "UTF-16LE")));
						}
						
						list.add(map);
					}
				}
			}
		}
	} 
	
	  //执行完之后,再调用该方法,得到收集到的签名数据
	 public List<Map<String, Object>> getSignDatas() {
		 return list;
	 }
}
