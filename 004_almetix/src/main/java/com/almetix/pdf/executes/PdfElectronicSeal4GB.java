/*
 * Signing executor whose seal comes from a remote seal system. On each before call it asks that
 * system for the seal by its code, decodes the Base64 sealData into a SealGB, and fills in that
 * seal's user, organisation and key serial from the same reply. It then hands the picture, size
 * and details to the base class before that class's own before step runs.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.gb.SealGB;
import com.almetix.kgcore.gb.SealUtilGB;
import com.almetix.pdf.utils.ConnectStampSystemUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * 该类为签章使用的核心类，区别于其他执行器，该执行器的印章信息从印章系统获取
 */
public class PdfElectronicSeal4GB extends PdfElectronicSeal {

	private String serverUrl;
	private String appSecret;
	private String appId;
	private String sealCode;

	public PdfElectronicSeal4GB(String serverUrl, String appSecret, String appId, String sealCode) {
		this.serverUrl = serverUrl;
		this.appSecret = appSecret;
		this.appId = appId;
		this.sealCode = sealCode;
	}

	@Override
	public void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		try {
			ConnectStampSystemUtil stampSystemUtil = new ConnectStampSystemUtil(this.serverUrl, this.appSecret, this.appId, this.sealCode);
			JSONObject signInfo4Base64 = stampSystemUtil.getSealByEsid();
			byte[] sealData = new KGBase64().decode(signInfo4Base64.getString("sealData"));
			String userName = signInfo4Base64.getString("userName");
			String orgName = signInfo4Base64.getString("orgName");
			String keySn = signInfo4Base64.getString("keySn");
			SealGB sealGB = SealUtilGB.getSeal(sealData);
			sealGB.setUserName(userName);
			sealGB.setOrgName(orgName);
			sealGB.setKeySn(keySn);
			// The factor 720/254 equals 72/25.4, points per millimetre, so a width of 40 becomes
			// 113.38 and is truncated to 113.
			setImage(sealGB.getImgb(), sealGB.getSealPicType(), (int) (sealGB.getWidth() * 720.0f / 254.0f),
					(int) (sealGB.getHeight() * 720.0f / 254.0f));
			setSealMsg(sealGB.getKeySn(), sealGB.getOrgName(), userName, sealGB.getEsid(), sealGB.getSealName());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e){
			throw new RuntimeException(e);
		}
		super.before(reader, stamper);
	}
}
