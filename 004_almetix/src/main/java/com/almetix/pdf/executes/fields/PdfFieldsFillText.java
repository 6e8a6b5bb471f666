/*
 * Fills PDF form text fields page by page with values taken from a map, a list of FieldAttr, or an
 * XML string of /items/item elements. The XML is parsed in before, which also picks the font and
 * fetches the stamper's AcroFields. execute then walks each widget annotation on the page,
 * resolves its name, looks up a FieldAttr and writes the value with that font and styling. execute
 * depends on the state that before sets up.
 */
package com.almetix.pdf.executes.fields;

import com.BriviLin.text.BaseColor;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 填充PDF文档表单域文本
 *
 */
public class PdfFieldsFillText extends KGExecute {

	/**
	 * When true, before creates a default Chinese font if none has been set.
	 */
	private boolean force = true;
	private BaseFont font;
	private AcroFields acroFields;
	private String xmlText;
	/**
	 * Keyed by field name, so duplicate names keep only the last entry.
	 */
	private Map<String, FieldAttr> attrs;
	
	
	public PdfFieldsFillText(String xmlText) {
		super();
		this.xmlText = xmlText;
	}

	/**
	 * Each entry becomes a FieldAttr holding only a name and a value.
	 */
	public PdfFieldsFillText(Map<String, String> fields) {
		super();
		attrs = new HashMap<String, FieldAttr>(fields.size());
		for(Entry<String, String> entry : fields.entrySet()) {
			attrs.put(entry.getKey(), new FieldAttr(entry.getKey(), entry.getValue()));
		}
	}
	
	public PdfFieldsFillText(List<FieldAttr> elements) {
		super();
		attrs = new HashMap<String, FieldAttr>(elements.size());
		for(FieldAttr element : elements) {
			attrs.put(element.getFieldName(), element);
		}
	}

	@Override
	protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		super.before(reader, stamper);
		// attrs is null only after the XML constructor, so the parse happens once and a dom4j
		// parse error is rethrown unchecked.
		if(attrs == null) {
			try {
				Document document = DocumentHelper.parseText(xmlText);
				List<Node> items = document.selectNodes("/items/item");
				//解析数据
				attrs = new HashMap<String, FieldAttr>(items.size());
				for(int i = 0; i < items.size(); i++) {
					parseItem((Element) items.get(i));
				}
			} catch (org.dom4j.DocumentException e) {
				throw new RuntimeException(e);
			}
		}
		//引入字体支持
		if(force && font == null) {
			// Skipped when setFont was called first; with force false and no font set, a null font
			// is later passed to AcroFields.
			font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.EMBEDDED);
		}
		acroFields = stamper.getAcroFields();
	}

	private void parseItem(Element element) {
		String name = element.attributeValue("name");
		FieldAttr attr = new FieldAttr(name, element.getText());
		//设置字体颜色
		String fontColor = element.attributeValue("fontColor");
		if(fontColor != null && !fontColor.isEmpty()) {
			// Expects "r,g,b", e.g. "255, 0, 0" gives red after trimming; fewer than three parts
			// or non-numbers throw.
			String[] colors = fontColor.split(",");
			attr.setFontColor(new BaseColor(Integer.valueOf(colors[0].trim()), Integer.valueOf(colors[1].trim()), Integer.valueOf(colors[2].trim())));
		}
		//设置字体尺寸
		String fontSize = element.attributeValue("fontSize");
		if(fontSize != null && !fontSize.isEmpty()) {
			attr.setFontSize(Float.valueOf(fontSize.trim()));
		}
		//设置字体样式
		String fontStyle = element.attributeValue("blod");
		if(fontStyle != null && !fontStyle.isEmpty()) {
			attr.setFontStyle(Integer.valueOf(fontStyle.trim()));
		}
		// A later item with the same name replaces an earlier one.
		attrs.put(name, attr);
	}

	@Override
	protected void execute(PdfReader reader, PdfStamper stamper, int pageNum) throws DocumentException, IOException {
		PdfDictionary page = reader.getPageN(pageNum);
		PdfArray annotations = page.getAsArray(PdfName.ANNOTS);
		if(annotations != null) {
			PdfDictionary annotation;
			//遍历当前页表单域并填充
			for (int i = 0; i < annotations.size(); i++) {
				annotation = annotations.getAsDict(i);
				// Only widget annotations are filled; other annotation types are skipped.
				if(PdfName.WIDGET.equals(annotation.getAsName(PdfName.SUBTYPE))) {
					PdfString tString = annotation.getAsString(PdfName.T);
					PdfString tuString = annotation.getAsString(PdfName.TU);
					PdfName fString = annotation.getAsName(PdfName.FT);
					PdfString cString = annotation.getAsString(PdfName.TM);
					PdfDictionary parent = annotation.getAsDict(PdfName.PARENT);
					// A kid widget without its own T entry takes the parent's field name.
					if(tString == null && parent != null) {
						tString = parent.getAsString(PdfName.T);
					}
					if(tString != null) {
						String fullname = tString.toUnicodeString();
						String name = fullname;
						// Text fields with a TM entry drop the last three characters before
						// lookup, e.g. "total[0]" becomes "total"; names shorter than three
						// characters throw.
						if(PdfName.TX.equals(fString) && cString != null) {
							name = name.substring(0, name.length()-3);
						}
						FieldAttr attr = attrs.get(name);
						if(attr != null) {
							// Font and attributes are set on the shared AcroFields just before
							// each write, so every field gets its own item's styling.
							acroFields.setFont(font);
							acroFields.setFieldAttr(attr);
							// The target is tried in order: the TM name, then the full T name,
							// then the TU text.
							if(cString != null && acroFields.getField(cString.toUnicodeString()) != null) {
								acroFields.setField(cString.toUnicodeString(), attr.getFieldValue());
							} else if (fullname != null && acroFields.getField(fullname) != null){
								acroFields.setField(fullname, attr.getFieldValue());
							} else if (tuString != null) {
								acroFields.setField(tuString.toString(), attr.getFieldValue());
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

	/**
	 * Setting a font before before runs stops the default font from being created.
	 */
	public void setFont(BaseFont font) {
		this.font = font;
	}
}
