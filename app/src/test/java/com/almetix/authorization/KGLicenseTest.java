package com.almetix.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KGLicenseTest {

	@Test
	public void mainWithoutLicenceFileStopsWithItsMessage() {
		try {
			KGLicense.main(new String[0]);
			fail("the licence check passed without a licence file");
		} catch (IllegalArgumentException e) {
			assertEquals("请按要求放置授权文件iSignature_Cloud_API.lic或iSignature_PDF_API.lic.", e.getMessage());
		}
	}
}
