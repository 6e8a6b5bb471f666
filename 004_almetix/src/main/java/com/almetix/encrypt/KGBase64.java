package com.almetix.encrypt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Base64编解码，编码表可替换。
 * 编码表为65个字符：前64个为编码字符，第65个为补位字符；默认为标准编码表。
 */
public class KGBase64 {

	private static final String DEFAULT_TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	private char[] table = DEFAULT_TABLE.toCharArray();

	/** ASCII字符在编码表中的位置，不在表中（含补位字符）为-1 */
	private int[] index = indexOf(table);

	public void setBase64Table(String base64Table) {
		table = base64Table.toCharArray();
		index = indexOf(table);
	}

	private static int[] indexOf(char[] table) {
		int[] index = new int[128];
		Arrays.fill(index, -1);
		for (int i = 0; i < 64; i++) {
			index[table[i]] = i;
		}
		return index;
	}

	public String encode(byte[] data) {
		StringBuilder builder = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			int remain = Math.min(3, data.length - i);
			int bits = (data[i] & 0xFF) << 16;
			if (remain > 1) {
				bits |= (data[i + 1] & 0xFF) << 8;
			}
			if (remain > 2) {
				bits |= data[i + 2] & 0xFF;
			}
			for (int k = 0; k < 4; k++) {
				builder.append(k <= remain ? table[(bits >> (18 - 6 * k)) & 0x3F] : table[64]);
			}
		}
		return builder.toString();
	}

	/**
	 * 解码，跳过编码表以外的字符（换行等），遇补位字符结束
	 */
	public byte[] decode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == table[64]) {
				break;
			}
			int value = c < 128 ? index[c] : -1;
			if (value < 0) {
				continue;
			}
			bits = (bits << 6) | value;
			count++;
			if (count == 4) {
				out.write(bits >> 16);
				out.write(bits >> 8);
				out.write(bits);
				bits = 0;
				count = 0;
			}
		}
		if (count == 2) {
			out.write(bits >> 4);
		} else if (count == 3) {
			out.write(bits >> 10);
			out.write(bits >> 2);
		}
		return out.toByteArray();
	}
}
