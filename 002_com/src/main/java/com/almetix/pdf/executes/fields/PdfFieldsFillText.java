/*
 * Fills PDF form widgets with values from a name-to-value map, which is either passed in directly
 * or parsed from an XML string of /items/item elements. before() builds the map if needed, picks a
 * font and keeps the stamper's AcroFields. execute() then runs per page, matching each widget's
 * name to a map key and writing the value. before() must run first, because execute() relies on
 * the map and acroFields it sets.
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

public class PdfFieldsFillText extends KGExecute{

    /**
     * XML with an items root whose item children carry a name attribute and the value as text;
     * parsed only when no map was given.
     */
    private String fields;
    /**
     * Name-to-value lookup; if two items share a name, the later item's text wins because put
     * overwrites.
     */
    private Map<String, String> map;
    private boolean force=true;//强制替换字体
    private BaseFont font;
    private AcroFields acroFields;

    public PdfFieldsFillText(String fields) {
        this.fields = fields;
    }
    public PdfFieldsFillText(Map<String,String> fields) {
    	this.map = fields;
    }
    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        super.before(pdfReader, pdfStamper);
    	if (map==null){
	        try {
				//禁止DOCTYPE，防止外部实体注入
				SAXReader reader = new SAXReader();
				reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document document = reader.read(new StringReader(fields));
				List<Element> list = document.selectNodes("/items/item");
				map = new HashMap(list.size());
				for (int i = 0; i < list.size(); i++) {
					Element element = list.get(i);
					map.put(element.attributeValue("name"), element.getText());
				}
			} catch (org.dom4j.DocumentException | SAXException e) {
				// Malformed XML, or XML containing a DOCTYPE, is rethrown unchecked, so processing
				// stops here.
				throw new RuntimeException(e);
			}
    	}
        // A font set through setFont is kept; with force off and no font set, setFont receives
        // null.
        if (force&&font==null){
        	font = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", true);
        }
        acroFields = pdfStamper.getAcroFields();
    	acroFields.setFont(font);
    }

    @Override
    protected void execute(PdfReader pdfReader, PdfStamper pdfStamper,int pagen) throws DocumentException, IOException {
        PdfDictionary pdfPage = pdfReader.getPageN(pagen);
        PdfArray annots = pdfPage.getAsArray(PdfName.ANNOTS);
        if (annots == null)
            return;
		for(int j=0;j<annots.size();j++){//遍历注解数组
            PdfDictionary pdfannoInfo = annots.getAsDict(j);
			if(PdfName.WIDGET.equals(pdfannoInfo.getAsName(PdfName.SUBTYPE))){//判断注解类型是否为表单控件
				PdfString pdfName = pdfannoInfo.getAsString(PdfName.T);
				PdfString tu = pdfannoInfo.getAsString(PdfName.TU);
				PdfName ft = pdfannoInfo.getAsName(PdfName.FT);
				PdfString tm = pdfannoInfo.getAsString(PdfName.TM);
				PdfDictionary parent = pdfannoInfo.getAsDict(PdfName.PARENT);
				// Kid widgets of a field hierarchy may lack their own T, so the direct parent's
				// partial name is used instead.
				if (pdfName==null&&parent!=null){
					pdfName = parent.getAsString(PdfName.T);
				}
				if (pdfName!=null) {
					String nameUnicode = pdfName.toUnicodeString();
					String nameVal = nameUnicode;
					// Text fields that have a TM drop their last three characters for the map
					// lookup, e.g. "totalABC" is looked up as "total".
					if (PdfName.TX.equals(ft)&&tm!=null){
						nameVal = nameVal.substring(0, nameVal.length()-3);
					}
					String val = map.get(nameVal);
					if (val!=null){
						// The lookup uses the trimmed name, but writing tries the untrimmed name
						// first, then TM, and finally TU, which is used without checking that the
						// field exists.
						if (acroFields.getField(nameUnicode)!=null) {
							acroFields.setField(nameUnicode, val);
						}else if (tm!=null&&acroFields.getField(tm.toString())!=null) {
							acroFields.setField(tm.toString(),val);
						}else if (tu!=null) {
							acroFields.setField(tu.toString(),val);
						}
					}
				}
			}
		}
    }

	public boolean isForce() {
		return force;
	}

	/**
	 * Only affects the font if set before before() runs.
	 */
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
