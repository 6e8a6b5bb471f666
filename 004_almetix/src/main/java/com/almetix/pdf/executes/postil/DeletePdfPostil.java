/*
 * Removes annotations of one chosen subtype from each page passed to execute(). For Text
 * annotations it can also require the T entry to match authorName. If no subtype is set, nothing
 * is removed.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

/**
 * 根据条件，遍历PDF文档删除PDF批注。
 */
public class DeletePdfPostil extends KGExecute {
    /**
     * When null, Text annotations are removed whatever their author; annotations of other subtypes
     * ignore this field.
     */
    private String authorName;
    private PdfName subtype;

    @Override
    protected void execute(PdfReader reader, PdfStamper stamper, int pageNum) throws DocumentException, IOException {
        PdfDictionary page = reader.getPageN(pageNum);
        PdfArray annots = page.getAsArray(PdfName.ANNOTS);
        if (annots != null) {
            // Walks the array from the end, so removing an entry does not shift the indices still
            // to be visited.
            for (int i = annots.size() - 1; i >= 0; --i) {
                PdfDictionary annotDic = annots.getAsDict(i);
                if (annotDic != null && subtype != null) {
                    if (subtype.equals(annotDic.getAsName(PdfName.SUBTYPE))) {
                        if (subtype.equals(PdfName.TEXT)) {
                            if ((authorName == null) || (authorName != null && annotDic.getAsString(PdfName.T) != null && authorName.equals(annotDic.getAsString(PdfName.T).toUnicodeString()))) {
                                removeAnnot(annots, stamper, page, i);

                            }
                        } else {
                            removeAnnot(annots, stamper, page, i);
                        }
                    }
                }
            }
        }
    }

    private void removeAnnot(PdfArray annots, PdfStamper stamper, PdfDictionary page, int i) {
        annots.remove(i);
        // Marks both the array and the page as changed so the stamper writes them out.
        stamper.markUsed(annots);
        stamper.markUsed(page);
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public PdfName getSubtype() {
        return subtype;
    }

    /**
     * 需要删除批注的类型；为 {@link PdfName#TEXT} 时还可按作者名过滤。
     *
     * @see PdfName
     */
    public void setSubtype(PdfName subtype) {
        this.subtype = subtype;
    }

}
