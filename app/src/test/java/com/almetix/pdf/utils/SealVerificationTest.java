package com.almetix.pdf.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;
import org.kg.bouncycastle.asn1.ASN1Sequence;

import com.almetix.TestFiles;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gb.SealGB;
import com.almetix.kgcore.gb.SealUtilGB;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.kgcore.gm.VerifyBeforeSign;
import com.almetix.pdf.executes.signature.VerifyGMSeal;

import stubs.servers.Crypto;

public class SealVerificationTest {

	/** A GM/GB seal's own data parses and verifies; a seal with a changed byte, or whose maker's certificate has expired, is refused */
	@Test
	public void sealVerifiesAndChangedSealIsRefused() throws Exception {
		KeyPair maker = Crypto.sm2KeyPair();
		X509Certificate makerCert = Crypto.certificate(maker, "maker", false);
		X509Certificate signerCert = Crypto.certificate(Crypto.sm2KeyPair(), "signer", false);
		byte[] png = TestFiles.sealPng(80, 80);
		byte[] seal = Crypto.seal("ES01", "合同章", new byte[][] { signerCert.getEncoded() }, png, 40, 40, maker, makerCert);

		VerifySealUtil util = new VerifySealUtil();
		assertTrue(util.asn1SealComplete(ASN1Sequence.getInstance(seal)));
		util.verifySeal(seal, null);
		SealGM gm = SealUtil.getSealInfo(seal);
		assertEquals("合同章", gm.getName());
		assertEquals(4, gm.getVersion());
		new VerifyGMSeal(gm, new Date()).verify();
		new VerifyBeforeSign().verifySeal(seal);
		SealGB gb = SealUtilGB.getSeal(seal);
		assertEquals("ES01", gb.getEsid());
		assertArrayEquals(png, gb.getImgb());
		assertArrayEquals(signerCert.getEncoded(), gb.getCert());

		byte[] changed = seal.clone();
		changed[indexOf(changed, png) + png.length / 2] ^= 1;
		try {
			new VerifySealUtil().verifySeal(changed, null);
			fail("a changed seal verified");
		} catch (KGErrorSm2VerifyException e) {
			assertEquals("验证电子印章签名值失败！", e.getMessage());
		}
		try {
			new VerifyGMSeal(SealUtil.getSealInfo(changed), new Date()).verify();
			fail("a changed seal verified");
		} catch (KGErrorSm2VerifyException e) {
			assertEquals("电子印章结构体数字签名无效！", e.getMessage());
		}

		X509Certificate expired = Crypto.certificate(maker, "maker", false, new Date(System.currentTimeMillis() - 2 * 366 * 86400000L));
		try {
			new VerifyBeforeSign().verifySeal(Crypto.seal("ES01", "合同章", new byte[][] { signerCert.getEncoded() }, png, 40, 40, maker, expired));
			fail("a seal whose maker's certificate has expired verified");
		} catch (RuntimeException e) {
			assertEquals("验证电子印章失败：验证电子印章制章人证书有效期失败！", e.getMessage());
		}
	}

	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			int k = 0;
			while (k < part.length && data[i + k] == part[k]) {
				k++;
			}
			if (k == part.length) {
				return i;
			}
		}
		return -1;
	}
}
