/*
 * Abstract callback carrying a signSN string; subclasses act on the indirect reference handed to
 * execute.
 */
package com.almetix.pdf.core;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfIndirectReference;

import java.io.IOException;

public abstract class PdfSignatureApCallback {
  private String signSN;

  public String getSignSN() {
    return signSN;
  }

  public void setSignSN(String signSN) {
    this.signSN = signSN;
  }

  public abstract void execute(PdfIndirectReference n) throws DocumentException, IOException;
}
