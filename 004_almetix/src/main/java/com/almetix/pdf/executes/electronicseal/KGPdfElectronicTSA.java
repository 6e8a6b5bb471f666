/*
 * Attaches a timestamp time and certificate to a seal annotation under TSTime and TSCert. The
 * values come either from setTSA(time, cert) as Base64 strings or from an IElecTSA client, which
 * execute queries with signParam. Once both the time string and the certificate stream reference
 * have been built, later calls reuse them without writing again or contacting the client.
 */
package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 实现的功能：时间戳加盖在章内
 */
public class KGPdfElectronicTSA extends KGPdfElectronicExecute {
    /**
     * Base64 text. tsTime is decoded to raw bytes for the PdfString, and tsCert is decoded into
     * the stream body.
     */
    private String tsTime;
    private String tsCert;
    private IElecTSA tsaClient;
    private PdfString tsTimeString;
    private PdfIndirectReference tsCertRef;

    @Deprecated
    public void setRSA(String tsTime, String tsCert) {
        this.tsCert = tsCert;
        this.tsTime = tsTime;
    }

    public void setTSA(String tsTime, String tsCert) {
        this.tsCert = tsCert;
        this.tsTime = tsTime;
    }

    /**
     * 设置IElecTSA接口，在外部实现获取时间戳
     * @param tsaClient {@code IElecTSA}接口
     */
    public void setTSA(IElecTSA tsaClient) {
        this.tsaClient = tsaClient;
    }

    /**
     * 实现时间戳
     * @param pdfStamper    文档写实体
     * @param pdfAnnotation    文档注释
     * @param pageIndex 签章的页数
     * @param signParam 要签章的数据
     */
    @Override
    public void execute(PdfStamper pdfStamper, PdfAnnotation pdfAnnotation,
                        int pageIndex, String signParam) {
        // The cache is used only when both parts exist. If one is missing, the next call builds
        // again and queries the client again.
        if (this.tsTimeString != null && this.tsCertRef != null) {
            pdfAnnotation.put(new PdfName("TSTime"), this.tsTimeString);
            pdfAnnotation.put(new PdfName("TSCert"), this.tsCertRef);
            return;
        }

        KGBase64 kGBase64 = new KGBase64();
        if (this.tsaClient != null) {
            // The request must come before the getters, which return what this request produced.
            this.tsaClient.sendTsaRequest(signParam);
            this.tsTime = this.tsaClient.getTSTime();
            this.tsCert = this.tsaClient.getTSCert();

            // A certificate from the client is wrapped as PEM, encoded as UTF-16LE, padded with
            // zeros to twice its length, and re-encoded as Base64. A 10-character PEM gives 20
            // bytes, then 40 with 20 trailing zeros.
            String certPem = "-----BEGIN CERTIFICATE-----\n" + this.tsCert
                    + "\n-----END CERTIFICATE-----\n";
            try {
                byte[] tmp = certPem.getBytes("UTF-16LE");
                byte[] tmp2 = new byte[tmp.length * 2];
                System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
                this.tsCert = kGBase64.encode(tmp2);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        if (this.tsTime != null) {
            // Without a client and without setTSA, tsTime is null and no TSTime is written.
            this.tsTimeString = new PdfString(kGBase64.decode(this.tsTime));
            pdfAnnotation.put(new PdfName("TSTime"), this.tsTimeString);
        }
        if (this.tsCert != null) {
            byte[] tmp = kGBase64.decode(this.tsCert);
            PdfStream pdfstream = new PdfStream(tmp);
            // Length is set explicitly to the decoded byte count.
            pdfstream.put(PdfName.LENGTH, new PdfNumber(tmp.length));

            try {
                this.tsCertRef = pdfStamper.getWriter()
                        .addToBody(pdfstream).getIndirectReference();
                pdfAnnotation.put(new PdfName("TSCert"), this.tsCertRef);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
