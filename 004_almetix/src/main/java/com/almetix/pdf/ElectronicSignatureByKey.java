/*
 * Attaches an externally produced signature and certificate to electronic seal annotations in two
 * passes. First, execute is called for each seal annotation and records its page and id plus the
 * first hash it receives; that list can be saved as a Base64 JSON keep string and restored. Later,
 * setSig supplies signature and certificate, and the RewriteSig from getRewriteSig, run as a
 * KGExecute over the pages, finds each recorded annotation by id and attaches both values as PDF
 * streams. RewriteSig is an inner class reading this instance's entries, signature and
 * certificate, so these must be set before it runs.
 */
package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almetix.authorization.AuthorizationType;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ElectronicSignatureByKey extends KGPdfElectronicExecute {
    private String hash;
    private JSONArray signatureEntries = new JSONArray();
    private String signature;
    private String certificate;

    @Override
    public void execute(PdfStamper stamper, PdfAnnotation annotation, int pagen, String hash) {
        // Only the first hash is kept; later calls add entries but leave it unchanged.
        if (this.hash == null) {
            this.hash = hash;
        }

        String ida = annotation.get(new PdfName("id")).toString();
        JSONObject s = new JSONObject();
        s.put("page", pagen);
        s.put("id", ida);
        // Entries are appended in call order and duplicates are kept.
        signatureEntries.add(s);
    }

    public String getHash() {
        return hash;
    }


    public String getKeepData() {
        KGBase64 kgBase64 = new KGBase64();
        String json = signatureEntries.toJSONString();
        try {
            json = kgBase64.encode(json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return json;
    }

    public void setKeepData(String keepData) {
        KGBase64 kgBase64 = new KGBase64();
        String json = null;
        try {
            json = new String(kgBase64.decode(keepData), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // Replaces any entries recorded by execute with the restored list.
        signatureEntries = JSON.parseArray(json);
    }

    public void setSig(String signature, String certificate) {
        this.signature = signature;
        // A bare Base64 body gets PEM header and footer lines; text already containing BEGIN
        // CERTIFICATE is stored unchanged. certificate must not be null.
        if (certificate.indexOf("BEGIN CERTIFICATE") == -1) {
            this.certificate = "-----BEGIN CERTIFICATE-----\n" + certificate + "\n-----END CERTIFICATE-----\n";
        } else {
            this.certificate = certificate;
        }
    }

    public RewriteSig getRewriteSig() {
        return new RewriteSig();
    }

    /**
     * hasAuth = true makes doExecute skip the license check for this class.
     */
    @AuthorizationType(hasAuth = true)
    class RewriteSig extends KGExecute {
        private Map<Integer, String> pageIds = new HashMap<Integer, String>();

        public RewriteSig() {
        }

        @Override
        protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
            super.before(reader, stamper);
            if (signatureEntries == null) {
                return;
            }
            for (int i = 0; i < signatureEntries.size(); i++) {
                JSONObject signatureEntry = signatureEntries.getJSONObject(i);
                int page = signatureEntry.getIntValue("page");
                String id = signatureEntry.getString("id");

                if (pageIds.containsKey(page)) {
                    String ids = pageIds.get(page);
                    // Ids on one page are joined with ';', so entries page 1 id a, page 1 id b,
                    // page 2 id c give {1: "a;b", 2: "c"}; the split in execute relies on ids not
                    // containing ';'.
                    pageIds.put(page, ids + ";" + id);
                } else {
                    pageIds.put(page, id);
                }
            }
        }

        @Override
        protected void execute(PdfReader reader, PdfStamper stamper, int pagen) throws DocumentException, IOException {
            String ids = pageIds.get(pagen);
            // Pages with no recorded seal are skipped.
            if (ids == null) return;
            String[] strings = ids.split(";");
            for (String id : strings) {
                applySignatureToAnnotations(reader, stamper, pagen, id);
            }
        }

        /**
         * 执行电子签章操作
         *
         * @param reader 文档读取器
         * @param stamper 文档印章
         * @param pagen  文档页码
         * @param id     印章id
         * @throws DocumentException
         * @throws IOException
         */
        private void applySignatureToAnnotations(PdfReader reader, PdfStamper stamper, int pagen, String id) throws DocumentException, IOException {
            PdfDictionary pg = reader.getPageN(pagen);
            PdfArray annots = pg.getAsArray(PdfName.ANNOTS);

            if (annots == null) return;

            for (int i = 0; i < annots.size(); i++) {
                PdfDictionary annot = annots.getAsDict(i);
                // Matching is by the annotation's custom id string, and every annotation on the
                // page with that id receives the streams.
                PdfString _id = annot.getAsString(new PdfName("id"));
                if (_id != null && _id.toString().equals(id)) {
                    //电子印章签名
                    if (signature != null) {
                        // Both values are stored as UTF-16LE bytes in new indirect stream objects
                        // that the annotation refers to by reference.
                        byte[] b = signature.getBytes("UTF-16LE");
                        PdfStream sig = new PdfStream(b);
                        PdfIndirectObject ind = stamper.getWriter().addToBody(sig);
                        annot.put(new PdfName("certSignMsg"), ind.getIndirectReference());
                    }
                    //证书内容
                    if (certificate != null) {
                        byte[] b = certificate.getBytes("UTF-16LE");
                        PdfStream sig = new PdfStream(b);
                        PdfIndirectObject ind = stamper.getWriter().addToBody(sig);
                        annot.put(new PdfName("certContext"), ind.getIndirectReference());
                    }
                    // Marks the changed annotation so the stamper writes the modified dictionary
                    // out.
                    stamper.markUsed(annot);
                }
            }
        }
    }
}
