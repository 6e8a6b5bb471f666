package com.almetix.pdf.seal;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

/**
 * 获取电子印章：sealData（印章数据Base64）、keySn、userName、orgName、signSN、signName
 */
public interface GetSealInter {

	JSONObject getSeal() throws IOException;
}
