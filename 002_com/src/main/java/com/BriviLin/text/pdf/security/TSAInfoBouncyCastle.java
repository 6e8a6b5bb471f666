/*
 * Declares one callback that receives a time-stamp token's info for inspection.
 */
package com.BriviLin.text.pdf.security;

import org.kg.bouncycastle.tsp.TimeStampTokenInfo;

public interface TSAInfoBouncyCastle {

	void inspectTimeStampTokenInfo(TimeStampTokenInfo info);

}
