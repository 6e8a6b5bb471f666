package com.almetix.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.cms.CMSAttributes;
import org.kg.bouncycastle.cms.CMSSignedData;
import org.kg.bouncycastle.cms.SignerInformation;

import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.parser.PdfTextExtractor;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.BriviLin.text.pdf.security.PrivateKeySignature;
import com.almetix.TestFiles;
import com.almetix.pdf.enmu.KGQfzModeEnum;
import com.almetix.pdf.enmu.XYType;
import com.almetix.encrypt.ARCFour;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.DeleteElectronicSeal;
import com.almetix.pdf.executes.DeviateProtectElectronicSeal;
import com.almetix.pdf.executes.MakeKGAnnotsVisible;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.PdfSeal2GrayImageWatermark;
import com.almetix.pdf.executes.PdfWatermark;
import com.almetix.pdf.executes.customize.PdfElectronicSeal2Sig;
import com.almetix.pdf.executes.PdfElectronicSeal4GA;
import com.almetix.pdf.executes.PdfElectronicSeal4GB;
import com.almetix.pdf.executes.PdfElectronicSealDetails;
import com.almetix.pdf.executes.customize.PdfElecSealGetHash;
import com.almetix.pdf.executes.customize.iwebpdf.PdfElecSeal4SaveSignDataToLocal;
import com.almetix.pdf.executes.customize.iwebpdf.PdfElecSealMerge;
import com.almetix.pdf.executes.customize.iwebpdf.PdfSignature4SaveSignDataToLocal;
import com.almetix.pdf.executes.postil.AddPostil;
import com.almetix.pdf.executes.postil.PrepareToOfficialStamp;
import com.almetix.pdf.utils.AnalysisStamperParam;
import com.almetix.pdf.utils.HashPDFDoc10;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.executes.electronicseal.IElecTSA;
import com.almetix.pdf.executes.electronicseal.KGElecTsaByServer;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecuteFactory;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicTSA;
import com.almetix.pdf.executes.electronicseal.customize.PdfElecWriter;
import com.almetix.pdf.executes.electronicseal.customize.PdfElecWriterAspect;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.executes.electronicseal.VerifyDigitalSignatureSoftVImpl;
import com.almetix.pdf.executes.electronicseal.sig.KGPdfElectronicExecute4Sig;
import com.almetix.pdf.executes.electronicseal.sig.PdfElectronicSealSig;
import com.almetix.pdf.executes.electronicseal.sig.PdfElectronicSealSig4PKCS7;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.almetix.pdf.signinter.DigitalSignatureByServerSM2;
import com.almetix.pdf.executes.PdfElectronicSeal4KG;
import com.almetix.pdf.executes.customize.PdfEleQfzStartN;
import com.almetix.pdf.executes.customize.PdfElecQfzSkip;

import stubs.servers.Crypto;
import stubs.servers.KGServer;
import stubs.servers.StampSystem;

public class ElectronicSealJobsTest {

	static List<PdfDictionary> seals(PdfReader reader, int page) {
		List<PdfDictionary> seals = new ArrayList<PdfDictionary>();
		PdfArray annots = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
		for (int i = 0; annots != null && i < annots.size(); i++) {
			if (KGElectronicSealName.SEAL.equals(annots.getAsDict(i).getAsName(PdfName.SUBTYPE))) {
				seals.add(annots.getAsDict(i));
			}
		}
		return seals;
	}

	/** the seal's base-info, the key=value lines PdfElectronicSeal writes */
	static String baseInfo(PdfDictionary seal) throws Exception {
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		PRStream stream = (PRStream) seal.getAsDict(PdfName.INFO).getAsStream(KGElectronicSealName.BASEINFO);
		return new String(base64.decode(new String(PdfReader.getStreamBytes(stream), "ISO-8859-1")), "UTF-16LE");
	}

