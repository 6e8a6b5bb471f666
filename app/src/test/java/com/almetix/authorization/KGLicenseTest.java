package com.almetix.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.almetix.TestFiles;
import com.almetix.pdf.KGPdfHummer;
import com.almetix.pdf.KGPdfHummerUtils;
import com.almetix.pdf.executes.PdfWatermark;
import com.almetix.pdf.exporter.KGPdfExporter;

public class KGLicenseTest {

	private static final String NO_LICENCE_FILE = "请按要求放置授权文件iSignature_Cloud_API.lic或iSignature_PDF_API.lic.";

	private static void assertStopsAtTheLicence(Callable<?> call) throws Exception {
		try {
			call.call();
			fail("ran without a licence file");
		} catch (IllegalArgumentException e) {
			assertEquals(NO_LICENCE_FILE, e.getMessage());
		}
	}

	@Test
	public void mainWithoutLicenceFileStopsWithItsMessage() throws Exception {
		assertStopsAtTheLicence(() -> {
			KGLicense.main(new String[0]);
			return null;
		});
	}

	/** The jobs run as a user runs them stop at the licence: through the proxy, KGExecute.doExecute and the method itself */
	@Test
	public void gatedCallsStopWithTheLicenceMessage() throws Exception {
		byte[] pdf = TestFiles.pdf(1, "contract");
		assertStopsAtTheLicence(() -> KGPdfHummer.createInstance(new ByteArrayInputStream(pdf), null).verifySignatures());
		assertStopsAtTheLicence(() -> {
			KGPdfExporter exporter = KGPdfExporter.getInstance();
			exporter.loadObject("<pdf><paragraph><chunk>text</chunk></paragraph></pdf>");
			exporter.export(new ByteArrayOutputStream());
			return null;
		});
		assertStopsAtTheLicence(() -> {
			KGPdfHummer hummer = KGPdfHummer.createInstance(new ByteArrayInputStream(pdf), null, new ByteArrayOutputStream(), false);
			PdfWatermark watermark = new PdfWatermark();
			watermark.setText("draft");
			hummer.addExecute(watermark);
			hummer.doExecute();
			return null;
		});
		assertStopsAtTheLicence(() -> {
			KGPdfHummerUtils.mergeMultiPdf(Arrays.<InputStream>asList(new ByteArrayInputStream(pdf)), new ByteArrayOutputStream());
			return null;
		});
	}
}
