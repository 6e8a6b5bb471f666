/*
 * Builds a stamp identifier by digesting the given bytes with KGDefaultMessageDigest and prefixing
 * the Base64 digest with the date formatted as yyyyMMdd by format2GMTTime; the String overload
 * Base64-decodes its input first.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;

import java.util.Date;

public class StampUtils {
	/**
	 * 生成印章唯一标识符
	 * @param time 签章时间
	 * @param signBase64 Base64 编码的待摘要数据
	 * @return 印章唯一标识符
	 */
	public static String getStampID(Date time, String signBase64) {
		KGBase64 base64 = new KGBase64();
		byte[] signByte = base64.decode(signBase64);
		return getStampID(time, signByte);
	}
	
	public static String getStampID(Date time, byte[] signByte) {
		KGBase64 base64 = new KGBase64();
		KGDefaultMessageDigest md = new KGDefaultMessageDigest();
		md.update(signByte);
		byte[] digest = md.digest();
		String md5 = base64.encode(digest);
		
		String stampId = KGDateUtils.format2GMTTime(time, "yyyyMMdd") + md5;
		
		return stampId;
	}
}
