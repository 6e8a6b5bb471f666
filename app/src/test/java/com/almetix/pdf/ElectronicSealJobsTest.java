package com.almetix.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.almetix.TestFiles;
import com.almetix.pdf.enmu.KGQfzModeEnum;
import com.almetix.pdf.executes.PdfElectronicSeal;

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
}
