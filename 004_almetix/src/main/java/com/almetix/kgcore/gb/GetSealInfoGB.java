/*
 * Fetches one seal from a server. It sends the URL and JSON parameters through HttpUtil.getResult
 * and parses the reply as JSON. When the reply's code is "0", it Base64-decodes sealData, builds
 * the seal with SealUtilGB.getSeal, and copies userName, orgName and keySn from the reply onto it.
 */
package com.almetix.kgcore.gb;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.HttpUtil;

import java.io.IOException;

public class GetSealInfoGB {
   private String serverUrl;
   private JSONObject requestParams;

   public GetSealInfoGB(String serverUrl, JSONObject requestParams) {
      this.serverUrl = serverUrl;
      this.requestParams = requestParams;
   }

   public SealGB getSealInfo() {
      HttpUtil httpUtil = new HttpUtil();
      String result = httpUtil.getResult(this.serverUrl, this.requestParams);
      JSONObject response = JSONObject.parseObject(result);
      // A missing code gives null, which also takes this error branch.
      if (!"0".equals(response.getString("code"))) {
         throw new RuntimeException("数字签名请求异常，code=" + response.getString("code") + " , message" + response.getString("message"));
      } else {
         byte[] imgData = (new KGBase64()).decode(response.getString("sealData"));
         String userName = response.getString("userName");
         String orgName = response.getString("orgName");
         String keySn = response.getString("keySn");
         SealGB sealObject = null;

         try {
            sealObject = SealUtilGB.getSeal(imgData);
            sealObject.setUserName(userName);
            sealObject.setOrgName(orgName);
            sealObject.setKeySn(keySn);
            return sealObject;
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      }
   }
}
