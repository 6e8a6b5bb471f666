/*
 * Holds what an SM2/SM3 signing round needs without signing anything itself: sign stores the
 * incoming digest as KGBase64 text for getHash and returns null, write later overwrites file bytes
 * in place just past contentsPostion, and the offset plus seal version round-trip through a Base64
 * JSON keep string.
 */
package com.almetix.pdf;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * 服务器端密钥签名，默认所需要的值
 * 算法是SM2，消息摘要算法是"SM3"
 */
public class DigitalSignatureByKeySM2 implements SignatureInter {
    private String hash;
    private long contentsPostion;

    public long getContentsPostion() {
        return contentsPostion;
    }

    public void setContentsPostion(long contentsPostion) {
        this.contentsPostion = contentsPostion;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    private int sealVersion; //印章版本

    public int getSealVersion() {
        return sealVersion;
    }

    public void setSealVersion(int sealVersion) {
        this.sealVersion = sealVersion;
    }

    @Override
    public String getHashAlgorithm() {
        return "SM3";
    }

    @Override
    public String getEncryptionAlgorithm() {
        return "SM2";
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        // No signature is produced here; the caller reads the encoded digest back through getHash.
        this.hash = new com.almetix.encrypt.KGBase64().encode(message);
        //不需要签名
        return null;
    }


    public void write(String filePath, byte[] contents) throws IOException {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(filePath), "rw");
            // Writing starts one byte after contentsPostion, and the bytes go out exactly as
            // given, with no DER wrapping or hex encoding.
            raf.seek(contentsPostion + 1);
            raf.write(contents, 0, contents.length);
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
    }

    public String getSigKeepData() {
        JSONObject keep = new JSONObject();
        keep.put("contentsPostion", this.contentsPostion);
        // Only offset and seal version are kept, so a restoring instance needs setHash again if it
        // wants the digest.
        keep.put("sealVersion", this.sealVersion);

        KGBase64 kgBase64 = new KGBase64();
        String json = null;
        try {
            json = kgBase64.encode(keep.toJSONString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return json;
    }

    public void setSigKeepData(String keepData) {
        KGBase64 kgBase64 = new KGBase64();
        try {
            String json = new String(kgBase64.decode(keepData), "UTF-8");
            JSONObject jsonObject = JSON.parseObject(json);
            this.contentsPostion = jsonObject.getLongValue("contentsPostion");
            // Missing keys read back as 0 through getLongValue and getIntValue.
            this.sealVersion = jsonObject.getIntValue("sealVersion");
        } catch (UnsupportedEncodingException e) {
        }
    }
}
