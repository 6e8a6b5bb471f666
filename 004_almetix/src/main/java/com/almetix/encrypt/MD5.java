package com.almetix.encrypt;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kg.bouncycastle.util.encoders.Hex;

public class MD5 {

	/**
	 * 字符串按指定编码取MD5，返回32位小写十六进制
	 */
	public static String stringToMD5(String text, String charset) {
		try {
			return new String(Hex.encode(MessageDigest.getInstance("MD5").digest(text.getBytes(charset))));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
