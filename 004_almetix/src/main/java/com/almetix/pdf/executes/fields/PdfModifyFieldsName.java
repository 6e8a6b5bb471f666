/*
 * Appends extName to the partial name of every text-field widget on each page and marks the
 * changed dictionary as used so the stamper writes it out. Widgets of other types are left alone,
 * and while extName is null no name is touched.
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

@AuthorizationType(hasAuth=true)
public class PdfModifyFieldsName extends KGExecute {
	private String extName;

	public void setExtName(String extName) {
		this.extName = extName;
	}

	@Override
	protected void execute(PdfReader reader, PdfStamper stamper, int pageNum)
			throws DocumentException, IOException {
		PdfDictionary page = reader.getPageN(pageNum);
		PdfArray annotations = page.getAsArray(PdfName.ANNOTS);
		if(annotations != null) {
			PdfDictionary annotation;
			for (int i = 0; i < annotations.size(); i++) {
				annotation = annotations.getAsDict(i);
				if(PdfName.WIDGET.equals(annotation.getAsName(PdfName.SUBTYPE))) {
					PdfName fName = annotation.getAsName(PdfName.FT);
					// Only widgets that carry FT=Tx themselves qualify; the parent's FT is not
					// consulted.
					if(PdfName.TX.equals(fName)) {
						PdfString tString = annotation.getAsString(PdfName.T);
						if(extName != null) {
							// For example, T "name" with extName "_01" becomes "name_01".
							annotation.put(PdfName.T, new PdfString(tString.toUnicodeString()+extName));
							// Without markUsed the stamper may not write the modified dictionary,
							// and the new name would be lost.
							stamper.markUsed(annotation);
						}
					}
				}
			}
		}
		
	}
}
