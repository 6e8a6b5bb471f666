package com.almetix.pdf.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.parser.PdfTextExtractor;
import com.almetix.TestFiles;
import com.almetix.encrypt.KGBase64;

public class KGPdfExporterTest {

	/** J29: an XML description exported to a PDF: header and footer, text, a line, a table of cells, an image */
	@Test
	public void xmlIsExportedToPdf() throws Exception {
		String xml = "<pdf version=\"4.0\" margin=\"36 36 72 72\">"
				+ "<header><paragraph align=\"center\"><chunk fontSize=\"10\">合同编号 HT-001</chunk></paragraph></header>"
				+ "<footer><paragraph align=\"center\"><chunk fontSize=\"10\">第一页页脚</chunk></paragraph></footer>"
				+ "<paragraph align=\"center\"><chunk fontSize=\"18\" fontWeight=\"bold\">采购合同</chunk></paragraph>"
				+ "<line value=\"1\"/>"
				+ "<table percent=\"30,70\" borderWidth=\"1\">"
				+ "<tr><td align=\"center\" background=\"EEEEEE\">名称</td><td><chunk fontColor=\"FF0000\">办公用品</chunk></td></tr>"
				+ "<tr><td colspan=\"2\"><paragraph align=\"right\"><chunk>合计：100元</chunk></paragraph></td></tr>"
				+ "</table>"
				+ "<paragraph><chunk imagePath=\"data:" + new KGBase64().encode(TestFiles.sealPng(60, 60))
				+ "\" imgWidth=\"50\" imgHeight=\"50\"></chunk></paragraph>"
				+ "</pdf>";
		KGPdfExporter exporter = new KGPdfExporter();
		exporter.loadObject(xml);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(out);

		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(1, reader.getNumberOfPages());
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		for (String part : new String[] { "合同编号", "采购合同", "名称", "办公用品", "合计：100元", "第一页页脚" }) {
			assertTrue(part + " in " + text, text.contains(part));
		}
		assertTrue(text.indexOf("合同编号") < text.indexOf("采购合同") && text.indexOf("合计") < text.indexOf("第一页页脚"));
		assertTrue(TestFiles.drawsImage(reader.getPageN(1)));
	}
}
