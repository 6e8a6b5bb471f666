/*
 * Collects AcroForm widget names, types and values into an XML string and a name-to-value map.
 * before writes the XML declaration and the opening items tag, and execute appends one item per
 * new field name on each page. after closes the tag, so the content is well formed only once all
 * three have run. Both results accumulate in instance fields, so a second run on the same object
 * appends to the first.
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
 * pdf表单数据提取 （表单字段name相同时只提取第一个）<br />
 * 导出内容为xml格式<br />
 */
public class PdfFieldsExtractText extends KGExecute{

	/**
	 * 默认分隔符
	 */
	private String split = "\r\n";
	
	private StringBuilder fields = new StringBuilder();
	
	/**
	 * Keyed by the trimmed name; it records values and also suppresses any later widget with the
	 * same key, across pages.
	 */
	private Map<String,String> map = new HashMap<String,String>();
	
	@Override
	protected void after(PdfReader pdfReader,PdfStamper pdfStamper)
			throws DocumentException, IOException {
		super.after(pdfReader, pdfStamper);
		fields.append("</items>");
	}

	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {
		super.before(pdfReader, pdfStamper);
		fields.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(split);
		fields.append("<items>").append(split);
	}

	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper,
			int pagen) throws DocumentException, IOException {
		PdfDictionary page = pdfReader.getPageN(pagen);
		AcroFields acroFields = pdfReader.getAcroFields();
		
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		if(annots != null){
			for(int i=0;i<annots.size();i++){
				PdfDictionary annot = annots.getAsDict(i);

				if(PdfName.WIDGET.equals(annot.getAsName(PdfName.SUBTYPE))){
					PdfString name = annot.getAsString(PdfName.T);
					PdfName ft = annot.getAsName(PdfName.FT);
					PdfString tm = annot.getAsString(PdfName.TM);
					PdfDictionary parent = annot.getAsDict(PdfName.PARENT);
					// A kid widget without its own FT or T takes them from its parent field.
					if(ft == null && parent != null){
						ft = parent.getAsName(PdfName.FT);
					}
					if(name == null && parent != null){
						name = parent.getAsString(PdfName.T);
					}

					if(name != null){
						String nameUnicode = name.toUnicodeString();
						String nameVal = nameUnicode;
						if(tm != null){
							// With a TM entry the last three characters are dropped, e.g. "sig_01"
							// becomes "sig"; the value is still looked up by the untrimmed name.
							nameVal = nameVal.substring(0, nameVal.length() - 3);
						}


						if(!map.containsKey(nameVal)){

							String val = acroFields.getField(nameUnicode);
							String type = null;
							if(ft != null){
								// Drops the leading slash of the name's text form, e.g. /Tx
								// becomes Tx.
								type = ft.toString().substring(1);
							}else{
								type = "";
							}

							map.put(nameVal,val);
							fields.append("<item name=\"").append(escapeXml(nameVal)).append("\" type=\"").append(escapeXml(type)).append("\">");
							// A field with no value yields an empty item element.
							if(val != null){
								fields.append(escapeXml(val));
							}
							fields.append("</item>").append(split);
						}

					}
				}
			}	
		}	
	}

	/**
	 * 转义xml特殊字符，null原样返回
	 */
	private static String escapeXml(String text){
		// Handles only the five predefined XML entities; every other character passes through
		// unchanged.
		if(text == null){
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0;i<text.length();i++){
			char c = text.charAt(i);
			switch(c){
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
	 * 获取提取的xml格式的数据
	 * 
	 * @return
	 */
	public String getFieldsContent(){
		return fields.toString();
	}
	
	/**
	 * 获取提取的map格式的数据
	 * 
	 * @return
	 */
	public Map<String,String> getFields(){
		return map;
	}
}
