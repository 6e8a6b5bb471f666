package com.almetix.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Signature;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Test;

import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.BriviLin.text.pdf.security.PrivateKeySignature;
import com.BriviLin.text.pdf.security.TSAClientBouncyCastle;
import com.alibaba.fastjson.JSONObject;
import com.almetix.TestFiles;
import com.almetix.encrypt.KGSignature;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfSignature4KG;
import com.almetix.pdf.executes.customize.PdfSignatureSpSealSigHashAndData;
import com.almetix.pdf.executes.signature.KGPdfSignatureAndSM2;
import com.almetix.pdf.executes.signature.KGPdfSignatureZqya;
import com.almetix.pdf.executes.signature.customize.ExtraSignaturePKS7;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.almetix.pdf.utils.PdfUtils;

import org.kg.bouncycastle.util.encoders.Hex;

import stubs.servers.Crypto;
import stubs.servers.KGServer;
import stubs.servers.TimeStampAuthority;

public class SignatureJobsTest {

	private static final String PASSWORD = "123456";

	private final KeyPair keys;

	private final X509Certificate certificate;

	public SignatureJobsTest() throws Exception {
		keys = Crypto.rsaKeyPair();
		certificate = Crypto.certificate(keys, "signer", false);
	}

	private byte[] pkcs12() throws Exception {
		return TestFiles.pkcs12(keys.getPrivate(), certificate, "signer", PASSWORD);
	}

