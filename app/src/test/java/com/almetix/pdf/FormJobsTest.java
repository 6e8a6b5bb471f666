package com.almetix.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.TextField;
import com.almetix.TestFiles;
import com.almetix.pdf.executes.fields.FieldAttr;
import com.almetix.pdf.executes.fields.PdfFieldsExtractText;
import com.almetix.pdf.executes.fields.PdfFieldsFillText;
import com.almetix.pdf.executes.fields.PdfModifyFieldsName;

public class FormJobsTest {

	/** A text field, a button and an empty signature field made on a page */
	static byte[] form() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createInstance(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, false);
		KGPdfHummerUtils utils = hummer.getKGPdfHummerUtils();
		utils.addTextField(utils.createTextField("name", new Rectangle(100, 600, 300, 630), ""), 1, false, false, 20);
		utils.addTextField(utils.createTextField("city", new Rectangle(100, 550, 300, 580), ""), 1, false, false, 0);
		utils.addBtnField("ok", new Rectangle(100, 500, 150, 520), 1);
		utils.addFieldWithoutSignature("sign-here", new Rectangle(300, 100, 400, 150), 1);
		hummer.getPdfStamper().close();
		return out.toByteArray();
	}

	/** Fields made, filled (from XML with font, size and colour, from a map, from FieldAttrs), read and renamed; a password
	 * field drawn masked, and a field whose text widget is its kid read and filled by its name */
	@Test
	public void fieldsAreMadeFilledReadAndRenamed() throws Exception {
		byte[] form = form();
		AcroFields made = new PdfReader(form).getAcroFields();
		assertEquals(AcroFields.FIELD_TYPE_TEXT, made.getFieldType("name"));
		assertEquals(AcroFields.FIELD_TYPE_PUSHBUTTON, made.getFieldType("ok"));
		assertEquals(Arrays.asList("sign-here"), made.getBlankSignatureNames());
		assertEquals(300, Plugins.reading(form).getKGPdfHummerUtils().getSigFieldsRectOfPageNum(1).get(0).getLeft(), 0.5);

		byte[] filled = Plugins.stamp(form, new PdfFieldsFillText(
				"<items><item name=\"name\" fontColor=\"255,0,0\" fontSize=\"14\">张三</item></items>"),
				new PdfFieldsFillText(Collections.singletonMap("city", "Beijing")));
		AcroFields fields = new PdfReader(filled).getAcroFields();
		assertEquals("张三", fields.getField("name"));
		assertEquals("Beijing", fields.getField("city"));
		PdfDictionary appearance = fields.getFieldItem("name").getWidget(0).getAsDict(PdfName.AP);
		String drawn = new String(PdfReader.getStreamBytes((PRStream) appearance.getAsStream(PdfName.N)), StandardCharsets.ISO_8859_1);
		assertTrue(drawn, drawn.contains("14 Tf") && drawn.contains("1 0 0 rg"));
		assertTrue(new String(filled, StandardCharsets.ISO_8859_1).contains("STSong-Light"));

		byte[] refilled = Plugins.stamp(filled, new PdfFieldsFillText(Arrays.asList(new FieldAttr("city", "上海", 0, BaseColor.BLUE, 9))));
		assertEquals("上海", new PdfReader(refilled).getAcroFields().getField("city"));

		PdfFieldsExtractText extract = new PdfFieldsExtractText();
		Plugins.stamp(refilled, extract);
		assertEquals("张三", extract.getFields().get("name"));
		assertTrue(extract.getFieldsContent().contains("<item name=\"city\" type=\"Tx\">上海</item>"));

		PdfModifyFieldsName rename = new PdfModifyFieldsName();
		rename.setExtName("_copy");
		assertEquals("张三", new PdfReader(Plugins.doExecute(refilled, rename)).getAcroFields().getField("name_copy"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createInstance(new ByteArrayInputStream(TestFiles.pdf(1, "contract")), null, out, false);
		KGPdfHummerUtils utils = hummer.getKGPdfHummerUtils();
		utils.addTextField(utils.createTextField("pin", new Rectangle(100, 600, 300, 630), "1234"), 1, false, true, 0);
		PdfStamper stamper = hummer.getPdfStamper();
		PdfFormField id = PdfFormField.createTextField(stamper.getWriter(), false, false, 0);
		id.setFieldName("id");
		id.addKid(new TextField(stamper.getWriter(), new Rectangle(100, 550, 300, 580), null).getTextField());
		stamper.addAnnotation(id, 1);
		stamper.close();
		PdfDictionary pin = new PdfReader(out.toByteArray()).getAcroFields().getFieldItem("pin").getWidget(0).getAsDict(PdfName.AP);
		drawn = new String(PdfReader.getStreamBytes((PRStream) pin.getAsStream(PdfName.N)), StandardCharsets.ISO_8859_1);
		assertTrue(drawn, drawn.contains("(****)") && !drawn.contains("1234"));
		extract = new PdfFieldsExtractText();
		Plugins.stamp(out.toByteArray(), extract);
		assertTrue(extract.getFieldsContent(), extract.getFieldsContent().contains("<item name=\"id\" type=\"Tx\"></item>"));
		byte[] kidFilled = Plugins.stamp(out.toByteArray(), new PdfFieldsFillText("<items><item name=\"id\">42</item></items>"));
		assertEquals("42", new PdfReader(kidFilled).getAcroFields().getField("id"));
	}
}
