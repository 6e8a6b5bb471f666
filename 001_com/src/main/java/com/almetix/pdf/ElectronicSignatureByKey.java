/*
 * Records the page and id of each seal annotation it is handed, plus the first hash passed, and
 * can save or restore that list as Base64 JSON. After setSig supplies a signature message and
 * certificate text, getRewriteSig returns an executor. Its before step groups the stored ids by
 * page, and its execute step finds annotations whose id matches on each page. It then attaches the
 * signature message and certificate as UTF-16LE streams referenced from those annotations.
 */
package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.authorization.AuthorizationType;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ElectronicSignatureByKey extends KGPdfElectronicExecute {
	private String strMd5;
	private JSONArray	keepData =  new JSONArray();
	private String certSignMsg;
	private String certContext;
	
	@Override
	public void execute(PdfStamper pdfStamper, PdfAnnotation annotation,
			int pagen, String hash) {
		// Only the first hash is kept; later annotations in the same run do not overwrite it.
		if(strMd5 == null){
			this.strMd5 = hash;
		}
		// Assumes every annotation passed in carries an id entry.
		String id = annotation.get(new PdfName("id")).toString();
		
		JSONObject obj = new JSONObject();
		obj.put("page", pagen);
		obj.put("id", id);
		
		this.keepData.add(obj);
	}
	
	public String getHash() {
		return this.strMd5;
	}

	public String getKeepData() {
		KGBase64 base64 = new KGBase64();
		
		String ret = keepData.toJSONString();
		
		try {
			ret = base64.encode(ret.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		
		}
		return ret;
	}

	
	public void setKeepData(String keepDataMsg) {
		KGBase64 base64 = new KGBase64();
		
		String data = null;
		try {
			data = new String(base64.decode(keepDataMsg), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		
		}
		// RewriteSig.before does nothing when keepData ends up null.
		keepData = JSON.parseArray(data);
	}


	public void setSig(String certSignMsg, String certContext) {
		this.certSignMsg = certSignMsg;
		// Bare Base64 body text is wrapped in PEM header and footer lines; text already containing
		// the header marker is stored unchanged.
		if(certContext.indexOf("BEGIN CERTIFICATE") == -1){
			StringBuilder builder = new StringBuilder();
				// 不包含Cert 头标签
			builder.append("-----BEGIN CERTIFICATE-----\n")
				.append(certContext)
				.append("\n-----END CERTIFICATE-----\n");
			this.certContext = builder.toString();
		}else{
			// 包含Cert头标签  不处理
			this.certContext = certContext;
		}
	}

	public RewriteSig getRewriteSig() {
		return new RewriteSig();
	}

	
	@AuthorizationType(hasAuth = true)
	class RewriteSig extends KGExecute {
		/**
		 * Maps page to its ids joined by ';'; entries (1,"a"), (1,"b"), (2,"c") give {1:"a;b",
		 * 2:"c"}, so ids must not contain ';'.
		 */
		private Map<Integer, String> map = new HashMap<Integer, String>();
		
		public RewriteSig() {
		}
		
		@Override
		protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
				throws DocumentException, IOException {
			super.before(pdfReader, pdfStamper);
			
			if(keepData == null)
				return ;
			
			for(int i = 0; i < keepData.size(); i ++){
				JSONObject obj = keepData.getJSONObject(i);
				int page = obj.getIntValue("page");
				String id = obj.getString("id");
				if(map.containsKey(page)){
					String old_id = map.get(page);
					map.put(page, new StringBuilder(String.valueOf(old_id)).append(";").append(id).toString());
				}else{
					map.put(page, id);
				}
			}
			
		}
		
		@Override
		protected void execute(PdfReader pdfReader, PdfStamper pdfStamper,
				int pagen) throws DocumentException, IOException {
			String ids = map.get(pagen);
			// Pages with no stored seal ids are left untouched.
			if(ids == null)
				return ;
			
			String [] idArray = ids.split(";");

			for(String id : idArray){
				write(pdfReader, pdfStamper, pagen, id);

			}
		}

		private void write(PdfReader pdfReader, PdfStamper pdfStamper, int pagen, String id)
				throws DocumentException, IOException {
			PdfDictionary pagedic = pdfReader.getPageN(pagen);
			PdfArray annots = pagedic.getAsArray(PdfName.ANNOTS);
			
			if(annots == null)
				return ;
			
			for(int idx = 0; idx < annots.size(); idx ++){
				PdfDictionary annot = annots.getAsDict(idx);
				PdfString str = annot.getAsString(new PdfName("id"));
				// Every annotation on the page with a matching id is updated, not only the first.
				if(str != null && str.toString().equals(id)){
					// 找到了对应的id
					
					if(certSignMsg != null){
						byte[] streambyte = certSignMsg.getBytes("UTF-16LE");
						PdfStream certSignMsgStream = new PdfStream(streambyte);				
						// Each stream becomes its own indirect object, and the annotation holds
						// only a reference to it.
						PdfIndirectObject refObj = pdfStamper.getWriter().addToBody(certSignMsgStream);
						annot.put(new PdfName("certSignMsg"), refObj.getIndirectReference());
					}
					
					if(certContext != null){
						byte[] streambyte = certContext.getBytes("UTF-16LE");
						PdfStream certContextStream = new PdfStream(streambyte);				
						PdfIndirectObject refObj1 = pdfStamper.getWriter().addToBody(certContextStream);
						annot.put(new PdfName("certContext"), refObj1.getIndirectReference());
					}
					// Marks the changed annotation dictionary so the stamper writes it back with
					// the new entries.
					pdfStamper.markUsed(annot);
				}
			}
		}
		
	}

}
