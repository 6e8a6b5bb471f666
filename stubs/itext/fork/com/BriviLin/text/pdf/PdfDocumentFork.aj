/*
 * Stand-in for the members the modified iText's PdfDocument and Document had and iText 5.5.6 lacks: the indentation,
 * the current height, allowNewpage (no page break while a page event writes the footer) and
 * Document.getCurrentHeight (the absolute y of the writing position).
 */
package com.BriviLin.text.pdf;

import com.BriviLin.text.DocListener;
import com.BriviLin.text.Document;

privileged aspect PdfDocumentFork {

    public boolean PdfDocument.allowNewpage = true;

    public PdfDocument.Indentation PdfDocument.getIndentation() {
        return indentation;
    }

    public void PdfDocument.setIndentation(PdfDocument.Indentation indentation) {
        this.indentation = indentation;
    }

    public void PdfDocument.setCurrentHeight(float currentHeight) {
        this.currentHeight = currentHeight;
    }

    public float Document.getCurrentHeight() {
        if (this instanceof PdfDocument) {
            return ((PdfDocument) this).getVerticalPosition(false);
        }
        for (DocListener listener : listeners) {
            if (listener instanceof PdfDocument) {
                return ((PdfDocument) listener).getVerticalPosition(false);
            }
        }
        return top();
    }

    boolean around(PdfDocument document): execution(boolean PdfDocument.newPage()) && this(document) {
        return document.allowNewpage ? proceed(document) : false;
    }
}
