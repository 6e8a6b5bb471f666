/*
 * Visits one page's annotations and, for each seal annotation, computes a document hash matching
 * that seal's protocol version and hash type. It hands the hash to every registered aspect.
 * Version 10 hashes and all other SHA-1 hashes are cached separately in strMd5_10 and strMd5_6.
 * Each is computed at most once per instance, however many seals or pages are processed.
 */
package com.almetix.pdf.executes.electronicseal.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.executes.electronicseal.KGDefaultMessageDigest;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 电子签章加固
 */
public class PdfElecWriter extends KGExecute {

    /**
     * Default digest; setMessageDigest has no effect on a hash that is already cached.
     */
    private KGMessageDigest messageDigest = new KGDefaultMessageDigest();

    private String strMd5;

    private String strMd5_6;
    private String strMd5_10;

    @Override
    protected void execute(PdfReader reader, PdfStamper kgPdfStamper, int cur) throws DocumentException, IOException {

        PdfDictionary page = reader.getPageN(cur);
        PdfArray annots = page.getAsArray(PdfName.ANNOTS);
        if (annots != null) {
            // Walks annotations from last to first.
            for (int i = annots.size() - 1; i >= 0; i--) {
                PdfDictionary annot = annots.getAsDict(i);
                if (annot != null
                        && KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))) {

                    // Reset so a seal with a non-SHA-1 hash type passes null instead of the
                    // previous seal's hash.
                    strMd5 = null;
                    PdfDictionary info = annot.getAsDict(PdfName.INFO);
                    // A missing info dictionary is treated as empty, so both version and hash type
                    // are absent and the non-version-10 SHA-1 path is used.
                    if (info == null) {
                        info = new PdfDictionary();
                    }
                    if (info != null) {
                        PdfNumber proversionPdfNumber = info.getAsNumber(KGElectronicSealName.PROVERSION);
                        PdfNumber hashTypePdfNumber = info.getAsNumber(KGElectronicSealName.HASH_TYPE);
                        if (hashTypePdfNumber == null
                                || hashTypePdfNumber.intValue() == KGElectronicSealName.HASH_TYPE_SHA1.intValue()) {//默认是 SHA1类型
                            if (proversionPdfNumber != null
                                    && proversionPdfNumber.intValue() == 10) {//如果是 版本号是10

                                // Computed once; a page with three version 10 seals triggers one
                                // calculation.
                                if (strMd5_10 == null) {
                                    strMd5_10 = KGPdfUtils.calculatePdfDoc104Elec(reader, messageDigest);
                                }
                                strMd5 = strMd5_10;
                            }
                            else {
                                if (strMd5_6 == null) {
                                    // This result is hex-encoded here, while the version 10
                                    // calculation already returns a string.
                                    strMd5_6 = new String(Hex.encode(KGPdfUtils.calculatePdfHash4Elec(reader, messageDigest)));
                                }
                                strMd5 = strMd5_6;
                            }
                        }
                    }
                    // Aspects run in the order they were added, each getting the same hash, which
                    // may be null.
                    if (executes != null) {
                        for (PdfElecWriterAspect pdfElectronicExecute : executes) {
                            pdfElectronicExecute.execute(reader, kgPdfStamper, annot, cur, strMd5);
                        }
                    }

                }
            }
        }
    }

    /**
     * Null until the first addExtraExecute call, in which case execute runs no aspects.
     */
    private List<PdfElecWriterAspect> executes;

    public void addExtraExecute(PdfElecWriterAspect pdfElecWriterAspect) {
        if(executes == null){
            executes = new ArrayList<PdfElecWriterAspect>();
        }
        executes.add(pdfElecWriterAspect);
    }

    public KGMessageDigest getMessageDigest() {
        return messageDigest;
    }

    public void setMessageDigest(KGMessageDigest messageDigest) {
        this.messageDigest = messageDigest;
    }
}
