/*
 * Static byte helpers: one packs an int's low 16 bits into two bytes with the high byte first, and
 * one copies an array in reverse order.
 */
package com.almetix.commons;

public class KGCommonUtils {
	/**
	 * 将int变量的低16位转换成0x00 00格式的字节数组(高位在前)
	 */
	public static byte[] intToByteArray(int value) {
		byte[] result = new byte[2];
		// Bits above the low 16 are dropped, so 0x12345 yields {0x23, 0x45}.
		result[0] = (byte) ((value >> 8) & 0xFF);
		result[1] = (byte) (value & 0xFF);
		return result;
	}
	
	/**
	 * 字节数组反转
	 */
	public static byte[] reverseByteArray(byte[] buff){
		byte[] ret = new byte[buff.length];
		for(int i=0;i<buff.length;i++){
			ret[i] = buff[buff.length-i-1];
		}
		return ret;
	}
}
