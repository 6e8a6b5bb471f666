/*
 * Deletes signature form fields and their widget annotations, either every signature field or only
 * the last one, which must have been made with a given key serial number. It works on the whole
 * document during its first execute call, then removes itself from the execute list supplied
 * through setKGHummderExecutes, so it runs only once; that list must be set before execute is
 * called. deleteLastOne switches the mode and stores the serial number. parseKgProperty and
 * parseISP decode the two stream formats that can record the signer's details used for that check.
 */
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
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.kg.bouncycastle.crypto.engines.RC4Engine;
import org.kg.bouncycastle.crypto.params.KeyParameter;
import org.xml.sax.SAXException;

/**
 * 删除签名
 */
public class DeleteSignature extends KGExecute{
	
	private enum DelSignType{
		DELALL,DELLASTONE//删除类型
	}
	
	private List<KGExecute> exes = null;
	private DelSignType delSignType = DelSignType.DELALL;
	private String keysn;
	
	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
		// Without an AcroForm nothing is deleted, but the instance still removes itself from the
		// list.
		PdfDictionary acroForm = pdfReader.getAcroForm();
		if (acroForm != null){
			PdfArray fields = acroForm.getAsArray(PdfName.FIELDS);
			try{
				if(delSignType == DelSignType.DELLASTONE){
					delLastOne(fields, pdfReader, pdfStamper);
				}else if(delSignType == DelSignType.DELALL){
					delAll(pdfReader, pdfStamper, fields);
				}else{
					throw new KGErrorException("不支持该删除类型！");
				}
			}catch(Exception e){
				throw new RuntimeException(e);
			}
			
			// Marking the form and the catalog makes the stamper write out the edited field array.
			pdfStamper.markUsed(acroForm);
			pdfStamper.markUsed(pdfReader.getCatalog());
		}
		// Removing itself from the shared list stops this execute from running again for later
		// pages.
		exes.remove(this);
	}
	
	public void delAll(PdfReader pdfReader, PdfStamper pdfStamper, PdfArray fields){
		// Fields are walked backwards so a removal does not shift unvisited indices. Each
		// signature field's page is taken from its P entry.
		for (int i = fields.size() - 1; i >= 0; i--) {
			PdfDictionary item = fields.getAsDict(i);
			if (PdfName.SIG.equals(item.getAsName(PdfName.FT))){
				fields.remove(i);
				PdfDictionary page = item.getAsDict(PdfName.P);
				PdfArray annots = page.getAsArray(PdfName.ANNOTS);
				// A signature field whose page has no ANNOTS ends delAll at once, so fields
				// earlier in the array are not visited.
				if(annots == null){
					return;
				}
				for(int k = 0; k<annots.size(); k++){
					PdfDictionary annotion = annots.getAsDict(k);
					PdfString t = annotion.getAsString(PdfName.T);
					if(t == null){
						continue ;
					}
					// The widget is matched by an equal T value, and only the first match on the
					// page is removed for each field.
					if (item.getAsString(PdfName.T).toString().equals(t.toString())) {
						annots.remove(k--);
						pdfStamper.markUsed(annots);
						pdfStamper.markUsed(page);
						break;
					}
				}
			}
		}
	}
	
	public void delLastOne(PdfArray fields, PdfReader pdfReader,
			PdfStamper pdfStamper) throws IOException, org.dom4j.DocumentException, KGErrorException {
		// Without a field array nothing is removed.
		if(fields == null){
			return;
		}
		int vRefNumber = -1;
		Map<Integer,Integer> map = new HashMap<Integer,Integer>();
		//1.删除acroform中的key   记录下v对应的refID
		for (int i = fields.size() - 1; i >= 0; i--) {
			PdfDictionary annot = fields.getAsDict(i);
			if(!PdfName.SIG.equals(annot.getAsName(PdfName.FT))){
				continue ;
			}
			int annotRefNumber = annot.getIndRef().getNumber();
			if(vRefNumber == -1){
				PRStream kgpropertyStream = (PRStream) annot.getAsStream(new PdfName("KGPROPERTY"));
				PRStream ispStream = (PRStream) annot.getAsStream(new PdfName("ISP"));
				if(kgpropertyStream==null&&ispStream==null){
					throw new KGErrorException("删除失败：文档中的最后一个印章不是该keysn用户加盖！");
				}
				JSONObject obj = null;
				if(kgpropertyStream!=null){
					obj = parseKgProperty(kgpropertyStream);
				}else{
					obj = parseISP(ispStream);
				}
				if(!obj.getString("keySN").equals(keysn)){
					throw new KGErrorException("删除失败：文档中的最后一个印章不是该keysn用户加盖！");
				}
				PdfDictionary vDic = annot.getAsDict(PdfName.V);//签名字典pdfObject
				// The object number of the V signature dictionary identifies the signature. Later
				// fields whose V is the same object are removed as well, and the object number of
				// every removed field is recorded in map.
				vRefNumber = vDic.getIndRef().getNumber();
				fields.remove(i);
				map.put(annotRefNumber,-1);
			}else{
				PdfDictionary vDic = annot.getAsDict(PdfName.V);//签名字典pdfObject
				if(vDic!=null){//可能不是签名
					int _vRefNumber = vDic.getIndRef().getNumber();
					if(vRefNumber==_vRefNumber){
						fields.remove(i);//删除当前v对应的所有的key
						map.put(annotRefNumber,-1);
					}
				}
			}
		}
		//2.查找page里面的annotion删除annotRefNumber指定annot
		for(int k=1; k<=pdfReader.getNumberOfPages(); k++){
			PdfDictionary pageDic = pdfReader.getPageN(k);
			PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
			if(annots != null){
				boolean remove = false;
				for(int l = 0; l<annots.size(); l++){
					PdfDictionary annot = annots.getAsDict(l);
					int n = annot.getIndRef().getNumber();
					if(map.get(n)!=null){
						remove = true;
						map.remove(n);
						annots.remove(l--);						
					}
				}
				// Only pages whose annotation array changed are marked for rewriting.
				if(remove){
					pdfStamper.markUsed(annots);
					pdfStamper.markUsed(pageDic);
				}
			}
		}
		
	}
	
	/**
	 * 解析KGPROPERTY流中的印章属性
	 * @param kgProperty KGPROPERTY流
	 * @return 印章属性
	 */
	public JSONObject parseKgProperty(PRStream kgProperty) throws IOException, org.dom4j.DocumentException{
		JSONObject sealObj = new JSONObject();
		byte[] data = PdfReader.getStreamBytes(kgProperty);
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		// The stream holds text in a custom Base64 alphabet. Decoding it gives RC4 ciphertext,
		// which is then decrypted with a fixed key.
		byte[] encData = base64.decode(new String(data));
		// RC4解密
		RC4Engine rc4_engine = new RC4Engine();
		KeyParameter params_a = new KeyParameter("www.vendor.example".getBytes());
		rc4_engine.init(false, params_a);
		byte[] temp = new byte[encData.length];
		rc4_engine.processBytes(encData, 0, encData.length, temp, 0);
		rc4_engine.reset();
		// The decrypted bytes are read as UTF-8, and the first 39 characters are dropped before
		// the rest is parsed as XML.
		String keypProperty = new String(temp,"UTF-8").substring(39);
		SAXReader reader = new SAXReader();
		try {
			// DOCTYPE declarations are refused and external entities are disabled. A parser that
			// rejects one of these features surfaces as a dom4j DocumentException.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new org.dom4j.DocumentException(e);
		}
		Document document = reader.read(new StringReader(keypProperty));
		// Each value comes from a fixed path under KGSignaturePDF. A missing element makes
		// selectSingleNode return null, and getText then throws.
		sealObj.put("appName", document.selectSingleNode("/KGSignaturePDF/SignatureApp").getText());
		sealObj.put("keySN", document.selectSingleNode("/KGSignaturePDF/SignatureKeySN").getText());
		sealObj.put("userName", document.selectSingleNode("/KGSignaturePDF/SignatureUser").getText());
		sealObj.put("unitName", document.selectSingleNode("/KGSignaturePDF/SignatureUnit").getText());
		sealObj.put("signSN", document.selectSingleNode("/KGSignaturePDF/SignatureSN").getText());
		sealObj.put("signName", document.selectSingleNode("/KGSignaturePDF/SignatureName").getText());
		sealObj.put("createTime", "");
		return sealObj;
	}
	
	/**
	 * 解析ISP流中的印章属性
	 * @param isp ISP流
	 * @return 印章属性
	 */
	public JSONObject parseISP(PRStream isp) throws IOException, org.dom4j.DocumentException{
		JSONObject sealObj = new JSONObject();
		byte[] data = PdfReader.getStreamBytes(isp);
		KGBase64 base64 = new KGBase64();
		// The stream uses the default Base64 table and GBK text. Entries are split on ';' and then
		// at the first ':', so "SignatureKeySN:123" gives key SignatureKeySN. An entry without ':'
		// makes substring throw.
		String ispstr = new String(base64.decode(new String(data)),"GBK");
		String[] ispArray = ispstr.split(";");
		Map<String, String> map = new HashMap<String, String>();
		for(String kv : ispArray){
			int idx = kv.indexOf(':');
			map.put(kv.substring(0, idx), kv.substring(idx+1));
		}
		// appName gets a fixed label in front of it. Keys missing from the stream give null
		// values, and createTime is always empty.
		sealObj.put("appName", "iWebPDF 2015+ "+ map.get("SignatureApp"));
		sealObj.put("keySN", map.get("SignatureKeySN"));
		sealObj.put("userName", map.get("SignatureUser"));
		sealObj.put("unitName", map.get("SignatureUnit"));
		sealObj.put("signSN", map.get("SignatureSN"));
		sealObj.put("signName", map.get("SignatureName"));
		sealObj.put("createTime", "");
		return sealObj;
	}
	
	@Override
	public void setKGHummderExecutes(List<KGExecute> exes) {
		// The list reference is kept so that execute can remove this instance from it.
		this.exes = exes;
	}
	
	/**
	 * Without this call the mode stays DELALL, and execute deletes every signature field.
	 */
	public void deleteLastOne(String keysn) {
		this.delSignType = DelSignType.DELLASTONE;
		this.keysn = keysn;
	}
}
