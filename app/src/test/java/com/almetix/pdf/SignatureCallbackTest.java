package com.almetix.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.List;

import org.junit.Test;

import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.PrivateKeySignature;
import com.almetix.TestFiles;
import com.almetix.pdf.executes.PdfSignature;

public class SignatureCallbackTest {

	@Test
	public void widgetsMadeInTheCallbackShareTheOneSignatureThatVerifies() throws Exception {
		KeyPair keys = TestFiles.rsaKeyPair();
		Certificate[] chain = { TestFiles.certificate(keys, "signer", 30) };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(2, "contract")), null, out, null, false);

		PdfSignature seal = new PdfSignature();
		seal.setFieldName("seal");
		seal.setImage(Image.getInstance(TestFiles.sealPng(120, 120)));
		seal.setRect(new Rectangle(100, 100, 200, 200));
		PdfSignatureAppearance appearance = hummer.getPdfStamper().getSignatureAppearance();
		appearance.setShowRedCross(false);
		appearance.setPdfSignatureApCallback(Plugins.callback(hummer.getPdfReader(), hummer.getPdfStamper(), seal));
		MakeSignature.signDetached(appearance, new BouncyCastleDigest(), new PrivateKeySignature(keys.getPrivate(), "SHA-256", "KGBC"),
				chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);

		AcroFields fields = new PdfReader(out.toByteArray()).getAcroFields();
		List<String> names = fields.getSignatureNames();
		assertEquals("one widget on each of the 2 pages, no default field", 2, names.size());
		PdfDictionary first = fields.getFieldItem(names.get(0)).getMerged(0);
		PdfDictionary second = fields.getFieldItem(names.get(1)).getMerged(0);
		assertTrue(names.get(0).startsWith("seal"));
		assertSame(first.getAsDict(PdfName.V), second.getAsDict(PdfName.V));
		assertNotNull(first.getAsDict(PdfName.AP).getAsStream(PdfName.N));
		assertEquals(100, first.getAsArray(PdfName.RECT).getAsNumber(0).intValue());
		for (String name : names) {
			assertTrue(fields.verifySignature(name).verify());
		}
	}
}
