package com.almetix.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.kg.bouncycastle.util.encoders.Hex;

import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.parser.PdfTextExtractor;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.TestFiles;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.DeleteWatermark;
import com.almetix.pdf.executes.PdfWatermark;
import com.almetix.pdf.executes.customize.PdfAddPostil;
import com.almetix.pdf.executes.customize.yunqian.KGLink;
import com.almetix.pdf.executes.customize.yunqian.PdfLinkAndText;
import com.almetix.pdf.executes.postil.DeletePdfPostil;
import com.almetix.pdf.executes.postil.PdfPostil;

public class PageContentJobsTest {

	static String content(byte[] pdf, int page) throws Exception {
		return new String(new PdfReader(pdf).getPageContent(page), StandardCharsets.ISO_8859_1);
	}

	static List<PdfName> annotationTypes(byte[] pdf, int page) throws Exception {
		List<PdfName> types = new ArrayList<PdfName>();
		PdfArray annots = new PdfReader(pdf).getPageN(page).getAsArray(PdfName.ANNOTS);
		for (int i = 0; annots != null && i < annots.size(); i++) {
			types.add(annots.getAsDict(i).getAsName(PdfName.SUBTYPE));
		}
		return types;
	}


	/** A Chinese text watermark, an image watermark and a tiled one turned clockwise, removed by name; the anti-copy images */
	@Test(timeout = 30000)
	public void watermarksAreAddedAndRemoved() throws Exception {
		PdfWatermark text = new PdfWatermark();
		text.setText("机密文件");
		text.setFontSize(40);
		PdfWatermark image = new PdfWatermark();
		image.setImage(Image.getInstance(TestFiles.sealPng(80, 80)));
		image.setWatermarkName("SEALIMAGE");
		PdfWatermark tiled = new PdfWatermark();
		tiled.setText("副本");
		tiled.setDensity(0.5f);
		tiled.setRotation(-45);
		tiled.setWatermarkName("tilings");
		byte[] marked = Plugins.stamp(TestFiles.pdf(1, "contract"), text, image, tiled);
		assertTrue(content(marked, 1).contains("/ALMETIX BMC"));
		assertTrue(content(marked, 1).contains("/SEALIMAGE BMC"));
		assertTrue(content(marked, 1).contains("/tilings BMC"));
		assertTrue(new String(marked, StandardCharsets.ISO_8859_1).contains("STSongStd-Light"));

		DeleteWatermark deleteText = new DeleteWatermark();
		DeleteWatermark deleteImage = new DeleteWatermark();
		deleteImage.setWatermarkName("SEALIMAGE");
		DeleteWatermark deleteTiled = new DeleteWatermark();
		deleteTiled.setWatermarkName("tilings");
		byte[] cleaned = Plugins.stamp(marked, deleteText, deleteImage, deleteTiled);
		assertFalse(content(cleaned, 1).contains("BMC"));
		assertTrue(content(cleaned, 1).contains("(page 1)"));

		KGPdfHummer hummer = new KGPdfHummer();
		assertTrue(hummer.generateAntiCopyImage("COPY", 20, 10, 2, 2, 40, "SansSerif").getWidth() > 0);
		assertTrue(hummer.generateOpticImage("COPY", 20, 10, 45, false).getWidth() > 0);
	}

