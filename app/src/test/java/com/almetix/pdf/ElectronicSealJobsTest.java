package com.almetix.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.almetix.TestFiles;
import com.almetix.pdf.enmu.KGQfzModeEnum;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.PdfElectronicSeal4GA;
import com.almetix.pdf.executes.PdfElectronicSeal4GB;
import com.almetix.pdf.executes.PdfElectronicSeal4KG;
import com.almetix.pdf.executes.customize.PdfEleQfzStartN;
import com.almetix.pdf.executes.customize.PdfElecQfzSkip;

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

	/** J9: a seal from the caller's image at a point, at a keyword, and across pages */
	@Test
	public void sealsAtAPointAtAKeywordAndAcrossPages() throws Exception {
		PdfElectronicSeal atPoint = seal();
		atPoint.setPagen(1);
		atPoint.setXY(200, 300);
		PdfElectronicSeal atKeyword = seal();
		atKeyword.setPagen(2);
		atKeyword.setText("contract");
		PdfElectronicSeal straddle = seal();
		straddle.qfz(3, KGQfzModeEnum.ALLPAGE, 400);
		PdfReader reader = new PdfReader(Plugins.stamp(TestFiles.pdf(3, "contract"), atPoint, atKeyword, straddle));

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

	/** J10: seals from a KingGrid .key file and from the stand-in server (KingGrid and GA), two straddle variants, the log */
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

	/** J11: a GB seal from the stand-in stamp system */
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
		assertTrue(baseInfo.contains("UserName=李四"));
		assertTrue(baseInfo.contains("KeyName=电子公章"));
	}
}
