package com.almetix.encrypt;

import java.io.IOException;
import java.io.OutputStream;

import com.BriviLin.text.pdf.crypto.ARCFOUREncryption;

/**
 * RC4流加密
 */
public class ARCFour {

	private final ARCFOUREncryption rc4 = new ARCFOUREncryption();

	public void setKey(byte[] key) {
		rc4.prepareARCFOURKey(key);
	}

	/**
	 * 加密数据并写入输出流
	 */
	public void write(byte[] data, OutputStream out) throws IOException {
		byte[] encrypted = new byte[data.length];
		rc4.encryptARCFOUR(data, 0, data.length, encrypted, 0);
		out.write(encrypted);
	}
}
