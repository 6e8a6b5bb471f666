package com.almetix.pdf.signinter;

/**
 * <p>Description: 验证电子签章中的时间戳，在外部实现</p>
 */
public interface TimeStampValidInter {

	/**
	 * @param timeStampData 时间戳数据（RFC 3161 TimeStampResp，DER编码）
	 * @param signatureValue 时间戳所覆盖的签名值
	 * @return 时间戳有效且覆盖签名值时为true
	 */
	boolean valid(byte[] timeStampData, byte[] signatureValue);
}
