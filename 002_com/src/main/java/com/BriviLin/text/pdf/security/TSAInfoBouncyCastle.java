package com.BriviLin.text.pdf.security;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public interface TSAInfoBouncyCastle {

	void inspectTimeStampTokenInfo(TimeStampTokenInfo info);

}
