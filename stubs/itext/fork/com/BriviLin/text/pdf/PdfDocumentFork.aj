/*
 * Stand-in for the members the modified iText's PdfDocument and Document had and iText 5.5.6 lacks: the indentation,
 * the current height, allowNewpage (no page break while a page event writes the footer) and
 * Document.getCurrentHeight (the absolute y of the writing position). While allowNewpage is false, the page's bottom
 * is the lower bound for tables, so that a footer table fills the bottom margin. The lines written so far are put on the page
 * before the indentation or the writing position changes, so that a page event's header and footer stand where it
 * wrote them.
 */
package com.BriviLin.text.pdf;

import com.BriviLin.text.DocListener;
import com.BriviLin.text.Document;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.ExceptionConverter;

privileged aspect PdfDocumentFork {

    public boolean PdfDocument.allowNewpage = true;

    public PdfDocument.Indentation PdfDocument.getIndentation() {
        return indentation;
    }

    public void PdfDocument.setIndentation(PdfDocument.Indentation indentation) {
        writeLines();
        this.indentation = indentation;
    }

    /** moves the writing position to currentHeight below the top of the page */
    public void PdfDocument.setCurrentHeight(float currentHeight) {
        writeLines();
        float height = indentTop() - pageSize.getTop() + currentHeight;
        text.moveText(0, this.currentHeight - height);
        this.currentHeight = height;
    }

    private void PdfDocument.writeLines() {
        try {
            flushLines();
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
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

    /** while no new page is allowed (a page event writes the footer in the bottom margin), tables may fill the page down to its bottom */
    float around(PdfDocument document): execution(float PdfDocument.indentBottom()) && this(document) {
        return document.allowNewpage ? proceed(document) : document.pageSize.getBottom();
    }
}
