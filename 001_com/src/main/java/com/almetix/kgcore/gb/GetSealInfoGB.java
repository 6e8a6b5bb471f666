/*
 * Fetches one seal from a remote service and builds a SealGB. The constructor stores the URL and
 * JSON parameters. getSealInfo sends them through HttpUtil.getResult and parses the JSON reply.
 * When the code is "0", it decodes sealData, parses it with SealUtilGB, and sets userName, orgName
 * and keySn on the result.
 */
package com.almetix.kgcore.gb;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.HttpUtil;

import java.io.IOException;

public class GetSealInfoGB {

    /*
     * 请求地址
     */
    private String url;

    /*
     * 请求参数集合
     */
    private JSONObject object;

    
    /**
     * 构造函数
     * @param url
     *      请求地址
     * @param object
     *      请求参数集合
     */
    public GetSealInfoGB(String url, JSONObject object) {
        super();
        this.url = url;
        this.object = object;
    }

    
    
    public SealGB getSealInfo(){
        HttpUtil httpUtil = new HttpUtil();
        String result = httpUtil.getResult(url, object);
        JSONObject retObj = JSONObject.parseObject(result);

        // Any code other than the string "0", including a missing code, raises RuntimeException
        // carrying the code and message.
        if(!"0".equals((String)retObj.getString("code"))){
            throw new RuntimeException("数字签名请求异常，code="+retObj.getString("code")+" , message"+retObj.getString("message"));
        }else{
            KGBase64 base64 = new KGBase64();
            // Uses a new KGBase64 with no custom table set, unlike the key-file parser.
            byte[] sealData = base64.decode(retObj.getString("sealData"));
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
                // An IOException from parsing the seal bytes is wrapped, so callers see only
                // unchecked exceptions.
                throw new RuntimeException(e);
            }
            
            return sealGB;
        }
        
        
    }
    
}
