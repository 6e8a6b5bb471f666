/*
 * Stand-in for the members the modified iText's PdfStamper had and iText 5.5.6 lacks: adding an annotation to a given
 * page dictionary (keeping the /P the caller set), un-marking an object for the append-mode writer, and the
 * part-by-part saving that writes the page contents stamped so far.
 */
package com.BriviLin.text.pdf;

import java.io.IOException;

privileged aspect PdfStamperFork {

    public void PdfStamper.addAnnotation(PdfAnnotation annotation, PdfDictionary page) {
        stamper.addAnnotation(annotation, page);
    }

    /** the opposite of markUsed: in append mode the object is not written again unless marked anew */
    public void PdfStamper.markUsedRemove(PdfDictionary dictionary) {
        if (stamper.append) {
            PdfIndirectReference ref = dictionary.getIndRef();
            if (ref != null) {
                stamper.marked.remove(ref.getNumber());
            }
        }
    }

    /**
     * writes the contents stamped on the pages so far and frees their buffers; a page stamped again later gets a
     * new layer. The reader's pages are kept (releasing them would lose edits not yet written).
     */
    public void PdfStamper.prePageClose(boolean releaseXObjectsAndPagesInfo) throws IOException {
        stamper.alterContents();
        stamper.pagesToContent.clear();
    }
}
