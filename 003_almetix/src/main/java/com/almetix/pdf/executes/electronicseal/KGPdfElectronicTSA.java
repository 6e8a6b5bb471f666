/*
 * Adds a timestamp time string and a timestamp certificate stream to a seal annotation. The values
 * come from setTSA strings or from an IElecTSA queried with the hash, and both are Base64 text
 * that is decoded before writing. Once one execute call has produced both the PdfString and the
 * reference, they are cached. Later calls on the same instance reuse them without asking the
 * source again, so each annotation gets the same timestamp.
 */
package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;

import java.io.IOException;

/**
 * 电子签名时间戳规范签名
 */
public class KGPdfElectronicTSA extends KGPdfElectronicExecute {

    @Deprecated
    public void setRSA(String tSTime, String tSCert) {
        this.tSCert = tSCert;
        this.tSTime = tSTime;
    }

    private String tSTime;

    private String tSCert;

    private IElecTSA elecTSA;

    /**
     * 时间对应的字符串
     */
    private PdfString str_tsTime;
    /**
     * 证书对应的引用
     */
    private PdfIndirectReference ref_tsCert;

    /**
     * 设置时间戳和证书
     *
     * @param tSCert 证书
     * @param tSTime 时间
     */
    public void setTSA(String tSTime, String tSCert) {
        this.tSCert = tSCert;
        this.tSTime = tSTime;
    }

    public void setTSA(IElecTSA elecTSA) {
        this.elecTSA = elecTSA;
    }

    @Override
    public void execute(PdfStamper kgPdfStamper, PdfAnnotation annotation, int pagen, String hash) {
        // Both cached values are needed to reuse; if only one was produced, the next call takes
        // the else branch again and re-queries elecTSA.
        if (str_tsTime != null && ref_tsCert != null) {
            annotation.put(new PdfName("TSTime"),
                    str_tsTime);
            annotation.put(new PdfName("TSCert"),
                    ref_tsCert);
        } else {
            KGBase64 kgBase64 = new KGBase64();
            // Values from elecTSA overwrite any strings given through setTSA.
            if (elecTSA != null) {
                elecTSA.sendTsaRequest(hash);
                tSTime = elecTSA.getTSTime();
                tSCert = elecTSA.getTSCert();
            }
            if (tSTime != null) {
                // The decoded bytes become the TSTime string as they are.
                str_tsTime = new PdfString(kgBase64.decode(tSTime));//时间戳
                annotation.put(new PdfName("TSTime"),
                        str_tsTime);
            }
            if (tSCert != null) {
                byte[] cert = kgBase64.decode(tSCert);//证书
                PdfStream rsatt = new PdfStream(cert);
                // Length is set to the decoded byte count, for example 1,200 for a 1,200-byte
                // certificate.
                rsatt.put(PdfName.LENGTH, new PdfNumber(cert.length));
                try {
                    PdfIndirectObject rsarrr = kgPdfStamper.getWriter().addToBody(rsatt);
                    ref_tsCert = rsarrr.getIndirectReference();
                    annotation.put(new PdfName("TSCert"),
                            ref_tsCert);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
