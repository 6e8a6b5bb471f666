/*
 * Removes signature fields from the AcroForm field list, either every field of type /Sig or only
 * those whose embedded property stream names the configured seal, and also removes the matching
 * widget annotation from each field's page. In by-name mode, execute reads the KGPROPERTY stream
 * of each signature field, base64-decodes it with a custom alphabet, RC4-decrypts it with a fixed
 * key, parses the result as XML and compares its SignatureName with signName. Calling setSignName
 * switches the object from DELALL to DELBYNAME. After one pass over the fields, execute removes
 * itself from the shared execute list, so setKGHummderExecutes must be called first.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.List;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public class DeleteSignature extends KGExecute {
    /**
     * DELALL removes every signature field, and DELBYNAME removes only fields whose decrypted
     * SignatureName equals signName.
     */
    private enum DelSignType{
        DELALL,DELBYNAME
    }
    /**
     * execute removes this object from this list once it has walked the whole field array, and it
     * never reads pagen.
     */
    private List<KGExecute> exes = null;
    private String signName;
    private DelSignType delSignType = DelSignType.DELALL;

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
            throws DocumentException, IOException {
        // 遍历文档所有页面的域，删除签名域
        PdfDictionary acroForm = pdfReader.getAcroForm();
        PdfArray fields = acroForm == null ? null : acroForm.getAsArray(PdfName.FIELDS);
        // Because the loop re-checks fields for null, a document with no AcroForm or no FIELDS
        // array changes nothing in the PDF.
        for (int i = 0; fields != null && i < fields.size(); i++) {
            PRIndirectReference priRef = (PRIndirectReference) fields.getPdfObject(i);
            PdfDictionary item = (PdfDictionary) PdfReader.getPdfObject(priRef);
            PdfName ft = item.getAsName(PdfName.FT);
            PdfString item_t = item.getAsString(PdfName.T);
            PRStream kgPropertyStream = (PRStream) item.getAsStream(new PdfName("KGPROPERTY"));
            // The name's string form includes the leading slash, so only fields of type /Sig
            // match.
            if ("/Sig".equals(ft.toString())) {  //   签名域
                if(delSignType == DelSignType.DELBYNAME){
                    //判断是否是要删除的印章名称
                    if (kgPropertyStream == null)
                        continue;
                    // The stream holds base64 text. After decoding, the bytes are RC4-decrypted
                    // and read as XML in the platform charset.
                    byte[] data = PdfReader.getStreamBytes(kgPropertyStream);
                    KGBase64 base64 = new KGBase64();
                    base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
                    byte[] encData = base64.decode(new String(data));
                    RC4Engine rc4Engine = new RC4Engine();
                    KeyParameter keyParams = new KeyParameter("RC4-KEY-PLACEHOLDER".getBytes());
                    rc4Engine.init(false, keyParams);
                    byte[] temp = new byte[encData.length];
                    rc4Engine.processBytes(encData, 0, encData.length, temp, 0);
                    rc4Engine.reset();
                    String propertyXml = new String(temp);
                    Document document = null;
                    try {
                        document = DocumentHelper.parseText(propertyXml);
                    } catch (org.dom4j.DocumentException e) {
                        throw new DocumentException(e);
                    }
                    Node SignatureNameNode = document.selectSingleNode("/KGSignaturePDF/SignatureName");
                    // The match is exact and case-sensitive, and any mismatch keeps the field.
                    if(!signName.equals(SignatureNameNode.getText())){
                        continue;
                    }
                }
                // i-- re-visits the slot the next field shifted into. For example, removing index
                // 2 of 5 moves the old index 3 to index 2, and i-- followed by i++ checks index 2
                // again.
                fields.remove(i--); // 删除签名域
                // Marking the AcroForm and catalog used makes the stamper write out the shortened
                // field list.
                pdfStamper.markUsed(acroForm);
                pdfStamper.markUsed(pdfReader.getCatalog());
                // 删除域的外观
                PdfDictionary page = item.getAsDict(PdfName.P);
                PdfArray annots = page.getAsArray(PdfName.ANNOTS);
                if (annots == null)
                    continue;
                for (int k = 0; k < annots.size(); k++) {
                    PdfDictionary annot = annots.getAsDict(k);
                    PdfString t = annot.getAsString(PdfName.T);
                    if (t != null && item_t.toString().equals(t.toString())) {
                        // Only the first annotation with the same title is removed, because of the
                        // break that follows.
                        annots.remove(k--);
                        pdfStamper.markUsed(annots);
                        pdfStamper.markUsed(page);
                        break;
                    }
                }
            }
        }
        exes.remove(this);
    }

    @Override
    public void setKGHummderExecutes(List<KGExecute> exes) {
        this.exes = exes;
    }

    public String getSignName() {
        return signName;
    }

    /**
     * Setting a name switches to by-name mode, and nothing on this object switches back to DELALL.
     */
    public void setSignName(String signName) {
        this.delSignType = DelSignType.DELBYNAME;
        this.signName = signName;
    }
}
