package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.authorization.AuthorizationType;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

@AuthorizationType(hasAuth = true)
public class MakeKGAnnotsVisible extends KGExecute {
	@Override
	protected void execute(PdfReader kgReader, PdfStamper kgStamper,
			int pageNum) throws DocumentException, IOException {
		PdfDictionary page = kgReader.getPageN(pageNum);
		PdfArray aa = page.getAsArray(PdfName.ANNOTS);
		if (aa != null) {
			for (int i = 0; i < aa.size(); i++) {
				PdfDictionary ing = aa.getAsDict(i);
				//把GGP中保存的外观移回AP，使注释可见
				if(ing.getAsDict(new PdfName("GGP"))!=null){
					PdfIndirectReference ref = ing.getAsDict(new PdfName("GGP")).getAsIndirectObject(PdfName.N);
					ing.remove(new PdfName("GGP"));
					PdfDictionary ap = new PdfDictionary();
					ap.put(PdfName.N, ref);
					ing.put(PdfName.AP, ap);
					kgStamper.markUsed(ing);
					kgStamper.markUsed(aa);
					kgStamper.markUsed(page);
				}
			}
		}
	}

}
