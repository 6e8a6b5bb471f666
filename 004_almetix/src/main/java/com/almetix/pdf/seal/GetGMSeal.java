/*
 * Supplies seal data by reading a SealInformation from an electronic-seal client and copying six
 * of its fields into a JSON object under fixed keys. The two constructors differ only in choosing
 * the seal by name or by server index.
 */
package com.almetix.pdf.seal;

import com.alibaba.fastjson.JSONObject;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;

/**
 * <p>Description: 获取国密软印章数据</p>
 */
public class GetGMSeal implements GetSealInter {
	
	private KGElectronicSeal electronicSeal;

	public GetGMSeal(String serverUrl,KGServerTypeEnum serverType,String keySn,String password,String sealName) {
		electronicSeal = new KGElectronicSeal(serverUrl, serverType,keySn,password,sealName);
	}

	public GetGMSeal(String serverUrl,KGServerTypeEnum serverType,String keySn,String password,int serverSealIndex) {
		electronicSeal = new KGElectronicSeal(serverUrl, serverType,keySn,password,serverSealIndex);
	}

	@Override
	public JSONObject getSeal() throws IOException{
		JSONObject object=new JSONObject();
		//获取国密印章信息
		electronicSeal.setSealType(KGSealTypeEnum.GM);
		SealInformation sealInfo=electronicSeal.getSeal();
		object.put("keySn",sealInfo.getKeySN());
		object.put("userName",sealInfo.getImgUserName());
		object.put("orgName",sealInfo.getImgUnitName());
		object.put("signSN",sealInfo.getSignSN());
		object.put("signName",sealInfo.getImgSignName());
		object.put("sealData",sealInfo.getSealData());
		return object;
	}
}
