package com.almetix.commons;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.kg.bouncycastle.asn1.x509.Time;

public class KGDateUtilsTest {

	@Test
	public void gmtAndZTimesRoundTrip() {
		Date date = new Date(System.currentTimeMillis() / 1000 * 1000);
		assertEquals(date, KGDateUtils.parseZ2Date(KGDateUtils.format2GMTTime(date, "yyyyMMddHHmmss") + "Z"));
		assertEquals(date, KGDateUtils.parseZ2Date(KGDateUtils.format2GMTTime(date, "yyMMddHHmmss") + "Z"));
		assertEquals(date, KGDateUtils.parseGMT2Date(new Time(date).getTime()));
		assertEquals(KGDateUtils.format(date, "yyyyMMddHHmmss"),
				KGDateUtils.toTimeStamp(KGDateUtils.dealHour(KGDateUtils.dealHour(
						KGDateUtils.getDate(KGDateUtils.format(date, "yyyyMMddHHmmss")), "sub", 8), "add", 8)));
	}
}
