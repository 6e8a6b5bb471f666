package com.almetix.pdf.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.parser.ImageRenderInfo;
import com.BriviLin.text.pdf.parser.PdfReaderContentParser;
import com.BriviLin.text.pdf.parser.PdfTextExtractor;
import com.BriviLin.text.pdf.parser.RenderListener;
import com.BriviLin.text.pdf.parser.TextRenderInfo;
import com.almetix.TestFiles;
import com.almetix.encrypt.KGBase64;

public class KGPdfExporterTest {

	/** the baseline heights of the page's header text, footer text and body text, in that order */
	private static List<List<Float>> heights(PdfReader reader, int page) throws Exception {
		final List<List<Float>> heights = new ArrayList<List<Float>>();
		for (int i = 0; i < 3; i++) {
			heights.add(new ArrayList<Float>());
		}
		new PdfReaderContentParser(reader).processContent(page, new RenderListener() {
			public void renderText(TextRenderInfo info) {
				int part = info.getText().contains("合同编号") ? 0 : info.getText().contains("页脚") ? 1 : 2;
				heights.get(part).add(info.getBaseline().getStartPoint().get(1));
			}

			public void beginTextBlock() {
			}

			public void endTextBlock() {
			}

			public void renderImage(ImageRenderInfo info) {
			}
		});
		return heights;
	}

	/** An XML description exported to a PDF: header and footer on every page, text, a line, a table of cells, an image */
	@Test
	public void xmlIsExportedToPdf() throws Exception {
		String xml = "<pdf version=\"4.0\" margin=\"36 36 72 72\">"
				+ "<header><paragraph align=\"center\"><chunk fontSize=\"10\">合同编号 HT-001</chunk></paragraph></header>"
				+ "<footer><paragraph align=\"center\"><chunk fontSize=\"10\">页脚</chunk></paragraph></footer>"
				+ "<paragraph align=\"center\"><chunk fontSize=\"18\" fontWeight=\"bold\">采购合同</chunk></paragraph>"
				+ "<line value=\"1\"/>"
				+ "<table percent=\"30,70\" borderWidth=\"1\">"
				+ "<tr><td align=\"center\">名称</td><td><chunk fontColor=\"FF0000\">办公用品</chunk></td></tr>"
				+ "<tr><td>金额</td><td><paragraph align=\"right\"><chunk>合计：100元</chunk></paragraph></td></tr>"
				+ new String(new char[40]).replace("\0", "<tr><td>品目</td><td>数量</td></tr>") + "</table>"
				+ "<paragraph><chunk imagePath=\"data:" + new KGBase64().encode(TestFiles.sealPng(60, 60))
				+ "\" imgWidth=\"50\" imgHeight=\"50\"></chunk></paragraph>"
				+ "</pdf>";
		PdfReader reader = exportTwoPages(xml);
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		for (String part : new String[] { "合同编号", "采购合同", "名称", "办公用品", "合计：100元", "页脚" }) {
			assertTrue(part + " in " + text, text.contains(part));
		}
		assertHeaderAndFooterOnEveryPage(reader);
		assertTrue(TestFiles.drawsImage(reader.getPageN(2)));
	}

	/** A template without version 4.0: header and footer are tables flagged in the body, printed on every page */
	@Test
	public void legacyHeaderAndFooterTablesAreExported() throws Exception {
		String xml = "<pdf margin=\"36 36 72 72\">"
				+ "<table flag=\"header\"><tr><td>合同编号 HT-002</td></tr></table>"
				+ "<table flag=\"footer\"><tr><td>页脚</td></tr></table>"
				+ "<table percent=\"30,70\">" + new String(new char[40]).replace("\0", "<tr><td>品目</td><td>数量</td></tr>")
				+ "</table></pdf>";
		PdfReader reader = exportTwoPages(xml);
		assertHeaderAndFooterOnEveryPage(reader);
	}

	private static PdfReader exportTwoPages(String xml) throws Exception {
		KGPdfExporter exporter = new KGPdfExporter();
		exporter.loadObject(xml);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(out);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(2, reader.getNumberOfPages());
		return reader;
	}

	/** on each page, the header lies above all body text and the footer below it, in the bottom margin (72) */
	private static void assertHeaderAndFooterOnEveryPage(PdfReader reader) throws Exception {
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			List<List<Float>> heights = heights(reader, page);
			assertEquals(1, heights.get(0).size());
			assertEquals(1, heights.get(1).size());
			for (float body : heights.get(2)) {
				assertTrue(heights.get(0).get(0) > body && heights.get(1).get(0) < body);
			}
			assertTrue(heights.get(1).get(0) < 72 && heights.get(1).get(0) > 36);
		}
	}
}