	static PdfElectronicSeal seal() throws Exception {
		PdfElectronicSeal seal = new PdfElectronicSeal();
		seal.setImage(TestFiles.sealPng(120, 120), "png", 100, 100);
		seal.setSealMsg("KEY001", "测试单位", "张三", "S1", "合同章");
		return seal;
	}

	/** a seal on one page, centred at the point */
	static PdfElectronicSeal seal(int page, float x, float y) throws Exception {
		PdfElectronicSeal seal = seal();
		seal.setPagen(page);
		seal.setXY(x, y);
		return seal;
	}

	/** A seal from the caller's image at a point, at a keyword, and across pages */
	@Test
	public void sealsAtAPointAtAKeywordAndAcrossPages() throws Exception {
		PdfElectronicSeal atPoint = seal(1, 200, 300);
		PdfElectronicSeal atKeyword = seal();
		atKeyword.setPagen(2);
		atKeyword.setText("contract");
		PdfElectronicSeal atPercent = seal();
		atPercent.setPagen(3);
		atPercent.setXYPercent(XYType.LOWER_LEFT, 0.5f, 0.25f);
		PdfElectronicSeal straddle = seal();
		straddle.qfz(3, KGQfzModeEnum.ALLPAGE, 400);
		PdfReader reader = new PdfReader(Plugins.stamp(TestFiles.pdf(3, "contract"), atPoint, atKeyword, atPercent, straddle));

		PdfDictionary point = seals(reader, 1).get(0);
		Rectangle rect = PdfReader.getNormalizedRectangle(point.getAsArray(PdfName.RECT));
		assertEquals(200, (rect.getLeft() + rect.getRight()) / 2, 0.5);
		assertEquals(300, (rect.getBottom() + rect.getTop()) / 2, 0.5);
		assertTrue(TestFiles.drawsImage(point.getAsDict(PdfName.AP).getAsStream(PdfName.N)));
		PdfDictionary info = point.getAsDict(PdfName.INFO);
		assertNotNull(info.getAsString(KGElectronicSealName.NEWHASH));
		assertNotNull(info.getAsStream(KGElectronicSealName.BASEINFO));

		Rectangle keyword = PdfReader.getNormalizedRectangle(seals(reader, 2).get(0).getAsArray(PdfName.RECT));
		assertTrue("the keyword is near the top of the page", keyword.getTop() > 700);
		Rectangle percent = PdfReader.getNormalizedRectangle(seals(reader, 3).get(0).getAsArray(PdfName.RECT));
		assertEquals(reader.getPageSize(3).getWidth() / 2, (percent.getLeft() + percent.getRight()) / 2, 0.5);
		assertEquals(reader.getPageSize(3).getHeight() / 4, (percent.getBottom() + percent.getTop()) / 2, 0.5);

		float stripWidths = 0;
		for (int page = 1; page <= 3; page++) {
			PdfDictionary strip = seals(reader, page).get(seals(reader, page).size() - 1);
			Rectangle stripRect = PdfReader.getNormalizedRectangle(strip.getAsArray(PdfName.RECT));
			assertEquals("at the page's right edge", reader.getPageSize(page).getRight(), stripRect.getRight(), 0.5);
			assertEquals(400, stripRect.getBottom(), 0.5);
			stripWidths += stripRect.getWidth();
		}
		assertEquals(100, stripWidths, 1);
		assertEquals(4, seals(reader, 1).get(1).getAsArray(KGElectronicSealName.CHILDLIST).size());
	}

