/*
 * Base type for steps that each add data to one seal annotation, given the stamper, page number
 * and document hash.
 */
package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfStamper;

abstract public class KGPdfElectronicExecute {

    abstract public void execute(PdfStamper kgPdfStamper, PdfAnnotation annotation, int pagen, String hash);

}
