package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGErrorException;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;

/**
 * 删除文档中的签名（AcroForm中的签名域及页面上对应的注释）
 * 如果有删除最后一个签名的需求需要调用deleteLastOne方法
 * 
 */
public class DeleteSignature extends KGExecute {


	private enum DeleteMode{
		DELALL, DELLASTONE
	}

	/**
	 * Set by the runner before execute; execute removes this instance from the list, so the
	 * deletion runs on one call instead of once per page.
	 */
	private List<KGExecute> kgExecutes = null;
	private DeleteMode deleteMode = DeleteMode.DELALL;
	private String lastKeySN;
	private boolean checkKeySN;

 	

	@Override
	public void execute(PdfReader kgReader, PdfStamper kgStamper, int pageNum) throws DocumentException, IOException {

		// Works on the whole document's form; pageNum is not used.
		PdfDictionary acroForm = kgReader.getAcroForm();
		if(acroForm!=null){
			PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
			
			try {
				if(this.deleteMode == DeleteMode.DELLASTONE){
					delLastOne(fields, kgReader, kgStamper);
				}else if(this.deleteMode == DeleteMode.DELALL ){
					delAll(kgReader, kgStamper, fields);
				}else{
					throw new KGErrorException("不支持该删除类型！");
				}
			} catch (Exception e) {
				// Checked exceptions, including KGErrorException with its user message, reach
				// callers wrapped in a RuntimeException.
				throw new RuntimeException(e);
			}
			kgStamper.markUsed(acroForm);
			kgStamper.markUsed(kgReader.getCatalog());
		}
		kgExecutes.remove(this);
	}
	
	/**
	 * 删除所有签名域和签名
	 * @param reader
	 * @param stamper
	 * @param fields
	 */
	public void delAll(PdfReader reader, PdfStamper stamper, PdfArray fields){
		if(fields==null)
			return;
		// Walks backwards so removing index i does not skip fields.
		for(int i=fields.size()-1; i>=0; i--){
			PdfDictionary field = fields.getAsDict(i);
			if(!PdfName.SIG.equals(field.getAsName(PdfName.FT)))
				continue;
			fields.remove(i);
			PdfString T = field.getAsString(PdfName.T);
			
			//处理页面
			PdfDictionary p = field.getAsDict(PdfName.P);
			// Without a page reference, every page is searched for an annotation named T.
			if(p==null){
				if(T!=null)
					delAllSigWithT(reader, stamper, T);
				continue;
			}
			PdfArray annots = p.getAsArray(PdfName.ANNOTS);
			if(annots==null)
				return;
			for(int j=0; j<annots.size(); j++){
				if(T!=null){
					delAllSigWithT(reader, stamper, T);
				}
			}

		}
	}
	
	/**
	 * On each page, removes at most the first annotation whose T text equals the given name.
	 */
	public void delAllSigWithT(PdfReader reader, PdfStamper stamper, PdfString T){
		PdfArray annots;
		PdfDictionary page;
		PdfDictionary annot;
		int start=1;
		//在每一页中删除第一个名称为T的注释
		for(int i=start; i<=reader.getNumberOfPages(); i++){
			page = reader.getPageN(i);
			annots = page.getAsArray(PdfName.ANNOTS);
			if(annots==null)
				continue;
			for(int j=0; j<annots.size(); j++){
				annot = annots.getAsDict(j);
				PdfString AT = annot.getAsString(PdfName.T);
				if(AT!=null && T.toString().equals(AT.toString())){
					annots.remove(j--);
					stamper.markUsed(annots);
					stamper.markUsed(page);


					break;
				}
			}
		}
	}

