/*
 * Builds an XML listing of form-field values across a document run. before writes the declaration
 * and opening items tag, execute appends one item per new field name on each page, and after
 * closes the tag. getFieldsContent is therefore complete only after the run finishes. fieldsMap
 * records the same names and values and doubles as the seen-set that keeps a field from being
 * listed twice.
 */
package com.almetix.pdf.executes.fields;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 提取PDF文档表单域文本
 *
 */
public class PdfFieldsExtractText extends KGExecute {

	/**
	 * Appended after the declaration, the opening tag and each item, but not after the closing
	 * tag.
	 */
	private String lineSeparator = "\r\n";
	/**
	 * Never reset, so running one instance over two documents concatenates both listings.
	 */
	private StringBuilder contentBuilder = new StringBuilder();
	/**
	 * Keys are names trimmed as in execute; values may be null when AcroFields has no value.
	 */
	private Map<String, String> fieldsMap = new HashMap<String, String>();

	@Override
	protected void after(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		super.after(reader, stamper);
		contentBuilder.append("</items>");
	}

	@Override
	protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		super.before(reader, stamper);
		contentBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(lineSeparator);
		contentBuilder.append("<items>").append(lineSeparator);
	}

	@Override
	protected void execute(PdfReader reader, PdfStamper stamper, int pageNum) throws DocumentException, IOException {
		
		PdfDictionary page = reader.getPageN(pageNum);
		AcroFields acroFields = reader.getAcroFields();
		PdfArray annotations = page.getAsArray(PdfName.ANNOTS);
		if(annotations != null) {
			PdfDictionary annotation;
			for (int i = 0; i < annotations.size(); i++) {
				annotation = annotations.getAsDict(i);
				if(PdfName.WIDGET.equals(annotation.getAsName(PdfName.SUBTYPE))) {
					PdfString tString = annotation.getAsString(PdfName.T);
					PdfName fString = annotation.getAsName(PdfName.FT);
					PdfString cString = annotation.getAsString(PdfName.TM);
					PdfDictionary parent = annotation.getAsDict(PdfName.PARENT);
					// Kid widgets often lack FT and T, so both fall back to the parent field's
					// entries.
					if(fString == null && parent != null) {
						fString = parent.getAsName(PdfName.FT);
					}
					if(tString == null && parent != null) {
						tString = parent.getAsString(PdfName.T);
					}
					if(tString != null) {
						String fieldName = tString.toUnicodeString();
						String name = fieldName;
						// A widget with TM drops its last three characters, e.g. "total001"
						// becomes "total"; a name shorter than three characters makes substring
						// throw.
						if(cString != null) {
							name = name.substring(0, name.length()-3);
						}
						if(!fieldsMap.containsKey(name)) {
							// The value is looked up with the untrimmed name, while the trimmed
							// name is used as the key.
							String fieldValue = acroFields.getField(fieldName);
                            String fieldType = "";
							if(fString != null) {
                                // PdfName text starts with a slash, so "/Tx" becomes "Tx".
                                fieldType = fString.toString().substring(1);
							}
							fieldsMap.put(name, fieldValue);
							contentBuilder.append("<item name=\"").append(escapeXml(name)).append("\" type=\"").append(escapeXml(fieldType)).append("\">");
							if(fieldValue != null) {
								contentBuilder.append(escapeXml(fieldValue));
							}
							contentBuilder.append("</item>").append(lineSeparator);
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the five XML special characters with entities, so a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;; null passes through unchanged.
	 */
	private static String escapeXml(String text) {
		if(text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 获取所有表单数据XML字符串
	 */
	public String getFieldsContent() {
		return contentBuilder.toString();
	}
	
	/**
	 * 返回所有域信息
	 * @see PdfFieldsExtractText#execute(PdfReader, PdfStamper, int)
	 */
	public Map<String, String> getFields() {
		return fieldsMap;
	}
}
