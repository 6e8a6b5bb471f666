/*
 * Declares one hook that subclasses implement to add entries to a signature field for a page.
 */
package com.almetix.pdf.executes.signature;

import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfStamper;

/**
 * 扩展签名额外步骤
 */
public abstract class KGPdfSignaureExecute {

    public abstract void execute(PdfStamper pdfStamper, PdfFormField sigField,int pagen);

}
