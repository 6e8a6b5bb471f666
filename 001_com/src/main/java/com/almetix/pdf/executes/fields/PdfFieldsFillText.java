/*
 * Fills PDF form fields page by page from name-to-value data, given either as a map or as an XML
 * string of item elements. before turns the XML into the map when no map was supplied, sets up a
 * default Chinese font unless disabled or already set, and fetches the stamper's form fields.
 * execute relies on that state: for each widget annotation on the page it works out a lookup name,
 * takes the value from the map, and writes it into the matching field. Fields with no entry in the
 * map are left untouched.
 */
package com.almetix.pdf.executes.fields;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.BaseFont;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * pdf表单填充（表单字段不存在时自动忽略指定字段）<br />
 */
public class PdfFieldsFillText extends KGExecute{

	private Map<String,String> map;
	
	/**
	 * Raw XML, read only when no map was given.
	 */
	private String fields;
	
	private AcroFields acroFields;
	/**
	 * 未指定字体时是否创建默认中文字体
	 */
	private boolean force = true;

	private BaseFont font;
	
	/**
	 * 字段填充（xml格式数据）
	 * 
	 * @param fields
	 */
	public PdfFieldsFillText(String fields){
		this.fields = fields;
	}
	
	/**
	 * 字段填充（map格式数据）
	 * 
	 * @param fields
	 */
	public PdfFieldsFillText(Map<String,String> fields){
		this.map = fields;
	}
	
	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {
		super.before(pdfReader, pdfStamper);
		if(map==null){
			try {
				SAXReader reader = new SAXReader();
				// Input containing a DOCTYPE declaration is rejected with a parse error.
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(fields));
				//得到所有的item
				List<Element> list = document.selectNodes("/items/item");
				map = new HashMap<String, String>(list.size());
				Element element;
				for(int i=0;i<list.size();i++){
					element = list.get(i);
					// A repeated name keeps the text of its last item.
					map.put(element.attributeValue("name"), element.getText());
				}
				
			} catch (org.dom4j.DocumentException e) {
				throw new RuntimeException(e);
			} catch (SAXException e) {
				throw new RuntimeException(e);
			}
		}


		// With force off and no font set, font stays null and null is what gets passed to setFont.
		if(force && font == null){
			font =  BaseFont.createFont("STSong-Light","UniGB-UCS2-H", true);
		}


		acroFields = pdfStamper.getAcroFields();
	}

	@Override
	protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
	throws DocumentException, IOException {	//分页执行
		
		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		
		if(annots != null){
			for(int i=0;i<annots.size();i++){
				PdfDictionary annot = annots.getAsDict(i);

				if(PdfName.WIDGET.equals(annot.getAsName(PdfName.SUBTYPE))){
					
					PdfString name = annot.getAsString(PdfName.T);
					PdfString tu = annot.getAsString(PdfName.TU);
					PdfName ft =  annot.getAsName(PdfName.FT);

					PdfString tm = annot.getAsString(PdfName.TM);

					PdfDictionary parent = annot.getAsDict(PdfName.PARENT);
					// A widget without its own T, such as a kid of a field, borrows its parent's
					// name.
					if(name == null && parent != null){
						name = parent.getAsString(PdfName.T);
					}

					if(name != null){

						String nameUnicode = name.toUnicodeString();

						String nameVal = nameUnicode;
						if(PdfName.TX.equals(ft)){
							if(tm != null){
								// Text fields carrying TM are looked up without the last three
								// characters of their name, so "phone_01" is looked up as "phone".
								nameVal = nameVal.substring(0, nameVal.length() - 3);
							}
						}

						String val = map.get(nameVal);
						if(val != null){

							acroFields.setFont(font);

							// Targets are tried in order: the TM name, then the full T name, then
							// TU as a last resort.
							if(tm != null && acroFields.getField(tm.toUnicodeString()) != null){
								acroFields.setField(tm.toUnicodeString(), val);
							}else if(nameUnicode != null && acroFields.getField(nameUnicode) != null){
								acroFields.setField(nameUnicode, val);	
							}else if(tu != null){
								acroFields.setField(tu.toString(), val);
							}
						}
					}
				}
			}
		}
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public BaseFont getFont() {
		return font;
	}

	public void setFont(BaseFont font) {
		this.font = font;
	}
}