	/** Seals from a KingGrid .key file and from the stand-in server (KingGrid and GA), two straddle variants, the log */
	@Test
	public void kingGridSealsFromKeyFileAndServer() throws Exception {
		String keyFile = TestFiles.keyFile("测试单位", "张三", "合同章", "123456", TestFiles.sealPng(100, 100)).getPath();
		KGServer server = new KGServer();
		server.addUser("KEY001", "li", "李四", "服务器单位", "123456");
		server.addSeal("KEY001", "S1", "公章", "CA");
		String url = server.start(0) + "/iSignatureServer";
		byte[] pdf;
		try {
			PdfElectronicSeal4KG fromFile = new PdfElectronicSeal4KG(keyFile, 0, "123456");
			fromFile.setPagen(1);
			fromFile.setXY(150, 300);
			PdfElectronicSeal4KG fromServer = new PdfElectronicSeal4KG(url, KGServerTypeEnum.AUTO, "KEY001", "123456", "公章");
			fromServer.setPagen(1);
			fromServer.setXY(350, 300);
			fromServer.saveLog("DOC1", "合同.pdf", "盖章", null, null);
			PdfElectronicSeal4GA ga = new PdfElectronicSeal4GA(url, "KEY001", "123456", "公章");
			ga.setPagen(2);
			ga.setXY(300, 300);
			PdfEleQfzStartN startN = new PdfEleQfzStartN(keyFile, 0, "123456");
			startN.qfz(2, KGQfzModeEnum.ALLPAGE, 200);
			PdfElecQfzSkip skip = new PdfElecQfzSkip(keyFile, 0, "123456");
			skip.qfz(2, KGQfzModeEnum.ALLPAGE, 500);
			skip.setPagen("1-4");
			pdf = Plugins.stamp(TestFiles.pdf(4, "contract"), fromFile, fromServer, ga, startN, skip);
		} finally {
			server.stop();
		}
		PdfReader reader = new PdfReader(pdf);
		assertTrue(baseInfo(seals(reader, 1).get(0)).contains("CompName=测试单位"));
		assertTrue(baseInfo(seals(reader, 1).get(1)).contains("CompName=服务器单位"));
		assertTrue(baseInfo(seals(reader, 2).get(0)).contains("KeyName=公章"));
		assertEquals("DOC1", server.getLog().get(0).get("DOCUMENTID"));
		for (int page = 1; page <= 4; page++) {
			assertTrue("straddle strips on page " + page, seals(reader, page).size() >= 2);
		}
	}

	/** A GB seal from the stand-in stamp system */
	@Test
	public void gbSealFromTheStampSystem() throws Exception {
		StampSystem stampSystem = new StampSystem();
		stampSystem.addApp("app1", "secret1");
		stampSystem.addSeal("ES001", "电子公章", "李四", "某单位", "KSN9");
		String url = stampSystem.start(0);
		byte[] pdf;
		try {
			PdfElectronicSeal4GB gb = new PdfElectronicSeal4GB(url, "secret1", "app1", "ES001");
			gb.setPagen(1);
			gb.setXY(300, 300);
			pdf = Plugins.stamp(TestFiles.pdf(1, "contract"), gb);
		} finally {
			stampSystem.stop();
		}
		PdfDictionary seal = seals(new PdfReader(pdf), 1).get(0);
		assertTrue(TestFiles.drawsImage(seal.getAsDict(PdfName.AP).getAsStream(PdfName.N)));
		String baseInfo = baseInfo(seal);
		assertTrue(baseInfo.contains("CompName=某单位"));
		assertTrue(baseInfo.contains("KeyName=电子公章"));
		assertTrue(baseInfo.contains("UserName=李四"));
		assertTrue(baseInfo.contains("KeySerial=KSN9"));
	}

	static List<PdfElectronicSealDetails.Signinfo> details(byte[] pdf) throws Exception {
		PdfElectronicSealDetails details = new PdfElectronicSealDetails();
		details.setPdfElecDigitalSigVerify(new VerifyDigitalSignatureSoftVImpl());
		Plugins.stamp(pdf, details);
		return details.getSeals();
	}

