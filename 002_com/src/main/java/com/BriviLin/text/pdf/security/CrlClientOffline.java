package com.BriviLin.text.pdf.security;

import com.BriviLin.text.ExceptionConverter;

import java.security.cert.CRL;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Supplies CRLs held in memory instead of fetching them; either constructor stores exactly one
 * encoded CRL.
 */
public class CrlClientOffline implements CrlClient {
    /** The CRL bytes. */
    private ArrayList<byte[]> crls = new ArrayList<byte[]>();
    
    /**
     * Creates a CRL CLient from a byte array. 
     * @param crlEncoded the CRL bytes
     */
    public CrlClientOffline(byte[] crlEncoded) {
        crls.add(crlEncoded);
    }
    
    /**
     * Creates a CRL CLient from an X509CRL object.
     * @param crl the CRL, encoded and stored as bytes
     */
    public CrlClientOffline(CRL crl) {
        try {
            // Only an X509CRL can be encoded; a failed cast or an encoding error is rethrown
            // unchecked through ExceptionConverter.
            crls.add(((X509CRL)crl).getEncoded());
        }
        catch (Exception e) {
            throw new ExceptionConverter(e);
        }
    }
    
    /**
     * Gets the CRL bytes that were passed to the constructor, on every call
     * and regardless of the certificate and URL.
     * @see com.BriviLin.text.pdf.security.CrlClient#getEncoded(java.security.cert.X509Certificate, java.lang.String)
     */
    public Collection<byte[]> getEncoded(X509Certificate checkCert, String url) {
        // Returns the internal list itself, so every caller shares the same instance.
        return crls;
    }
}
