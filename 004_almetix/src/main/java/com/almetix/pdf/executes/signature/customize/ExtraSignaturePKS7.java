/*
 * Attaches extra signing data to a PDF form field as a nested dictionary: `sealSig` inside the
 * field's `KG` dictionary. The two setters must run before `execute` for their data to be
 * included. `setEncodedSig` stores a Base64 text form of the signature as UTF-16LE bytes.
 * `setCert` stores the certificate's encoded bytes. `execute` writes each non-null value as a
 * separate PDF stream and always adds a sign time.
 */
package com.almetix.pdf.executes.signature.customize;

import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.signature.KGPdfSignaureExecute;

import java.io.UnsupportedEncodingException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Date;

/**
 * 将签名数据及证书作为附加的签名对象写入PDF域的KG字典中。
 */
public class ExtraSignaturePKS7 extends KGPdfSignaureExecute {
    /** 经Base64编码并转为UTF-16LE字节的签名数据。 */
    private byte[] encodedSig = null;
    /** 证书的编码数据。 */
    private byte[] certBytes  = null;

    /**
     * 将签名数据、证书及签名时间附加到域的KG字典中。
     * @param stamp PdfStamper对象。
     * @param appearance 需要附加签名动态数据的域。
     * @param postion 位置参数（此实现中未使用）。
     */
    @Override
    public void execute(PdfStamper stamp, PdfFormField appearance, int postion) {
        try {
            PdfWriter writer = stamp.getWriter();
            PdfIndirectObject obj = null;

            PdfDictionary scb = new PdfDictionary();
            if (null != encodedSig) {
                // The length is added as its own indirect object so that the stream's length entry
                // can refer to it rather than hold it inline.
                obj = writer.addToBody(new PdfNumber(encodedSig.length));
                PdfStream stream = new PdfStream(encodedSig);
                stream.put(KGElectronicSealName.STRLEN, obj.getIndirectReference());
                obj = writer.addToBody(stream);
                // Only a reference goes into the dictionary; the stream body itself was written to
                // the document body by `addToBody`.
                scb.put(new PdfName("certSignMsg6"), obj.getIndirectReference());
            }
            if (null != certBytes) {
                obj = writer.addToBody(new PdfNumber(certBytes.length));
                PdfStream stream = new PdfStream(certBytes);
                stream.put(KGElectronicSealName.STRLEN, obj.getIndirectReference());
                obj = writer.addToBody(stream);
                scb.put(new PdfName("certContext"), obj.getIndirectReference());
            }
            // The sign time is written even when neither setter was called, so the dictionary is
            // never empty.
            scb.put(new PdfName("signTime"), new PdfString(KGDateUtils.dateTime(new Date())));
            // An existing `KG` dictionary is reused so its other entries survive; a new one is
            // created and attached only when the field has none.
            PdfDictionary vri = appearance.getAsDict(new PdfName("KG"));
            if (null == vri) {
                vri = new PdfDictionary();
                appearance.put(new PdfName("KG"), vri);
            }
            // Any earlier `sealSig` entry in the same `KG` dictionary is replaced.
            vri.put(new PdfName("sealSig"), scb);
        } catch (Exception e) {
            // Checked exceptions such as `IOException` from `addToBody` are rethrown unchecked,
            // because `execute` declares none.
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置外部签名后的二进制数据，保存时先进行Base64编码，再转为UTF-16LE字节。
     * @param encodedSig 对待签名数据使用私钥签名后的二进制数据。
     */
    public void setEncodedSig(byte[] encodedSig) {
        if (null == encodedSig)
            throw new IllegalArgumentException("签名数据不能为空（encodedSig）.");
        try {
            // Each character of the encoded text becomes two bytes, so a 4-character encoded
            // string is stored as 8 bytes.
            this.encodedSig = new KGBase64().encode(encodedSig).getBytes("UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将公钥证书设置到附加的签名对象中。
     * @param cert 需要附加的公钥证书。
     * @throws CertificateEncodingException 如果在获取证书编码值的时候有错误。
     */
    public void setCert(Certificate cert) throws CertificateEncodingException {
        // A null certificate fails here with a `NullPointerException`, since there is no explicit
        // check as in `setEncodedSig`.
        this.certBytes = cert.getEncoded();
    }
}