	/** A PKCS#12 certificate, a visible seal on both pages sharing the one signature, a time stamp */
	@Test
	public void pkcs12SignatureWithSealAndTimeStampVerifies() throws Exception {
		TimeStampAuthority tsa = new TimeStampAuthority();
		String tsaUrl = tsa.start(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(2, "contract")), null, out, null, false);
			hummer.signature("seal", new Rectangle(100, 100, 200, 200), Image.getInstance(TestFiles.sealPng(120, 120)));
			KGSignature pfx = new KGSignature(new ByteArrayInputStream(pkcs12()), PASSWORD, PASSWORD);
			Plugins.signDetached(hummer, new PrivateKeySignature(pfx.getPrivateKey(), "SHA1", "KGBC"), pfx.getChain(),
					new TSAClientBouncyCastle(tsaUrl));
		} finally {
			tsa.stop();
		}

		AcroFields fields = new PdfReader(out.toByteArray()).getAcroFields();
		List<String> names = fields.getSignatureNames();
		assertEquals("a widget on each of the 2 pages, no default field", 2, names.size());
		PdfDictionary first = fields.getFieldItem(names.get(0)).getMerged(0);
		assertTrue(names.get(0).startsWith("seal"));
		assertSame(first.getAsDict(PdfName.V), fields.getFieldItem(names.get(1)).getMerged(0).getAsDict(PdfName.V));
		assertNotNull(first.getAsDict(PdfName.AP).getAsStream(PdfName.N));
		assertEquals(100, first.getAsArray(PdfName.RECT).getAsNumber(0).intValue());

		KGPdfHummer verifier = Plugins.reading(out.toByteArray());
		assertEquals("1", verifier.verifySignatures());
		JSONObject details = JSONObject.parseObject(verifier.verifySignature(names.get(0)));
		assertEquals(Boolean.TRUE, details.getBoolean("VerifyResult"));
		assertEquals(Boolean.TRUE, details.getBoolean("hasTsa"));
	}

	/** A remote signer on the stand-in KingGrid server, and two phases with a client key (P1 and P7 signature in) */
	@Test
	public void remoteAndTwoPhaseSignaturesVerify() throws Exception {
		KGServer server = new KGServer();
		server.addUser("KEY001", "zhang", "张三", "测试单位", "123456");
		String url = server.start(0) + "/iSignatureServer";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, null, false);
			DigitalSignatureByServer remote = new DigitalSignatureByServer(url, "KEY001");
			hummer.setCertificate(remote);
			assertTrue(hummer.verifyCertificateIsNotExpired());
			Plugins.signDetached(hummer, remote, remote.getCertificate(), null);
		} finally {
			server.stop();
		}
		assertEquals("1", Plugins.reading(out.toByteArray()).verifySignatures());

		for (int sigType : new int[] { DigitalSignatureByKey.SIG_P1, DigitalSignatureByKey.SIG_P7 }) {
			File file = File.createTempFile("two-phase", ".pdf");
			file.deleteOnExit();
			KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null,
					new FileOutputStream(file), null, false);
			DigitalSignatureByKey first = new DigitalSignatureByKey();
			first.setSigType(sigType);
			hummer.setCertificate(certificate, first);
			Plugins.signDetached(hummer, first, new X509Certificate[] { certificate }, null);
			hummer.close();
			assertEquals("0", Plugins.reading(Files.readAllBytes(file.toPath())).verifySignatures());

			DigitalSignatureByKey second = new DigitalSignatureByKey();
			second.setSigKeepData(first.getSigKeepData());
			byte[] hash = Hex.decode(first.getHash());
			if (sigType == DigitalSignatureByKey.SIG_P1) {
				Signature client = Signature.getInstance("SHA1withRSA");
				client.initSign(keys.getPrivate());
				client.update(hash);
				second.rewriteContents(file.getPath(), client.sign());
			} else {
				PdfPKCS7 client = new PdfPKCS7(keys.getPrivate(), new X509Certificate[] { certificate }, "SHA1", "KGBC", null, false);
				client.update(hash, 0, hash.length);
				second.rewriteContentsPKCS7(file.getPath(), client.getEncodedPKCS7());
			}
			assertEquals("1", Plugins.reading(Files.readAllBytes(file.toPath())).verifySignatures());
		}
	}

	/** A signature whose appearance is a KingGrid seal, from a .key file and from the stand-in server */
	@Test
	public void kingGridSealSignatureCarriesImageAndProperty() throws Exception {
		KGServer server = new KGServer();
		server.addUser("KEY001", "zhang", "张三", "测试单位", "123456");
		server.addSeal("KEY001", "S1", "合同章", "CA");
		String url = server.start(0) + "/iSignatureServer";
		try {
			PdfSignature4KG fromFile = new PdfSignature4KG(
					TestFiles.keyFile("测试单位", "张三", "合同章", "123456", TestFiles.sealPng(100, 100)).getPath(), 0, "123456");
			PdfSignature4KG fromServer = new PdfSignature4KG(url, KGServerTypeEnum.AUTO, "KEY001", "123456", "合同章");
			fromServer.saveLog("DOC1", "合同.pdf", "盖章", null, null);
			for (PdfSignature4KG seal : new PdfSignature4KG[] { fromFile, fromServer }) {
				seal.setXY(200, 300);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, null, false);
				Plugins.signDetached(hummer, new PrivateKeySignature(keys.getPrivate(), "SHA1", "KGBC"), new X509Certificate[] { certificate },
						null, seal);

				AcroFields fields = new PdfReader(out.toByteArray()).getAcroFields();
				PdfDictionary widget = null;
				for (String name : fields.getSignatureNames()) {
					if (fields.getFieldItem(name).getMerged(0).get(new PdfName("KGPROPERTY")) != null) {
						widget = fields.getFieldItem(name).getMerged(0);
					}
				}
				JSONObject property = PdfUtils.parseKgProperty((PRStream) PdfReader.getPdfObject(widget.get(new PdfName("KGPROPERTY"))));
				assertEquals("张三", property.getString("userName"));
				assertEquals("测试单位", property.getString("unitName"));
				assertEquals("合同章", property.getString("signName"));
				assertTrue(TestFiles.drawsImage(widget.getAsDict(PdfName.AP).getAsStream(PdfName.N)));
				assertEquals("1", Plugins.reading(out.toByteArray()).verifySignatures());
			}
		} finally {
			server.stop();
		}
		assertEquals("DOC1", server.getLog().get(0).get("DOCUMENTID"));
	}

	/** Extra data written into the signature field of a form and read back */
	@Test
	public void extraSignatureDataReadsBack() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(FormJobsTest.form()), null, out, null, false);
		KGPdfSignatureAndSM2 xml = new KGPdfSignatureAndSM2();
		xml.setSigData("c2lnbmF0dXJl");
		xml.setSigCert("Y2VydA==");
		xml.setLength("128");
		xml.setKeysn("KEY001");
		KGPdfSignatureZqya structure = new KGPdfSignatureZqya();
		structure.setSigStructureData("sig-structure".getBytes(StandardCharsets.US_ASCII));
		ExtraSignaturePKS7 sealSignature = new ExtraSignaturePKS7();
		sealSignature.setEncodedSig(new byte[] { 1, 2, 3, 4 });
		sealSignature.setCert(certificate);
		hummer.getPdfSignature().addExtraExecute(xml);
		hummer.getPdfSignature().addExtraExecute(structure);
		hummer.getPdfSignature().addExtraExecute(sealSignature);
		Plugins.signDetached(hummer, new PrivateKeySignature(keys.getPrivate(), "SHA1", "KGBC"), new X509Certificate[] { certificate }, null);

		KGPdfHummer reader = Plugins.reading(out.toByteArray());
		assertEquals("KEY001", reader.getSignatureSM2Details().get(0).get("KeySn"));
		assertEquals("c2lnbmF0dXJl", reader.getSignatureSM2Details().get(0).get("SM2Sig"));
		assertEquals("sig-structure", new String(reader.getSigStructure().values().iterator().next(), StandardCharsets.US_ASCII));

		PdfSignatureSpSealSigHashAndData collector = new PdfSignatureSpSealSigHashAndData();
		Plugins.doExecute(out.toByteArray(), collector);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) collector.getSignDatas().get(0).get("signData"));
		assertArrayEquals(certificate.getEncoded(), (byte[]) collector.getSignDatas().get(0).get("certData"));
	}

	/** Verification answers for a good, a changed and an unsigned PDF, and the signer's certificate */
	@Test
	public void verificationTellsGoodFromChangedAndUnsigned() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, null, false);
		Plugins.signDetached(hummer, new PrivateKeySignature(keys.getPrivate(), "SHA1", "KGBC"), new X509Certificate[] { certificate }, null);
		byte[] signed = out.toByteArray();

		KGPdfHummer verifier = Plugins.reading(signed);
		assertEquals("1", verifier.verifySignatures());
		assertEquals(Boolean.TRUE, verifier.getVerifySignatures().getJSONObject(0).getBoolean("VerifyResult"));
		assertEquals(certificate, verifier.getSignatureCertificates().get(0));
		verifier.setCertificate(new ByteArrayInputStream(pkcs12()), PASSWORD, PASSWORD);
		assertTrue(verifier.verifyCertificateIsNotExpired());

		String text = new String(signed, StandardCharsets.ISO_8859_1);
		int producer = text.indexOf("/Producer");
		byte[] changed = signed.clone();
		changed[text.indexOf('(', producer) + 1] ^= 1;
		assertEquals("0", Plugins.reading(changed).verifySignatures());
		assertEquals("-1", Plugins.reading(TestFiles.pdf(1, "contract")).verifySignatures());

		ByteArrayOutputStream appended = new ByteArrayOutputStream();
		PdfReader reader = new PdfReader(signed);
		PdfStamper stamper = new PdfStamper(reader, appended, '\0', true);
		stamper.getOverContent(1).rectangle(10, 10, 20, 20);
		stamper.close();
		assertEquals("signed, but not all of the file", "2", Plugins.reading(appended.toByteArray()).verifySignatures());
	}

	/** The script that validates the signatures when the PDF is opened */
	@Test
	public void openPdfValidateSignatureEmbedsTheScript() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = Plugins.reading(TestFiles.pdf(1, "contract"));
		hummer.setPdfStamper(new PdfStamper(hummer.getPdfReader(), out));
		hummer.openPdfValidateSignature();
		hummer.getPdfStamper().close();

		PdfDictionary names = new PdfReader(out.toByteArray()).getCatalog().getAsDict(PdfName.NAMES).getAsDict(PdfName.JAVASCRIPT);
		PdfDictionary action = names.getAsArray(PdfName.NAMES).getAsDict(1);
		String script = new String(PdfReader.getStreamBytes((PRStream) action.getAsStream(PdfName.JS)), StandardCharsets.ISO_8859_1);
		assertTrue(script.contains("signatureValidate"));
	}
}
