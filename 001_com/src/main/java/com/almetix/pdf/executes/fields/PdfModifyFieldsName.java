/*
 * Appends a suffix to the T name of each text-field widget on a page and marks the annotation as
 * changed. Nothing is renamed while extName is null.
 */
package com.almetix.pdf.executes.fields;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.authorization.AuthorizationType;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

/**
 * pdf表单名称扩展
 *
 */
@AuthorizationType(hasAuth=true)
public class PdfModifyFieldsName extends KGExecute {

	private String extName; //扩展名称
	
	public void setExtName(String extName){
		this.extName = extName;
	}
	
	@Override
    protected void execute(PdfReader pdfReader,PdfStamper pdfStamper, int pagen) throws DocumentException,
            IOException {
        PdfDictionary page = pdfReader.getPageN(pagen);
        PdfArray annots = page.getAsArray(PdfName.ANNOTS);

        if(annots != null){
            for(int i=0;i<annots.size();i++){
                PdfDictionary annot = annots.getAsDict(i);

                if(PdfName.WIDGET.equals(annot.getAsName(PdfName.SUBTYPE))){
                	PdfName ft =  annot.getAsName(PdfName.FT);
                	if(PdfName.TX.equals(ft)){
                        PdfString name = annot.getAsString(PdfName.T);	 
                        if(extName != null){
                        	// The suffix is added to the current name, so running twice on one
                        	// document appends it twice, e.g. total becomes total_a and then
                        	// total_a_a.
                        	annot.put(PdfName.T, new PdfString(new StringBuilder(String.valueOf(name.toUnicodeString())).append(extName).toString()));
                        	// Marks the modified dictionary so the stamper writes it to the
                        	// output.
                        	pdfStamper.markUsed(annot);
                        }
                	}
                }
            }
        }
    }

}
