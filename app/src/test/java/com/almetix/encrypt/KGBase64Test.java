package com.almetix.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class KGBase64Test {

	@Test
	public void licenceTableRoundTripsEveryPadding() {
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("=ABCDEFGHIJKLabcdefghijklmnopqrstuvwxyzMNOPQRSTUVWXYZ0123456789+/");
		for (String text : new String[] { "<almetix>授权</almetix>", "ab", "abc", "abcd" }) {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			String encoded = base64.encode(data);
			assertEquals(0, encoded.length() % 4);
			assertArrayEquals(data, base64.decode(encoded));
		}
	}

	@Test
	public void defaultTableIsStandardAndSkipsLineBreaks() {
		byte[] key = new KGBase64().decode("bGl1a2luZ2dyaWRwZW5nXg==");
		assertEquals(16, key.length);
		assertEquals("liukinggridpeng^", new String(key, StandardCharsets.US_ASCII));

		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37);
		}
		String standard = Base64.getMimeEncoder().encodeToString(data);
		assertEquals(Base64.getEncoder().encodeToString(data), new KGBase64().encode(data));
		assertArrayEquals(data, new KGBase64().decode(standard));
	}
}
