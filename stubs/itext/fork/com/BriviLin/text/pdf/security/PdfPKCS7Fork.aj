/*
 * Stand-in for the member the modified iText's PdfPKCS7 had and iText 5.5.6 lacks: getDigest, the signer's signature
 * value.
 */
package com.BriviLin.text.pdf.security;

privileged aspect PdfPKCS7Fork {

    public byte[] PdfPKCS7.getDigest() {
        return digest;
    }
}
