package com.almetix.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfWriter;
import com.BriviLin.text.pdf.SimpleBookmark;
import com.almetix.TestFiles;

import stubs.servers.Crypto;

public class DocumentJobsTest {

	private static File file(byte[] data, String suffix) throws Exception {
		File file = File.createTempFile("input", suffix);
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		return file;
	}

	/** a KGPdfHummerUtils on a new stamper, made with its own constructor, not the licence-checking proxy */
	private static KGPdfHummerUtils utils(PdfReader reader, PdfStamper stamper) {
		return new KGPdfHummerUtils(reader, stamper);
	}

	/** An attachment, bookmarks from XML and from lines of text, and the document's metadata */
	@Test
	public void attachmentsBookmarksAndMetadata() throws Exception {
		PdfReader reader = new PdfReader(TestFiles.pdf(3, "合同正文"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, out);
		utils(reader, stamper).addFileAttachment(new ByteArrayInputStream("附件内容".getBytes(StandardCharsets.UTF_8)), "attachment.txt", "说明");
		KGPdfHummer hummer = new KGPdfHummer();
		hummer.setPdfReader(reader);
		hummer.setPdfStamper(stamper);
		Map<String, String> info = new HashMap<String, String>();
		info.put("Title", "合同");
		hummer.setMetaInfo(info);
		stamper.close();
		byte[] attached = out.toByteArray();
		assertTrue(new String(attached, StandardCharsets.ISO_8859_1).contains("attachment.txt"));
		assertEquals("合同", Plugins.reading(attached).getMetaInfo().get("Title"));

		reader = new PdfReader(attached);
		out = new ByteArrayOutputStream();
		stamper = new PdfStamper(reader, out);
		utils(reader, stamper).addBookMarks(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Bookmark>"
				+ "<Title Action=\"GoTo\" Page=\"2 Fit\">第二页</Title></Bookmark>").getBytes(StandardCharsets.UTF_8)));
		stamper.close();
		assertEquals("第二页", SimpleBookmark.getBookmark(new PdfReader(out.toByteArray())).get(0).get("Title"));