	/** The seal's hash signed with a PKCS#12, with the KingGrid server (RSA and SM2), and as PKCS#7 (the whole hash) */
	@Test
	public void sealSignaturesVerify() throws Exception {
		KeyPair keys = Crypto.rsaKeyPair();
		X509Certificate certificate = Crypto.certificate(keys, "sealer", false);
		KGServer server = new KGServer();
		server.addUser("KEY001", "zhang", "张三", "测试单位", "123456");
		String url = server.start(0) + "/iSignatureServer";
		try {
			KGPdfElectronicSig pkcs12 = new KGPdfElectronicSig();
			pkcs12.setCertMsg(new ByteArrayInputStream(TestFiles.pkcs12(keys.getPrivate(), certificate, "sealer", "123456")), "123456");
			KGPdfElectronicSig rsaServer = new KGPdfElectronicSig();
			rsaServer.setCertMsg(new DigitalSignatureByServer(url, "KEY001"));
			KGPdfElectronicSig sm2Server = new KGPdfElectronicExecuteFactory().getKGPdfElectronicSigSM2(new DigitalSignatureByServerSM2(url, "KEY001"));
			for (KGPdfElectronicSig signature : new KGPdfElectronicSig[] { pkcs12, rsaServer, sm2Server }) {
				PdfElectronicSeal seal = seal(1, 300, 300);
				seal.addExtraExecute(signature);
				List<PdfElectronicSealDetails.Signinfo> seals = details(Plugins.stamp(TestFiles.pdf(1, "contract"), seal));
				assertEquals(false, seals.get(0).isTamper());
				assertEquals("1", seals.get(0).getDigitalSigVerify());
			}
			DigitalSignatureByServer sealer = new DigitalSignatureByServer(url, "KEY001");
			for (KGPdfElectronicExecute4Sig signature : new KGPdfElectronicExecute4Sig[] {
					new PdfElectronicSealSig(sealer.getCertificate(), sealer), new PdfElectronicSealSig4PKCS7(sealer.getCertificate(), sealer) }) {
				PdfElectronicSeal seal = seal(1, 300, 300);
				seal.addExtraExecute(signature);
				PdfDictionary annotation = seals(new PdfReader(Plugins.stamp(TestFiles.pdf(1, "contract"), seal)), 1).get(0);
				String base64 = new String(PdfReader.getStreamBytes((PRStream) annotation.getAsStream(new PdfName("certSignMsg"))), "UTF-16LE");
				byte[] pkcs7 = new KGBase64().decode(base64);
				assertEquals(server.getUser("KEY001").rsaCert, new PdfPKCS7(pkcs7, PdfName.ADBE_PKCS7_DETACHED, "KGBC").getSigningCertificate());
				String info = baseInfo(annotation);
				byte[] hash = HashPDFDoc10.debase64(info.substring(info.indexOf("strMd5=") + 7, info.indexOf("\r\n", info.indexOf("strMd5="))));
				SignerInformation signer = (SignerInformation) new CMSSignedData(pkcs7).getSignerInfos().getSigners().iterator().next();
				assertEquals(20, hash.length);
				assertEquals(new DEROctetString(hash), signer.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0));
			}
		} finally {
			server.stop();
		}
	}

	/** An untouched seal reports no tampering, a PDF changed after sealing reports it; PdfElecWriter hands each seal on */
	@Test
	public void sealDetailsTellUntouchedFromChanged() throws Exception {
		PdfElectronicSeal seal = seal(1, 300, 300);
		byte[] sealed = Plugins.stamp(TestFiles.pdf(1, "contract"), seal);
		PdfElectronicSealDetails.Signinfo untouched = details(sealed).get(0);
		assertEquals(false, untouched.isTamper());
		assertEquals("合同章", untouched.getSignName());

		ByteArrayOutputStream changed = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(sealed), changed, '\0', true);
		stamper.getOverContent(1).rectangle(10, 10, 20, 20);
		stamper.close();
		assertEquals(true, details(changed.toByteArray()).get(0).isTamper());

		final List<String> hashes = new ArrayList<String>();
		PdfElecWriter writer = new PdfElecWriter();
		writer.addExtraExecute(new PdfElecWriterAspect() {
			@Override
			public void execute(PdfReader reader, PdfStamper stamper, PdfDictionary annot, int page, String md5) {
				hashes.add(md5);
			}
		});
		Plugins.doExecute(sealed, writer);
		assertEquals(1, hashes.size());
		assertTrue(baseInfo(seals(new PdfReader(sealed), 1).get(0)).contains("strMd5=" + hashes.get(0)));
	}

	/** A time stamp from the KingGrid server in a seal, through IElecTSA and through the base-info */
	@Test
	public void timeStampInASeal() throws Exception {
		KGServer server = new KGServer();
		String url = server.start(0) + "/iSignatureServer";
		byte[] pdf;
		try {
			final KGElecTsaByServer tsaClient = new KGElecTsaByServer();
			tsaClient.setUrl(url);
			KGPdfElectronicTSA tsa = new KGPdfElectronicTSA();
			tsa.setTSA(new IElecTSA() { // the caller's own, asking the server through KGElecTsaByServer's request
				private final Map<String, String> reply = new HashMap<String, String>();

				public void sendTsaRequest(String signParam) {
					tsaClient.invoke(reply, null, null, 0, signParam);
				}

				public String getTSTime() {
					return new KGBase64().encode(reply.get("TimeStampTime").getBytes());
				}

				public String getTSCert() {
					return reply.get("TimeStampCertData");
				}
			});
			PdfElectronicSeal seal = seal(1, 300, 300);
			seal.addExtraExecute(tsa);
			seal.setBaseinfoInter(tsaClient);
			pdf = Plugins.stamp(TestFiles.pdf(1, "contract"), seal);
		} finally {
			server.stop();
		}
		PdfDictionary annotation = seals(new PdfReader(pdf), 1).get(0);
		assertTrue(annotation.getAsString(new PdfName("TSTime")).toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		String certificate = new String(PdfReader.getStreamBytes((PRStream) annotation.getAsStream(new PdfName("TSCert"))), "UTF-16LE");
		assertTrue(certificate.startsWith("-----BEGIN CERTIFICATE-----\n" + new KGBase64().encode(server.tsaCert.getEncoded())));
		assertEquals(annotation.getAsString(new PdfName("TSTime")).toString(), details(pdf).get(0).getTsTime());
	}

	/** The seal's hash out, the client's signature in, in two phases */
	@Test
	public void twoPhaseSealSignatureVerifies() throws Exception {
		KeyPair keys = Crypto.rsaKeyPair();
		X509Certificate certificate = Crypto.certificate(keys, "client", false);
		PdfElecSealGetHash before = new PdfElecSealGetHash();
		Plugins.stamp(TestFiles.pdf(1, "contract"), before);
		assertEquals(40, before.GetHash().length());

		ElectronicSignatureByKey first = new ElectronicSignatureByKey();
		PdfElectronicSeal seal = seal(1, 300, 300);
		seal.addExtraExecute(first);
		byte[] sealed = Plugins.stamp(TestFiles.pdf(1, "contract"), seal);

		Signature client = Signature.getInstance("SHA1withRSA");
		client.initSign(keys.getPrivate());
		client.update(first.getHash().getBytes("GBK"));
		PdfPKCS7 pkcs7 = new PdfPKCS7(null, new X509Certificate[] { certificate }, "SHA1", "KGBC", null, false);
		pkcs7.setExternalDigest(client.sign(), null, "RSA");

		ElectronicSignatureByKey second = new ElectronicSignatureByKey();
		second.setKeepData(first.getKeepData());
		second.setSig(new KGBase64().encode(pkcs7.getEncodedPKCS7()), new KGBase64().encode(certificate.getEncoded()));
		assertEquals("1", details(Plugins.doExecute(sealed, second.getRewriteSig())).get(0).getDigitalSigVerify());
	}

	/** A place marked for a seal now, stamped later from the KingGrid server with its signature */
	@Test
	public void preStampPlaceIsStampedLater() throws Exception {
		JSONObject place = new JSONObject();
		place.put("isStampOfQfz", "false");
		place.put("type", "prepareStamp");
		place.put("page", 1);
		place.put("x", 300);
		place.put("y", 300);
		place.put("width", 100);
		place.put("height", 100);
		place.put("sealName", "公章");
		place.put("keysn", "KEY001");
		place.put("imgdata", new KGBase64().encode(TestFiles.sealPng(100, 100)));
		AddPostil addPostil = new AddPostil();
		addPostil.setAnnotsObj(place);
		File marked = File.createTempFile("marked", ".pdf");
		marked.deleteOnExit();
		KGPdfHummer hummer = KGPdfHummer.createInstance(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null,
				new FileOutputStream(marked), false);
		hummer.addExecute(addPostil);
		hummer.doExecute();
		hummer.close();
		List<String> params = new AnalysisStamperParam(marked.getPath()).Analysis();
		assertEquals("NoQFZ", params.get(0));

		KGServer server = new KGServer();
		server.addUser("KEY001", "li", "李四", "服务器单位", "123456");
		server.addSeal("KEY001", "S1", "公章", "CA");
		String url = server.start(0) + "/iSignatureServer";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			PrepareToOfficialStamp stamp = new PrepareToOfficialStamp(url);
			stamp.setStampParam(params.get(0));
			stamp.setSigType(1);
			hummer = KGPdfHummer.createInstance(new FileInputStream(marked), null, out, false);
			hummer.addExecute(stamp);
			hummer.doExecute();
		} finally {
			server.stop();
		}
		PdfReader reader = new PdfReader(out.toByteArray());
		PdfDictionary seal = seals(reader, 1).get(0);
		assertEquals(300, PdfReader.getNormalizedRectangle(seal.getAsArray(PdfName.RECT)).getLeft(), 0.5);
		assertTrue(baseInfo(seal).contains("CompName=服务器单位"));
		assertEquals("1", details(out.toByteArray()).get(0).getDigitalSigVerify());
	}

	/** iWebPDF's SaveSignDataToLocal data, as KGiWebPdfParser reads it: RC4-encrypted XML items in the @*- Base64 table */
	static String saveSignData(String itemXml) throws Exception {
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		ARCFour rc4 = new ARCFour();
		rc4.setKey("RC4_KEY_PLACEHOLDER".getBytes());
		rc4.write(("<Signature><Item>" + itemXml + "</Item></Signature>").getBytes(), encrypted);
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		return base64.encode(encrypted.toByteArray()) + ";";
	}

	/** Seals and a signature image placed in iWebPDF, imported from its data */
	@Test
	public void sealsPlacedInIWebPdfAreImported() throws Exception {
		KGBase64 baseInfoTable = new KGBase64();
		baseInfoTable.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		KGBase64 iconTable = new KGBase64();
		iconTable.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
		ByteArrayOutputStream rgb = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(rgb);
		deflater.write(new byte[50 * 50 * 3]);
		deflater.close();
		String place = "<page>1</page><left>100</left><bottom>100</bottom><right>150</right><top>150</top><width>50</width>"
				+ "<height>50</height><proVersion>6</proVersion><PageID>P1</PageID><BaseInfo>"
				+ baseInfoTable.encode("KeyName=合同章\r\nCompName=测试单位\r\n".getBytes("UTF-16LE")) + "</BaseInfo>";
		String data = saveSignData(place + "<icon2018>" + iconTable.encode(TestFiles.sealPng(50, 50)) + "</icon2018>");

		ByteArrayOutputStream merged = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createInstance(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, merged, false);
		PdfElecSealMerge.parseSaveSignDataOfiWebPdf(hummer, data);
		hummer.doExecute();
		KGBase64 base64 = new KGBase64();
		String icon = "<icon>" + base64.encode(rgb.toByteArray()) + "</icon>";
		String[] certificates = new String[2];
		String signedSeals = "";
		for (int i = 0; i < 2; i++) {
			certificates[i] = base64.encode(Crypto.certificate(Crypto.rsaKeyPair(), "signer " + i, false).getEncoded());
			signedSeals += saveSignData(place + icon + "<certSignMsg>" + base64.encode(("signature " + i).getBytes("UTF-16LE"))
					+ "</certSignMsg><certContext>" + base64.encode(certificates[i].getBytes("UTF-16LE")) + "</certContext>");
		}
		byte[] single = Plugins.doExecute(TestFiles.pdf(1, "contract"), new PdfElecSeal4SaveSignDataToLocal(signedSeals));
		List<PdfDictionary> signedSealAnnots = seals(new PdfReader(single), 1);
		for (int i = 0; i < 2; i++) {
			PRStream certContext = (PRStream) signedSealAnnots.get(i).getAsStream(new PdfName("certContext"));
			assertTrue(new String(PdfReader.getStreamBytes(certContext), "UTF-16LE").contains(certificates[i]));
		}
		for (byte[] pdf : new byte[][] { merged.toByteArray(), single }) {
			PdfDictionary seal = seals(new PdfReader(pdf), 1).get(0);
			assertEquals(100, PdfReader.getNormalizedRectangle(seal.getAsArray(PdfName.RECT)).getLeft(), 0.5);
			assertTrue(baseInfo(seal).contains("CompName=测试单位"));
			assertTrue(TestFiles.drawsImage(seal.getAsDict(PdfName.AP).getAsStream(PdfName.N)));
		}

		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, signed, null, false);
		KeyPair keys = Crypto.rsaKeyPair();
		Plugins.signDetached(hummer, new PrivateKeySignature(keys.getPrivate(), "SHA1", "KGBC"),
				new X509Certificate[] { Crypto.certificate(keys, "signer", false) }, null,
				new PdfSignature4SaveSignDataToLocal(saveSignData(place + icon)));
		AcroFields fields = new PdfReader(signed.toByteArray()).getAcroFields();
		boolean imageAt100 = false;
		for (String name : fields.getSignatureNames()) {
			PdfDictionary widget = fields.getFieldItem(name).getMerged(0);
			imageAt100 |= PdfReader.getNormalizedRectangle(widget.getAsArray(PdfName.RECT)).getLeft() == 100
					&& TestFiles.drawsImage(widget.getAsDict(PdfName.AP).getAsStream(PdfName.N));
		}
		assertTrue(imageAt100);
		assertEquals("1", Plugins.reading(signed.toByteArray()).verifySignatures());
	}


	/** Delete the last seal or all, remove the tamper-lock, show an iWebPDF-only seal, replace a seal's certificate */
	@Test
	public void existingSealsAreMaintained() throws Exception {
		PdfElectronicSeal first = seal(1, 200, 300);
		PdfElectronicSeal iWebPdfOnly = seal(1, 400, 300);
		iWebPdfOnly.onlyShowInIWebPDF();
		byte[] sealed = Plugins.stamp(TestFiles.pdf(1, "contract"), first, iWebPdfOnly);
		assertEquals(2, seals(new PdfReader(sealed), 1).size());

		DeleteElectronicSeal deleteLast = new DeleteElectronicSeal();
		deleteLast.setDeleteLastOneSeal(true);
		List<PdfDictionary> left = seals(new PdfReader(Plugins.stamp(sealed, deleteLast)), 1);
		assertEquals(1, left.size());
		assertEquals(150, PdfReader.getNormalizedRectangle(left.get(0).getAsArray(PdfName.RECT)).getLeft(), 0.5);
		assertEquals(0, seals(new PdfReader(Plugins.stamp(sealed, new DeleteElectronicSeal())), 1).size());

		assertTrue(baseInfo(seals(new PdfReader(sealed), 1).get(0)).contains("bProtectDoc=1"));
		assertTrue(baseInfo(seals(new PdfReader(Plugins.doExecute(sealed, new DeviateProtectElectronicSeal())), 1).get(0)).contains("bProtectDoc=0"));

		assertNotNull(seals(new PdfReader(sealed), 1).get(1).get(new PdfName("GGP")));
		PdfDictionary shown = seals(new PdfReader(Plugins.doExecute(sealed, new MakeKGAnnotsVisible())), 1).get(1);
		assertNotNull(shown.getAsDict(PdfName.AP).get(PdfName.N));

		X509Certificate certificate = Crypto.certificate(Crypto.rsaKeyPair(), "new", false);
		String id = seals(new PdfReader(sealed), 1).get(0).getAsString(new PdfName("id")).toUnicodeString();
		Map<String, byte[]> certificates = new HashMap<String, byte[]>();
		certificates.put(id, certificate.getEncoded());
		ByteArrayOutputStream updated = new ByteArrayOutputStream();
		KGPdfHummer.createInstance(new ByteArrayInputStream(sealed), null, updated, false).updatePdfCert(certificates);
		PRStream certContext = (PRStream) seals(new PdfReader(updated.toByteArray()), 1).get(0).getAsStream(new PdfName("certContext"));
		assertTrue(new String(PdfReader.getStreamBytes(certContext), "UTF-16LE").contains(new KGBase64().encode(certificate.getEncoded())));
	}

	/** A seal turned into a signature, and seals turned into flat image watermarks, also with the page's content in grey */
	@Test
	public void sealsBecomeSignaturesOrImageWatermarks() throws Exception {
		PdfElectronicSeal seal = seal(1, 200, 300);
		byte[] sealed = Plugins.stamp(TestFiles.pdf(1, "contract"), seal);

		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createSignature(new ByteArrayInputStream(sealed), null, signed, null, false);
		KeyPair keys = Crypto.rsaKeyPair();
		Plugins.signDetached(hummer, new PrivateKeySignature(keys.getPrivate(), "SHA1", "KGBC"),
				new X509Certificate[] { Crypto.certificate(keys, "signer", false) }, null, new PdfElectronicSeal2Sig());
		PdfReader reader = new PdfReader(signed.toByteArray());
		assertEquals(0, seals(reader, 1).size());
		boolean sealWidget = false;
		for (String name : reader.getAcroFields().getSignatureNames()) {
			PdfDictionary widget = reader.getAcroFields().getFieldItem(name).getMerged(0);
			sealWidget |= widget.getAsDict(PdfName.INFO) != null && TestFiles.drawsImage(widget.getAsDict(PdfName.AP).getAsStream(PdfName.N))
					&& PdfReader.getNormalizedRectangle(widget.getAsArray(PdfName.RECT)).getLeft() == 150;
		}
		assertTrue(sealWidget);
		assertEquals("1", Plugins.reading(signed.toByteArray()).verifySignatures());

		reader = new PdfReader(sealed);
		ByteArrayOutputStream flat = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, flat);
		new PdfSeal2GrayImageWatermark(reader, stamper).execute();
		stamper.close();
		reader = new PdfReader(flat.toByteArray());
		assertEquals(0, seals(reader, 1).size());
		assertTrue(TestFiles.drawsImage(reader.getPageN(1)));

		reader = new PdfReader(Plugins.stamp(sealed, new PdfWatermark()));
		assertTrue(reader.getPageN(1).get(PdfName.CONTENTS).isArray());
		stamper = new PdfStamper(reader, flat = new ByteArrayOutputStream());
		PdfSeal2GrayImageWatermark gray = new PdfSeal2GrayImageWatermark(reader, stamper);
		gray.setContentToGray(true);
		gray.execute();
		stamper.close();
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(flat.toByteArray()), 1).contains("contract"));
	}
}
