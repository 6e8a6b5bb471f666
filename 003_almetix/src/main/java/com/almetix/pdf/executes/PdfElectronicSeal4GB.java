/*
 * Fetches seal data from an HTTP service before signing and loads it into the inherited seal
 * fields. before() posts esid and appid as JSON and rejects any reply whose code is not "0". It
 * then decodes sealData with KGBase64 and parses it through SealUtilGB. The seal's image, size and
 * identity fields are set, then the parent's before() loads the version numbers.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.HttpUtil;
import com.almetix.kgcore.gb.SealGB;
import com.almetix.kgcore.gb.SealUtilGB;

import java.io.IOException;

public class PdfElectronicSeal4GB extends PdfElectronicSeal{
	
	private String url;
	private String esid;
	private String appid;
	public PdfElectronicSeal4GB(String url, String appid, String esid) {
		this.url = url;
		this.appid = appid;
		this.esid = esid;
	}
	
	@Override
	public void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {

		KGBase64 base64 = null;
		HttpUtil httpUtil = new HttpUtil();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("esid", esid);
		jsonObject.put("appid", appid);

		String result = httpUtil.getResult(url, jsonObject);
		JSONObject retObj = JSONObject.parseObject(result);
		if(!"0".equals(retObj.getString("code"))) {
			// The reply's code and message are carried in the exception text.
			throw new RuntimeException("数字签名请求异常，code=" + retObj.getString("code") + " , message" + retObj.getString("message"));
		}
		
		base64 = new KGBase64();
		byte[] sealData  = base64.decode(retObj.getString("sealData"));
		String userName = retObj.getString("userName");
		String orgName = retObj.getString("orgName");
		String keySn = retObj.getString("keySn");
		
		SealGB sealGB = null;
		try {
			sealGB = SealUtilGB.getSeal(sealData);
			sealGB.setUserName(userName);
			sealGB.setOrgName(orgName);
			sealGB.setKeySn(keySn);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// Sizes are scaled by 720/254 and truncated, e.g. 40 becomes 113.
		this.setImage(sealGB.getImgb(), sealGB.getSealType(), (int)(sealGB.getWidth()*720f/254f), (int)(sealGB.getHeight()*720f/254f));
		this.setSealMsg(sealGB.getKeySn(), sealGB.getOrgName(), sealGB.getKeySn(), sealGB.getEsid(), sealGB.getSealName());
		super.before(pdfReader, pdfStamper);
	}
}
