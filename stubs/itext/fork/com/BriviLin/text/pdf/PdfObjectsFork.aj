/*
 * Stand-in for the small members the modified iText had on its PDF objects and iText 5.5.6 lacks:
 * PdfReader.removePdfObject, PdfDictionary.getKeyValSet, PdfAnnotation.setAppearanceGGP, PdfContentByte.add(byte[]),
 * Image.setRawData, the reference of every object a reader resolves (PdfObject.getIndRef, which 5.5.6 keeps only in
 * appendable readers), and PdfTemplate.getKGMatrix and PdfWriter.getKGImageReference (5.5.6's getMatrix and
 * getImageReference are not public).
 */
package com.BriviLin.text.pdf;

import java.util.Map;
import java.util.Set;

import com.BriviLin.text.Image;

privileged aspect PdfObjectsFork {

    /** drops an indirect object, so that it is not written */
    public void PdfReader.removePdfObject(int number) {
        xrefObj.set(number, null);
        if (partial) {
            xref[number * 2] = -1;
        }
    }

    /** the dictionary's entries, a live view */
    public Set<Map.Entry<PdfName, PdfObject>> PdfDictionary.getKeyValSet() {
        return hashMap.entrySet();
    }

    /** an appearance kept under /GGP instead of /AP: only iWebPDF shows it (MakeKGAnnotsVisible moves it to /AP) */
    public void PdfAnnotation.setAppearanceGGP(PdfName ap, PdfAppearance template) {
        PdfName ggp = new PdfName("GGP");
        PdfDictionary dic = getAsDict(ggp);
        if (dic == null) {
            dic = new PdfDictionary();
        }
        dic.put(ap, template.getIndirectReference());
        put(ggp, dic);
        if (form) {
            if (templates == null) {
                templates = new java.util.HashSet<PdfTemplate>();
            }
            templates.add(template);
        }
    }

    /** appends content-stream operators as they are */
    public void PdfContentByte.add(byte[] bytes) {
        content.append(bytes);
    }

    public void Image.setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public PdfArray PdfTemplate.getKGMatrix() {
        return matrix;
    }

    public PdfIndirectReference PdfWriter.getKGImageReference(PdfName name) {
        return getImageReference(name);
    }

    /** a resolved dictionary, array or stream knows its reference, whether the reader is appendable or not */
    after(PdfObject reference) returning(PdfObject object): execution(static PdfObject PdfReader.getPdfObject(PdfObject)) && args(reference) {
        if (object != null && reference.isIndirect() && object.getIndRef() == null
                && (object.isDictionary() || object.isArray() || object.isStream())) {
            object.setIndRef((PRIndirectReference) reference);
        }
    }
}
