/*
 * Supplies seal data as JSON by delegating to a stamp-system connector built once from the server
 * address, app credentials and seal code; any failure of the lookup is rethrown unchecked.
 */
package com.almetix.pdf.seal;

import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.utils.ConnectStampSystemUtil;

import java.io.IOException;

/**
 * <p>Description: 获取国标印章数据</p>
 */
public class GetGBSeal implements GetSealInter {

	private  ConnectStampSystemUtil stampUtil = null;
	public GetGBSeal(String serverUrl,String appSecret,String appId,String sealCode) {
		this.stampUtil = new ConnectStampSystemUtil(serverUrl, appSecret, appId,sealCode);
	}
	
	/** 获取印章数据  */
	@Override
	public JSONObject getSeal() throws IOException{
		JSONObject jsonObject = null;
		try {
			jsonObject = stampUtil.getSealByEsid();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return jsonObject;
	}

}
