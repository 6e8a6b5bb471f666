/*
 * Client for a stamp server reached over HTTP under a base url, posting JSON bodies through
 * HttpUtil and parsing the JSON replies. textSign and getSealByEsid each first fetch a randomN
 * from the server, then send it with a check code derived from it and the configured salt, so each
 * costs two requests. Any reply whose code field is not "0" becomes a
 * KGServerInterfaceErrorException carrying the code and message. Fields are set only by the
 * constructors, and which optional ones are filled depends on the constructor used.
 */
package com.almetix.pdf.utils;

import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.exception.KGServerInterfaceErrorException;
import com.almetix.kgcore.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 电子印章服务器系统对外接口类
 */
public  class ConnectStampSystemUtil {

    /**
     * orderId, title and doSm3 stay null unless one of the longer constructors sets them.
     */
    private  String  url, salt, appid, esid, orderId, title, doSm3;

    public ConnectStampSystemUtil(String url, String salt, String appid, String esid){
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
    }

    public ConnectStampSystemUtil(String url, String salt, String appid, String esid, String orderId, String title){
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
        this.orderId = orderId;
        this.title = title;
    }

    public ConnectStampSystemUtil(String url, String salt, String appid, String esid, String orderId, String title, String doSm3){
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
        this.orderId = orderId;
        this.title = title;
        this.doSm3 = doSm3;
    }

    /**
     * Description: 对原文进行签名
     * @param message : 文本原文的字节形式
     */
    public JSONObject textSign(byte[] message) throws NoSuchAlgorithmException, UnsupportedEncodingException{
        String textSignUrl = this.url+"/api/textSign";
        // A fresh randomN is requested for this call, and the check code below is computed from
        // that same value, so both go into one body.
        String randomN  = this.getRandomN();
        KGBase64 base64 = new KGBase64();
        JSONObject jObject = new JSONObject();
        jObject.put("appid", this.appid);
        jObject.put("randomN", randomN);
        jObject.put("checkCode", this.getCheckCode64(randomN));
        jObject.put("sealCode", this.esid);
        jObject.put("orderId", this.orderId);
        jObject.put("title", this.title);
        // The message bytes travel Base64-encoded inside the JSON body.
        jObject.put("base64Content", base64.encode(message));
        // The sm3 key is added only when doSm3 is non-null and non-empty; otherwise it is absent
        // from the body.
        if (doSm3 != null && doSm3.length()!=0) {
            jObject.put("sm3", this.doSm3);
        }
        HttpUtil httpUtil = new HttpUtil();
        String result = httpUtil.getResult(textSignUrl, jObject);
        JSONObject retObj = JSONObject.parseObject(result);
        // Because "0".equals is used, a missing code field also counts as failure and throws.
        if(!"0".equals(retObj.getString("code"))){
            throw new KGServerInterfaceErrorException("从电子印章系统获取签名值异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
        }
        return retObj;
    }

    /**
     * Description: 把esid关联的印章从电子印章应用系统取走；
     * @return JSONObject, 当code = 0时，取件成功
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public JSONObject getSealByEsid() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String getSealUrl = this.url+"/api/getSealByEsid";
        String randomN  = this.getRandomN();
        JSONObject jObject = new JSONObject();
        // The seal id goes under key esid here, while textSign sends the same value as sealCode.
        jObject.put("esid", this.esid);
        jObject.put("appid", this.appid);
        jObject.put("randomN", randomN);
        jObject.put("checkCode", this.getCheckCode64(randomN));
        HttpUtil httpUtil = new HttpUtil();
        String result = httpUtil.getResult(getSealUrl, jObject);
        JSONObject retObj = JSONObject.parseObject(result);
        if(!"0".equals(retObj.getString("code"))){
            throw new KGServerInterfaceErrorException("从电子印章系统获取印章异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
        }
        return retObj;
    }

    /**
     * Description: 从电子印章系统获取随机数R;
     * @return  String
     */
    public String getRandomN(){
        String randomNUrl = this.url + "/api/randomN";
        JSONObject jObject = new JSONObject();
        jObject.put("appid", this.appid);
        HttpUtil httpUtil = new HttpUtil();
        String ret = httpUtil.getResult(randomNUrl, jObject);
        JSONObject retObj = JSONObject.parseObject(ret);
        if(!"0".equals(retObj.getString("code"))){
            throw new KGServerInterfaceErrorException("从电子印章应用系统获取随机数异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
        }
        // Only the randomN field of the reply is returned; fastjson yields null if that key is
        // absent.
        return retObj.getString("randomN");
    }

    /**
     * Description: 随机数R与系统分配的Salt拼接后进行SHA-256摘要运算，得到值T，对T进行Base64编码的结果即为Base64(R+Salt)
     * @param randomN
     * @return String
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private  String getCheckCode64(String randomN) throws NoSuchAlgorithmException, UnsupportedEncodingException{
        KGBase64 base64 = new KGBase64();
        // The digest is hex-encoded first, so Base64 is applied to the 64 ASCII characters of the
        // hex text, giving 88 characters, not to the 32 raw digest bytes; e.g. randomN "abc" with
        // salt "s" hashes the UTF-8 bytes of "abcs".
        return base64.encode(getSHA256Hex(randomN + this.salt).getBytes("UTF-8"));
    }

    /**
     * Description: 计算字符串的SHA-256摘要值,返回摘要值的16进制表示
     * @param inputStr
     * @return String
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private  String getSHA256Hex(String inputStr) throws NoSuchAlgorithmException, UnsupportedEncodingException{
        MessageDigest messageDigest   =   MessageDigest.getInstance("SHA-256");
        messageDigest.update(inputStr.getBytes("UTF-8"));
        byte[] result = messageDigest.digest();
        // Hex.encode yields two lowercase hex digits per byte, so the 32-byte SHA-256 digest
        // becomes a 64-character string.
        return  new String(Hex.encode(result));
    }

}