	/** Overlay text and link images that open their urls, on a page stamped before (its /Contents an array) */
	@Test
	public void linkImagesPointAtTheirUrls() throws Exception {
		Map<Integer, List<KGLink>> links = new HashMap<Integer, List<KGLink>>();
		links.put(1, Arrays.asList(new KGLink(Image.getInstance(TestFiles.sealPng(40, 40)), new Rectangle(100, 100, 140, 140),
				"https://example.invalid/verify?id=1")));
		PdfWatermark watermark = new PdfWatermark();
		watermark.setText("副本");
		byte[] stamped = Plugins.stamp(TestFiles.pdf(1, "contract"), watermark);
		assertTrue(new PdfReader(stamped).getPageN(1).get(PdfName.CONTENTS).isArray());
		byte[] pdf = Plugins.doExecute(stamped, new PdfLinkAndText("云签", links));
		assertTrue(PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1).contains("contract"));
		PdfDictionary link = new PdfReader(pdf).getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0);
		assertEquals(PdfName.LINK, link.getAsName(PdfName.SUBTYPE));
		assertEquals("https://example.invalid/verify?id=1", link.getAsDict(PdfName.A).getAsString(PdfName.URI).toString());
		assertTrue(TestFiles.drawsImage(new PdfReader(pdf).getPageN(1)));
	}

	private static JSONObject postil(int styleId, String styleName) {
		JSONObject postil = new JSONObject();
		postil.put("pageNo", 1);
		postil.put("x", 100);
		postil.put("y", 500);
		postil.put("width", 60);
		postil.put("height", 60);
		postil.put("createTime", "2026-12-10 10:00:00");
		postil.put("styleId", styleId);
		postil.put("styleName", styleName);
		postil.put("authorName", "张三");
		postil.put("annotContent", "0 0 1 rg 0 0 20 20 re f");
		return postil;
	}

	/** Text, stamp and sound annotations, text comments with popups, deletion by type and author, a vector seal */
	@Test
	public void annotationsAreAddedAndDeleted() throws Exception {
		JSONObject stamp = postil(12, "Stamp");
		stamp.put("annotSignature", new String(Hex.encode(TestFiles.sealPng(60, 60))));
		JSONObject sound = postil(17, "Sound");
		sound.put("soundData", "00010203");
		sound.put("unType", "sound-1");
		sound.put("annotRate", 8000);
		sound.put("annotBitspersample", 8);
		sound.put("annotChannels", 1);
		PdfPostil postils = new PdfPostil();
		postils.setPostilArray(Arrays.asList(new JSONArray(Arrays.<Object>asList(postil(0, "Text"), stamp, sound, postil(12, "Stamp"))).toJSONString()));
		byte[] annotated = Plugins.stamp(TestFiles.pdf(1, "contract"), postils);
		List<PdfName> types = annotationTypes(annotated, 1);
		assertTrue(types.containsAll(Arrays.asList(PdfName.TEXT, PdfName.POPUP, new PdfName("Stamp"), new PdfName("Sound"))));

		JSONObject comment = new JSONObject();
		for (String[] pair : new String[][] { { "PageNo", "1" }, { "X", "300" }, { "Y", "300" }, { "Width", "20" }, { "Height", "20" },
				{ "TextID", "T1" }, { "annotContent", "请审核" }, { "curTime", "D:20261210" }, { "authorName", "李四" }, { "authorId", "u2" },
				{ "createTime", "D:20261210" }, { "PX", "320" }, { "PY", "300" }, { "PWidth", "100" }, { "PHeight", "60" } }) {
			comment.put(pair[0], pair[1]);
		}
		PdfAddPostil addPostil = new PdfAddPostil();
		addPostil.setJsonArrays(Arrays.asList("[" + comment.toJSONString() + "]"));
		byte[] commented = Plugins.doExecute(annotated, addPostil);
		assertEquals(2, count(annotationTypes(commented, 1), PdfName.TEXT));

		DeletePdfPostil deleteText = new DeletePdfPostil();
		deleteText.setSubtype(PdfName.TEXT);
		deleteText.setAuthorName("李四");
		DeletePdfPostil deleteSound = new DeletePdfPostil();
		deleteSound.setSubtype(new PdfName("Sound"));
		types = annotationTypes(Plugins.stamp(commented, deleteText, deleteSound), 1);
		assertEquals(1, count(types, PdfName.TEXT));
		assertEquals(0, count(types, new PdfName("Sound")));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createInstance(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, false);
		hummer.getKGPdfHummerUtils().sealVector("<Signature><Item><page>1</page><left>100</left><top>100</top><right>200</right>"
				+ "<bottom>200</bottom><ap>" + new KGBase64().encode("1 0 0 rg 0 0 100 100 re f".getBytes()) + "</ap></Item></Signature>");
		hummer.getPdfStamper().close();
		assertEquals(new PdfName("almetix"), annotationTypes(out.toByteArray(), 1).get(0));
		assertNotNull(new PdfReader(out.toByteArray()).getPageN(1).getAsArray(PdfName.ANNOTS).getAsDict(0).getAsDict(PdfName.AP));
	}

	private static int count(List<PdfName> types, PdfName type) {
		int count = 0;
		for (PdfName each : types) {
			count += type.equals(each) ? 1 : 0;
		}
		return count;
	}
}
