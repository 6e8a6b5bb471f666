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
    protected void execute(final PdfReader pdfReader, final PdfStamper pdfStamper, final int pageNum) throws DocumentException, IOException {
        PdfDictionary page = pdfReader.getPageN(pageNum);
        PdfArray annots = page.getAsArray(PdfName.ANNOTS);
        if(annots==null) return;
        for (int i = 0; i < annots.size(); i++) {
            PdfDictionary annot = annots.getAsDict(i);
            if (annot.getAsDict(new PdfName("GGP"))!=null) {
                PdfDictionary ggpDic = annot.getAsDict(new PdfName("GGP"));
                PdfIndirectReference normalAp = ggpDic.getAsIndirectObject(PdfName.N);

                annot.remove(new PdfName("GGP"));
                PdfDictionary apDict = new PdfDictionary();
                apDict.put(PdfName.N,normalAp);

                annot.put(PdfName.AP,apDict);
                pdfStamper.markUsed(annot);
                pdfStamper.markUsed(annots);
                pdfStamper.markUsed(page);
            }
        }
    }


}
