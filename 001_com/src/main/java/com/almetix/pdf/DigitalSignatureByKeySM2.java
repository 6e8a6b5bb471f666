/*
 * SM2 and SM3 counterpart of the key-based signature helper: sign stores the Base64 of the message
 * as the hash and returns null, so the signature is made elsewhere. write places already-encoded
 * bytes into the file one byte past contentsPostion. Position and seal version travel between
 * steps through getSigKeepData and setSigKeepData as Base64 JSON.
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

public class DigitalSignatureByKeySM2 implements SignatureInter {

	private String hash;
	
	private long contentsPostion;
	
	private int sealVersion;
	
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

	public int getSealVersion() {
		return sealVersion;
	}
	
	public void setSealVersion(int sealVersion) {
		this.sealVersion = sealVersion;
	}

	public String getHashAlgorithm() {
		return "SM3";
	}

	public String getEncryptionAlgorithm() {
		return "SM2";
	}

	/**
	 * Returning null means no signature is produced here; callers read the Base64 hash through
	 * getHash.
	 */
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		KGBase64 base64 = new KGBase64();
		this.hash = base64.encode(message);
		return null;
	}
	
	/**
	 * Callers pass bytes already in final form; no length check is made, so the reserved space
	 * must fit them.
	 */
	public void write(String fileName, byte[] encodedSig) throws IOException {
		RandomAccessFile raf = null;
		try{
			raf = new RandomAccessFile(new File(fileName), "rw");
			raf.seek(contentsPostion + 1);
			raf.write(encodedSig, 0, encodedSig.length);
		} finally {
			if(raf != null)
				raf.close();
		}
	}
	
	
	
	/**
	 * The hash is not kept; after setSigKeepData it must be set again through sign or setHash.
	 */
	public String getSigKeepData() {
		JSONObject obj = new JSONObject();
		obj.put("contentsPostion", contentsPostion);
		obj.put("sealVersion", sealVersion);
	
		KGBase64 base64 = new KGBase64();
		String ret = null;
		try {
			ret = base64.encode(obj.toJSONString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {

		}
		return ret;
	}

	public void setSigKeepData(String sigKeepData) {
		KGBase64 base64 = new KGBase64();
		String str = null;
		try {
			str = new String(base64.decode(sigKeepData), "UTF-8");
			JSONObject obj = JSON.parseObject(str);
			contentsPostion = obj.getLongValue("contentsPostion");
			sealVersion = obj.getIntValue("sealVersion");
		} catch (UnsupportedEncodingException e) {

		}
	}
}
