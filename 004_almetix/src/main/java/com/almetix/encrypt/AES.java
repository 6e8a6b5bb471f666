/*
 * Encrypts bytes with AES/CBC/PKCS7Padding and decrypts hex text back to plain bytes. The
 * one-argument overloads use the class-wide key and IV, and the others turn the given strings into
 * key and IV bytes. Encryption returns raw bytes but decryption takes hex, so ciphertext must be
 * hex-encoded in between.
 */
package com.almetix.encrypt;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class AES {

	static{
		// Runs once at class load; the stock JDK providers don't offer PKCS7Padding, so
		// Cipher.getInstance relies on this provider to resolve the transformation.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	private static String algorithm = "AES";// 加密算法
	private static String transformation = "AES/CBC/PKCS7Padding";
	private static String iv = "CHANGE_ME_IV_16B"; // 初始向量 16个字节
	private static String key = "CHANGE_ME_KEY_16"; // 默认密钥 16个字节


	/**
	 * 转换字符串信息为字节数组
	 * @param hexString
	 * @return
	 */
	private static byte[] hexStringToBytes(String hexString) {
		// Returns null for null, empty or odd-length input; for example, "abc" has no whole last
		// byte.
		if ((hexString == null) || (hexString.length() == 0)) {
			return null;
		}

		if ((hexString.length() % 2) != 0) {
			return null;
		}

		int size = hexString.length();
		byte[] ret = new byte[size / 2];
		int tmp = 0;
		int tmp2 = 0;

		for (int i = 0; i < size; i += 2) {
			tmp = Integer.parseInt(hexString.substring(i, i + 2), 16);
			tmp2 = tmp;

			if (tmp2 > 127) {
				tmp2 = ~tmp2 + 1;
				tmp2 = -tmp2;
			}

			// The cast wraps 128–255 to negatives: "ff" parses to 255 and is stored as -1.
			ret[i / 2] = (byte) tmp2;
		}

		return ret;
	}

	/**
	 * 数据字节转字符串
	 * @param binary
	 * @return
	 */
	
	private static String bytesToHexString(byte[] binary) {
		StringBuffer retValue = new StringBuffer(100);
		String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a",
				"b", "c", "d", "e", "f" };

		for (int i = 0; i < binary.length; i++) {
			int tmp = binary[i];

			if (tmp < 0) {
				// Maps signed bytes to 0–255: -1 becomes 255, then 255/16=15 and 255%16=15 give
				// "ff".
				tmp = 256 + tmp;
			}

			int tmp2 = tmp / 16;
			int b = tmp % 16;
			retValue.append(hex[tmp2] + hex[b]);
		}

		return retValue.toString();
	}

	/**
	 * AES加密
	 * @param src
	 * @return
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] src) throws Exception {
		return encrypt(src,key, iv);
	}
	
	/**
	 * AES加密
	 * @param src
	 * @param aesKey
	 * @param iv
	 * @return
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] src, String aesKey, String iv) throws Exception {
		// 创建密钥
		SecretKeySpec keySpec = new SecretKeySpec(
				aesKey.getBytes(), algorithm);
		Cipher cipher = Cipher.getInstance(transformation);
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
		// init throws if the key string's default-charset bytes aren't 16, 24 or 32 long, or if
		// the IV bytes aren't 16 long.
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ips);
		// Output is padded to whole 16-byte blocks: 5 bytes in gives 16 out, and 16 bytes in gives
		// 32.
		return cipher.doFinal(src);
	}
	
	/**
	 * AES解密字符串
	 * @param src
	 * @return
	 * @throws Exception
	 */
	public static byte[] decrypt(String src) throws Exception{
		return decrypt(src, key, iv);
	}
	
	/**
	 * AES解密
	 * @param src
	 * @param aesKey
	 * @param iv
	 * @return
	 * @throws Exception
	 */
	public static byte[] decrypt(String src, String aesKey, String iv) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(
				aesKey.getBytes(), algorithm);
		Cipher cipher = Cipher.getInstance(transformation);
		IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ips);
		// The hex text is turned into bytes first; a wrong key or IV often surfaces here as
		// BadPaddingException.
		byte[] bytes = cipher.doFinal(hexStringToBytes(src));
		
		return bytes;
	}
}