	/**
	 * 删除最后一个签名及与其共用同一签名值的签名域，非本产品加盖的签名不支持删除
	 */
	public void delLastOne(PdfArray fields, PdfReader reader, PdfStamper stamper) throws IOException, org.dom4j.DocumentException, KGErrorException {

		if(fields==null)
			return;
		// Object number of the last signature field's value; -1 until the first signature field is
		// found, walking from the end of the array.
		int vv = -1;
		PdfDictionary field;
		Map<Integer, Integer> objCache = new HashMap<Integer, Integer>();
		for(int i=fields.size()-1; i>=0; i--){
			field = fields.getAsDict(i);
			if(!PdfName.SIG.equals(field.getAsName(PdfName.FT)))//如果不是签名域
				continue;
			int cur = field.getIndRef().getNumber();
			if(vv == -1){
				// The last signature field must carry a KGPROPERTY or ISP stream; otherwise it
				// throws before anything is removed.
				PRStream prop = (PRStream) field.getAsStream(new PdfName("KGPROPERTY"));
				PRStream iwebprop = (PRStream) field.getAsStream(new PdfName("ISP"));
				if(prop==null && iwebprop==null)
					throw new KGErrorException("删除失败：非宏远产品加盖印章，不支持删除！");
				JSONObject o = null;
				if(prop!=null){
					o = parseKgProperty(prop);
				}else{
					o = parseISP(iwebprop);
				}
				// With a keySN check, the last field's keySN must equal lastKeySN exactly.
				if(checkKeySN){
					if(!o.getString("keySN").equals(lastKeySN)){
						throw new KGErrorException("删除失败：文档中的最后一个印章不是该keysn用户加盖！");
					}
				}
				vv = field.getAsDict(PdfName.V).getIndRef().getNumber();//记录签名值的引用编号
				fields.remove(i);//删除了一个元素，动态变化
				// Only key presence matters; the key is the field's object number, which is also
				// its widget annotation's number on the page.
				objCache.put(cur, -1);
			}else{
				PdfDictionary V = field.getAsDict(PdfName.V);
				// Other fields that point at the same value object are removed along with the last
				// one.
				if(V!=null && vv==V.getIndRef().getNumber()){
					fields.remove(i);
					objCache.put(cur, -1);
				}
			}
		}
		
		//删除页面上对应的注释
		PdfDictionary page;
		PdfArray annots;
		for(int i=1; i<=reader.getNumberOfPages(); i++){
			page = reader.getPageN(i);
			annots = page.getAsArray(PdfName.ANNOTS);
			if(annots==null)
				continue;
			boolean flag = false;
			for(int j=0; j<annots.size(); j++){
				int num = annots.getAsDict(j).getIndRef().getNumber();
				if(objCache.get(num)!=null){
					flag = true;
					// Each number is dropped once matched, so a given annotation is removed at
					// most once.
					objCache.remove(num);
					annots.remove(j--);
				}
			}
			if(flag){
				stamper.markUsed(annots);
				stamper.markUsed(page);
			}
		}
	}

	/**
	 * The stream is Base64 text in a custom alphabet, then RC4-decrypted. The first 39 characters
	 * of the UTF-8 result are skipped before XML parsing. All six nodes must exist; createTime is
	 * always empty.
	 */
	public JSONObject parseKgProperty(PRStream iwebprop) throws IOException, org.dom4j.DocumentException {
		JSONObject ret = new JSONObject();
		byte[] bip = PdfReader.getStreamBytes(iwebprop);
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		String b64str = new String(bip);
		bip = base64.decode(b64str);
		RC4Engine rc4 = new RC4Engine();
		//解密印章属性
		rc4.init(false, new KeyParameter("RC4_KEY_PLACEHOLDER".getBytes()));
		byte[] data = new byte[bip.length];
		rc4.processBytes(bip, 0, bip.length, data, 0);
		rc4.reset();
		Document doc = DocumentHelper.parseText(new String(data, "UTF-8").substring(39));
		ret.put("appName", doc.selectSingleNode("/KGSignaturePDF/SignatureApp").getText());
		ret.put("keySN", doc.selectSingleNode("/KGSignaturePDF/SignatureKeySN").getText());
		ret.put("userName", doc.selectSingleNode("/KGSignaturePDF/SignatureUser").getText());
		ret.put("unitName", doc.selectSingleNode("/KGSignaturePDF/SignatureUnit").getText());
		ret.put("signSN", doc.selectSingleNode("/KGSignaturePDF/SignatureSN").getText());
		ret.put("signName", doc.selectSingleNode("/KGSignaturePDF/SignatureName").getText());
		ret.put("createTime", "");
		return ret;
		
	}

	/**
	 * Base64-decoded GBK text of key:value pairs separated by ';'. The value is everything after
	 * the first colon, e.g. "SignatureUser:a:b" gives "a:b". Every pair must contain a colon.
	 */
	public JSONObject parseISP(PRStream iwebprop) throws IOException, org.dom4j.DocumentException {
		JSONObject ret = new JSONObject();
		byte[] bip = PdfReader.getStreamBytes(iwebprop);
		KGBase64 base64 = new KGBase64();
		byte[] data = base64.decode(new String(bip));
		String str = new String(data, "GBK");
		String[] sp = str.split(";");
		Map<String, String> p = new HashMap<String, String>();
		for(String pair : sp){
			int index = pair.indexOf(':');
			p.put(pair.substring(0, index), pair.substring(index + 1));
		}
		ret.put("appName", "iWebPDF 2015+ " + p.get("SignatureApp"));
		ret.put("keySN", p.get("SignatureKeySN"));
		ret.put("userName", p.get("SignatureUser"));
		ret.put("unitName", p.get("SignatureUnit"));
		ret.put("signSN", p.get("SignatureSN"));
		ret.put("signName", p.get("SignatureName"));
		ret.put("createTime", "");
		return ret;
		
	}
	
	@Override
	public void setKGHummderExecutes(List<KGExecute> kgExecutes) {
		this.kgExecutes = kgExecutes;
		
	}

	/**
	 * Deletes the last signature only if its keySN equals the given one.
	 */
	public void deleteLastOne(String keySN){
		this.deleteMode = DeleteMode.DELLASTONE;
		this.lastKeySN = keySN;
		this.checkKeySN = true;
	}

	/**
	 * Deletes the last signature without checking its owner.
	 */
	public void deleteLastOne(){
		this.deleteMode = DeleteMode.DELLASTONE;
		this.checkKeySN = false;
	}

}
