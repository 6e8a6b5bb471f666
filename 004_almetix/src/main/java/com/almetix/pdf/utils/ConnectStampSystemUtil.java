/*
 * Client for a seal server reached over HTTP through HttpUtil; every request carries the appid.
 * The signing and seal-lookup calls first fetch a random value from the server, then send a check
 * code derived from that value and the app secret. textSign and getSealByEsid therefore each make
 * two requests in order, randomN and then the operation. Every reply is parsed as JSON, and
 * KGServerInterfaceErrorException is thrown unless its code is "0". All state is set by the
 * constructors, except the QR-code id, which the setter may add before signing.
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
 * @description 连接电子印章系统，用于签名与获取印章操作
 */
public class ConnectStampSystemUtil {

    /**
     * Endpoint paths such as "/api/textSign" are appended directly, so a trailing slash here would
     * give a double slash in every URL.
     */
    private String serverUrl;
    /**
     * The secret is never sent itself; it only enters the hash in computeCheckCode.
     */
    private String appSecret;
    private String appId;
    private String sealCode;
    private String orderId;
    private String title;
    /**
     * The digest is sent by textSign only when non-null and non-empty.
     */
    private String sm3Digest;
    private String qrCodeUid;

    /**
     * @param serverUrl 电子印章系统地址
     * @param appSecret 应用密钥
     * @param appId     应用id
     * @param sealCode  印章编码
     * @param orderId   订单编号
     * @param title     标题
     * @param sm3       sm3摘要
     */
    public ConnectStampSystemUtil(String serverUrl, String appSecret, String appId,
                                  String sealCode, String orderId, String title, String sm3) {
        // Constructors chain from most to fewest arguments. With the four-argument form, orderId
        // and title stay null yet are still put into the textSign request.
        this(serverUrl, appSecret, appId, sealCode, orderId, title);
        this.sm3Digest = sm3;
    }

    public ConnectStampSystemUtil(String serverUrl, String appSecret, String appId,
                                  String sealCode, String orderId, String title) {
        this(serverUrl, appSecret, appId, sealCode);
        this.orderId = orderId;
        this.title = title;
    }

    /**
     * 构造
     */
    public ConnectStampSystemUtil(String serverUrl, String appSecret, String appId, String sealCode) {
        this.serverUrl = serverUrl;
        this.appSecret = appSecret;
        this.appId = appId;
        this.sealCode = sealCode;
    }

    /**
     * 设置二维码ID
     */
    public void setQrCodeUid(String qrCodeUid) {
        this.qrCodeUid = qrCodeUid;
    }

    /**
     * 文本签名，用于印章系统
     */
    public JSONObject textSign(byte[] text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String url = serverUrl + "/api/textSign";
        // A fresh random value is fetched for every call, so each check code belongs to one
        // request.
        String randomN = getRandomN();
        KGBase64 base64 = new KGBase64();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appid", this.appId);
        jsonObject.put("randomN", randomN);
        jsonObject.put("checkCode", computeCheckCode(randomN));
        jsonObject.put("sealCode", this.sealCode);
        jsonObject.put("orderId", this.orderId);
        jsonObject.put("title", this.title);
        // The text travels as Base64 in base64Content; the reply is returned whole for callers to
        // read the fields they need.
        jsonObject.put("base64Content", base64.encode(text));
        if (this.sm3Digest != null && this.sm3Digest.length() > 0) {
            jsonObject.put("sm3", this.sm3Digest);
        }
        if (this.qrCodeUid != null && this.qrCodeUid.length() > 0) {
            jsonObject.put("qrCodeUid", this.qrCodeUid);
        }
        String resultJosnStr = new HttpUtil().getResult(url, jsonObject);
        JSONObject resultJson = JSONObject.parseObject(resultJosnStr);
        if (!"0".equals(resultJson.getString("code"))) {
            throw new KGServerInterfaceErrorException("从电子印章系统获取签名值异常, code=" + resultJson.getString("code") + ", message:" + resultJson.getString("message"));
        }
        return resultJson;
    }

    /**
     * 通过印章编码获取印章信息
     */
    public JSONObject getSealByEsid() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String url = serverUrl + "/api/getSealByEsid";
        String randomN = getRandomN();
        JSONObject jsonObject = new JSONObject();
        // The seal code set in the constructor is sent under the key esid.
        jsonObject.put("esid", this.sealCode);
        jsonObject.put("appid", this.appId);
        jsonObject.put("randomN", randomN);
        jsonObject.put("checkCode", computeCheckCode(randomN));
        String resultJosnStr = new HttpUtil().getResult(url, jsonObject);
        JSONObject resultJson = JSONObject.parseObject(resultJosnStr);
        if (!"0".equals(resultJson.getString("code"))) {
            throw new KGServerInterfaceErrorException("从电子印章系统获取印章异常, code=" + resultJson.getString("code") + ", message:" + resultJson.getString("message"));
        }
        return resultJson;
    }

    /**
     * 从服务器获取随机数
     */
    public String getRandomN() {
        // This request carries only the appid and needs no check code.
        String url = serverUrl + "/api/randomN";
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appid", this.appId);
        String resultJosnStr = new HttpUtil().getResult(url, jsonObject);
        JSONObject resultJson = JSONObject.parseObject(resultJosnStr);
        if (!"0".equals(resultJson.getString("code"))) {
            throw new KGServerInterfaceErrorException("从电子印章应用系统获取随机数异常, code=" + resultJson.getString("code") + ", message:" + resultJson.getString("message"));
        }
        // Returns the randomN field of the reply, or null if it is absent.
        return resultJson.getString("randomN");
    }

    /**
     * 本地计算校验码
     */
    private String computeCheckCode(String randomN) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // E.g. random "abc" with secret "s" hashes "abcs" with SHA-256 and turns the 32-byte
        // digest into 64 lowercase hex characters. The UTF-8 bytes of those characters are then
        // Base64-encoded, so the check code encodes hex text rather than the raw digest.
        String checkCodeStrSrc = randomN + this.appSecret;
        String checkCodeStr = sha256Hex(checkCodeStrSrc);
        return new KGBase64().encode(checkCodeStr.getBytes("UTF-8"));
    }

    /**
     * sha256运算，并返回Sha256运算后字节数组转hex字符后的字符串。
     */
    private String sha256Hex(String param) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(param.getBytes("UTF-8"));
        byte[] digest = sha256.digest();
        return new String(Hex.encode(digest));
    }

}
