package com.almetix.pdf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.Certificate;

import org.junit.Test;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.util.encoders.Hex;

import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONArray;
import com.almetix.TestFiles;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfSignature4SM2;
import com.almetix.pdf.executes.signature.sm2.SesSignature;
import com.almetix.pdf.seal.GetGBSeal;
import com.almetix.pdf.seal.GetGMSeal;
import com.almetix.pdf.signinter.DigitalSignatureByGB;
import com.almetix.pdf.signinter.DigitalSignatureSM2ByServer;

import stubs.servers.Crypto;
import stubs.servers.KGServer;
import stubs.servers.StampSystem;

public class GMSignatureJobsTest {

	private static PdfSignature4SM2 seal() {
		PdfSignature4SM2 seal = new PdfSignature4SM2();
		seal.setXY(300, 300);
		return seal;
	}

	private static void assertVerifiedGMSignature(byte[] pdf, String unitName) throws Exception {
		AcroFields fields = new PdfReader(pdf).getAcroFields();
		String name = fields.getSignatureNames().get(0);
		assertEquals(new PdfName("GM.PkiLite"), fields.getSignatureDictionary(name).getAsName(PdfName.FILTER));
		KGPdfHummer verifier = Plugins.reading(pdf);
		assertEquals("1", verifier.verifySignatures());
		JSONArray details = verifier.verifySignaturesPingAn();
		assertEquals("true", details.getJSONObject(0).getString("status"));
		if (unitName != null) {
			assertEquals(unitName, details.getJSONObject(0).getJSONObject("sealInfo").getString("sealUnit"));
		}
	}

	/** GM seal signatures with a signer on the KingGrid server, on the GB stamp system, and in two phases */
	@Test
	public void gmSealSignaturesVerify() throws Exception {
		KGServer kingGrid = new KGServer();
		KGServer.User user = kingGrid.addUser("KEY001", "zhang", "张三", "测试单位", "123456");
		KGServer.Seal gmSeal = kingGrid.addSeal("KEY001", "S1", "合同章", "CA");
		StampSystem stampSystem = new StampSystem();
		stampSystem.addApp("app1", "secret1");
		stampSystem.addSeal("ES001", "电子公章", "李四", "某单位", "KSN9");
		String url = kingGrid.start(0) + "/iSignatureServer";
		String gbUrl = stampSystem.start(0);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, null, false);
			DigitalSignatureSM2ByServer serverSigner = new DigitalSignatureSM2ByServer(url, "KEY001");
			Plugins.signSM2(hummer, serverSigner, serverSigner.getCertificate(),
					new GetGMSeal(url, KGServerTypeEnum.AUTO, "KEY001", "123456", "合同章"), null, seal());
			assertVerifiedGMSignature(out.toByteArray(), "测试单位");

			out = new ByteArrayOutputStream();
			hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, null, false);
			DigitalSignatureByGB gbSigner = new DigitalSignatureByGB(gbUrl, "secret1", "app1", "ES001", "order1", "contract");
			Plugins.signSM2(hummer, gbSigner, gbSigner.getCertificate(), new GetGBSeal(gbUrl, "secret1", "app1", "ES001"), null, seal());
			assertVerifiedGMSignature(out.toByteArray(), "某单位");
		} finally {
			kingGrid.stop();
			stampSystem.stop();
		}

		File file = File.createTempFile("two-phase-sm2", ".pdf");
		file.deleteOnExit();
		KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null,
				new FileOutputStream(file), null, false);
		DigitalSignatureByKeySM2 first = new DigitalSignatureByKeySM2();
		Certificate[] chain = { user.sm2Cert };
		Plugins.signSM2(hummer, first, chain, null, gmSeal.gmSeal, seal());
		hummer.close();
		DigitalSignatureByKeySM2 second = new DigitalSignatureByKeySM2();
		second.setSigKeepData(first.getSigKeepData());
		byte[] toSign = new KGBase64().decode(first.getHash());
		byte[] sesSignature = SesSignature.getSesSignature(ASN1Sequence.getInstance(toSign), user.sm2Cert.getEncoded(),
				Crypto.sm2Sign(user.sm2.getPrivate(), toSign), null).getEncoded();
		second.write(file.getPath(), Hex.encode(sesSignature));
		assertVerifiedGMSignature(Files.readAllBytes(file.toPath()), null);
	}
}
