/*
 * Abstract holder of a signature serial string, whose subclasses implement execute to act on the
 * indirect reference passed in.
 */
package com.almetix.pdf.core;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfIndirectReference;

import java.io.IOException;

/**
 * 签章外观回调
 */
public abstract class PdfSignatureApCallback {

    private String signSN;

    public String getSignSN() {
        return signSN;
    }

    public void setSignSN(String signSN) {
        this.signSN = signSN;
    }

    /**
     * Implementations may throw DocumentException or IOException.
     */
    public abstract void execute(PdfIndirectReference reference) throws DocumentException, IOException;
}