		out = new ByteArrayOutputStream();
		hummer = KGPdfHummer.createInstance(new ByteArrayInputStream(attached), null, out, false);
		hummer.getKGPdfHummerUtils().addBookMarks(Arrays.asList("1 page1", "1.1 page3"));
		hummer.getPdfStamper().close();
		List<HashMap<String, Object>> bookmarks = SimpleBookmark.getBookmark(new PdfReader(out.toByteArray()));
		assertEquals("page1", bookmarks.get(0).get("Title"));
		@SuppressWarnings("unchecked")
		List<HashMap<String, Object>> kids = (List<HashMap<String, Object>>) bookmarks.get(0).get("Kids");
		assertTrue(((String) kids.get(0).get("Page")).startsWith("3 XYZ"));
	}

	/** Pages taken out of a document (merging documents checks the licence in the method itself: KGLicenseTest) */
	@Test
	public void pagesAreExtracted() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		utils(new PdfReader(TestFiles.pdf(5, "合同")), null).extractPages("2,4-5", out);
		PdfReader extracted = new PdfReader(out.toByteArray());
		assertEquals(3, extracted.getNumberOfPages());
		assertTrue(new String(extracted.getPageContent(2), StandardCharsets.ISO_8859_1).contains("(page 4)"));
	}

	/** Images, a multi-page TIFF and a PDF417 barcode */
	@Test
	public void imagesBecomePdfPages() throws Exception {
		byte[] png = TestFiles.sealPng(120, 80);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummerUtils.image2Pdf(file(png, ".png").getPath(), out);
		assertEquals(120, new PdfReader(out.toByteArray()).getPageSize(1).getWidth(), 0.5);

		out = new ByteArrayOutputStream();
		KGPdfHummerUtils.multiImage2Pdf(Arrays.asList(file(png, ".png").getPath(), file(TestFiles.sealPng(60, 60), ".png").getPath()), out);
		assertEquals(60, new PdfReader(out.toByteArray()).getPageSize(2).getWidth(), 0.5);

		out = new ByteArrayOutputStream();
		KGPdfHummerUtils.CreatePDF4ImageList(Arrays.asList(Image.getInstance(png), Image.getInstance(png)), out);
		assertEquals(2, new PdfReader(out.toByteArray()).getNumberOfPages());

		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		javax.imageio.stream.ImageOutputStream tiffOut = ImageIO.createImageOutputStream(tiff);
		writer.setOutput(tiffOut);
		writer.prepareWriteSequence(null);
		for (int page = 0; page < 2; page++) {
			java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(72 + 72 * page, 144, java.awt.image.BufferedImage.TYPE_INT_RGB);
			writer.writeToSequence(new javax.imageio.IIOImage(image, null, null), null);
		}
		writer.endWriteSequence();
		tiffOut.close();
		out = new ByteArrayOutputStream();
		KGPdfHummerUtils.tiff2Pdf(file(tiff.toByteArray(), ".tif").getPath(), out);
		PdfReader pages = new PdfReader(out.toByteArray());
		assertEquals(2, pages.getNumberOfPages());
		assertEquals(2 * pages.getPageSize(1).getWidth(), pages.getPageSize(1).getHeight(), 0.5);
		assertEquals(pages.getPageSize(2).getWidth(), pages.getPageSize(2).getHeight(), 0.5);

		out = new ByteArrayOutputStream();
		KGPdfHummerUtils.createPdf417("合同编号 2026-001", out, 5, 3);
		assertTrue(ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth() > 50);
	}

	/** Where a keyword and a written-out date stand, and which fonts the document uses */
	@Test
	public void textPositionsAndFonts() throws Exception {
		KGPdfHummerUtils utils = Plugins.reading(TestFiles.pdf(2, "二〇二六年十二月十日")).getKGPdfHummerUtils();
		List<Rectangle> found = utils.getPositionByText(2, "十二月", false);
		assertEquals(1, found.size());
		assertTrue(found.get(0).getTop() > 700 && found.get(0).getLeft() > 60);
		List<Rectangle> date = utils.getPositionByDateAuto(1);
		assertEquals(1, date.size());
		assertTrue(date.get(0).getLeft() < found.get(0).getLeft());
		assertTrue(utils.isExistFont("STSong-Light"));
		assertFalse(utils.isExistFont("黑体"));
	}

	/** A PDF encrypted with passwords, then copied out without them; one encrypted for a certificate */
	@Test
	public void encryptedAndDecrypted() throws Exception {
		PdfReader reader = new PdfReader(TestFiles.pdf(2, "合同"));
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		KGPdfHummer hummer = new KGPdfHummer();
		hummer.setPdfReader(reader);
		hummer.setPdfStamper(new PdfStamper(reader, encrypted));
		hummer.encryptPdf("owner", "user", PdfWriter.ALLOW_PRINTING);
		hummer.getPdfStamper().close();
		assertTrue(new PdfReader(encrypted.toByteArray(), "user".getBytes()).isEncrypted());

		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		KGPdfHummer.createInstance(new ByteArrayInputStream(encrypted.toByteArray()), "owner".getBytes()).decryptPdf(decrypted);
		PdfReader plain = new PdfReader(decrypted.toByteArray());
		assertFalse(plain.isEncrypted());
		assertEquals(2, plain.getNumberOfPages());
		assertTrue(new String(plain.getPageContent(2), StandardCharsets.ISO_8859_1).length() > 0);
		assertEquals(null, plain.getTrailer().get(PdfName.ENCRYPT));

		java.security.KeyPair keys = Crypto.rsaKeyPair();
		java.security.cert.X509Certificate certificate = Crypto.certificate(keys, "recipient", false);
		reader = new PdfReader(TestFiles.pdf(1, "合同"));
		encrypted = new ByteArrayOutputStream();
		hummer.setPdfReader(reader);
		hummer.setPdfStamper(new PdfStamper(reader, encrypted));
		hummer.encryptPdf(certificate, new int[] { PdfWriter.ALLOW_PRINTING });
		hummer.getPdfStamper().close();
		PdfReader opened = new PdfReader(file(encrypted.toByteArray(), ".pdf").getPath(), certificate, keys.getPrivate(), "KGBC");
		assertTrue(opened.isEncrypted());
		assertTrue(com.BriviLin.text.pdf.parser.PdfTextExtractor.getTextFromPage(opened, 1).contains("合同"));
	}
}
