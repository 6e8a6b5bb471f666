package com.almetix.pdf.signinter;

import java.io.IOException;

/**
 * <p>Description: 为电子签章的签名值取得时间戳，在外部实现</p>
 */
public interface TimeStampInter {

	/**
	 * @param signatureValue 签名值
	 * @return 时间戳数据（RFC 3161 TimeStampResp，DER编码）
	 */
	byte[] getTimeStamp(byte[] signatureValue) throws IOException;
}
