/*
 * Holds the parts of an electronic seal signature and DER-encodes them as an ASN.1 SEQUENCE with
 * the bundled Bouncy Castle ASN.1 classes. buildGbASN1 and buildGmASN1 read the instance fields,
 * so toSign and signature, and for the GB form also cert, must be set through the setters first.
 * The static getToSignData and getSesSignature build similar sequences from their arguments alone.
 * Encoding errors in the instance builders come out as RuntimeException.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

public class SesSignature {

    private TbsSign toSign;

    private byte[] cert;

    private String signatureAlgID;

    private byte[] signature;

    private String timeStamp;

    /**
     * Written as the algorithm element by buildGbASN1 and getSesSignature.
     */
    private static final String SIGN_ALGORITHM_OID = "1.2.156.10197.1.501";

    /**
     * Encodes four elements in order: the GB form of toSign, cert as an OCTET STRING, the
     * algorithm OID and signature as a BIT STRING. signatureAlgID and timeStamp are not written.
     */
    public byte[] buildGbASN1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        try {
            v.add(toSign.buildGbASN1Sequence());
            v.add(new DEROctetString(cert));
            v.add(new ASN1ObjectIdentifier(SIGN_ALGORITHM_OID));
            v.add(new DERBitString(signature));
            DERSequence derSequence = new DERSequence(v);
            return derSequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国办签章错误");
        }
    }

    /**
     * Encodes two elements: the GM form of toSign and signature as a BIT STRING with zero pad
     * bits. No cert or OID is written.
     */
    public byte[] buildGmASN1() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        try {
            v.add(toSign.buildGmASN1Sequence());
            v.add(new DERBitString(this.signature, 0));
            DERSequence derSequence = new DERSequence(v);
            return derSequence.getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("组装国密签章错误");
        }
    }

    /**
     * Writes the same four elements as buildGbASN1, but takes a sequence that is already built. A
     * non-null timeStamp adds a fifth BIT STRING element; a null one leaves four.
     */
    public static DERSequence getSesSignature(ASN1Sequence tbsSign, byte[] cert_SEQ, byte[] signature, byte[] timeStamp) throws IOException {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbsSign);
        v.add(new DEROctetString(cert_SEQ));
        v.add(new DERObjectIdentifier(SIGN_ALGORITHM_OID));
        v.add(new DERBitString(signature));
        if (timeStamp != null) {
            v.add(new DERBitString(timeStamp));
        }
        return new DERSequence(v);
    }

    /**
     * 签章数据类型(ToSign)
     */
    public static DERSequence getToSignData(byte[] rsaHash, String signTime, byte[] cert_P7, String keyAttr) throws IOException {
        ASN1EncodableVector v7 = new ASN1EncodableVector();
        // The first element is the INTEGER 4.
        ASN1Integer asn1Integer = new ASN1Integer(4L);
        v7.add(asn1Integer);
        // rsaHash must already be DER-encoded; only its first ASN.1 object is read, and it becomes
        // the second element.
        ASN1InputStream input = new ASN1InputStream(rsaHash);
        ASN1Primitive objSign = input.readObject();
        input.close();
        v7.add(objSign);
        // signTime must be in GeneralizedTime text form for DERGeneralizedTime to accept it.
        DERGeneralizedTime time = new DERGeneralizedTime(signTime);
        v7.add(time);
        v7.add(new DERBitString(cert_P7));
        v7.add(new DERIA5String(keyAttr));
        DERSequence toSign = new DERSequence(v7);
        return toSign;
    }


    public TbsSign getToSign() {
        return toSign;
    }


    public void setToSign(TbsSign toSign) {
        this.toSign = toSign;
    }


    public byte[] getCert() {
        return cert;
    }


    public void setCert(byte[] cert) {
        this.cert = cert;
    }


    public String getSignatureAlgID() {
        return signatureAlgID;
    }


    public void setSignatureAlgID(String signatureAlgID) {
        this.signatureAlgID = signatureAlgID;
    }


    public byte[] getSignature() {
        return signature;
    }


    public void setSignature(byte[] signature) {
        this.signature = signature;
    }


    public String getTimeStamp() {
        return timeStamp;
    }


    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

}
