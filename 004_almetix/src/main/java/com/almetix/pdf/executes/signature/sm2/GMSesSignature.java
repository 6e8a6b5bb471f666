/*
 * Builds and parses a positional ASN.1 signature structure. `getGMToSignData` assembles a
 * seven-element to-sign sequence from the seal, time, hash, hash-algorithm label, certificate and
 * algorithm identifier. `getGMSesSignature` wraps that sequence with the signature value.
 * `getSignatureInfo` reverses both steps by reading elements at fixed indexes. The element order
 * in the builders and the indexes in the parser must stay in step; reordering either side breaks
 * parsing with `ClassCastException`s.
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
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * 基于SM2算法构造的电子印章签名数据对象
 *
 */
public class GMSesSignature {

    /**
     * 创建电子印章签名对象，此方法会将签名原文同签名后的数据一起封装到一个DERSequence对象中。
     *
     * @param toSignData               需要签名的SesSignedData签名原数据对象
     * @param encodeSignData           签名后的数据
     * @return 电子印章签名数据对象
     */
    public static DERSequence getGMSesSignature(ASN1Sequence toSignData, byte[] encodeSignData) throws IOException {
        // The result has exactly two elements, the to-sign sequence at index 0 and the signature
        // bit string at index 1, which is the layout `getSignatureInfo` expects.
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        asn1EncodableVector.add(toSignData);
        asn1EncodableVector.add(new DERBitString(encodeSignData));
        DERSequence signedData = new DERSequence(asn1EncodableVector);
        return signedData;
    }

    /**
     * 创建电子印章签名原文，此方法会将电子印章的数据及签名者的公钥证书信息同签名对象一起封装的一个ASN1Sequence对象中。
     * @param sealBinaryData    签章数据
     * @param timeStamp         当前的GMT时间
     * @param dataHash          原文的摘要数据
     * @param sigDataHash       原文摘要的算法标识字符串
     * @param certBytes         签名用的公钥证书的Der编码
     * @return 电子印章签名原文
     */
    public static DERSequence getGMToSignData(byte[] sealBinaryData, String timeStamp,
                                       byte[] dataHash, String sigDataHash, byte[] certBytes) throws IOException {
        // Elements are added in a fixed order: version, seal, time, hash, hash-algorithm label,
        // certificate, algorithm OID. This matches indexes 0 to 6 in the parser.
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        /** 签名版本号 */
        asn1EncodableVector.add(new ASN1Integer(2L));
        /** 签章对象数据 */
        ASN1InputStream asn1is = new ASN1InputStream(sealBinaryData);
        // Only the first ASN.1 object in `sealBinaryData` is read, and any trailing bytes are
        // ignored. The parser later casts this element to `ASN1Sequence`.
        asn1EncodableVector.add(asn1is.readObject());
        // The stream only wraps the given array, so closing it here just releases it after the
        // single read.
        asn1is.close();
        /** 时间戳数据  */
        asn1EncodableVector.add(new DERBitString(timeStamp.getBytes()));
        /** 原文的Hash */
        asn1EncodableVector.add(new DERBitString(dataHash));
        /** 原始签名文件的Hash的算法 */
        asn1EncodableVector.add(new DERIA5String(sigDataHash));
        /** 签名者用的证书  */
        DEROctetString deo = new DEROctetString(certBytes);
        // The certificate bytes are stored as an opaque octet string, not parsed as a certificate
        // structure.
        asn1EncodableVector.add(deo);
        /** 算法标识 */
        asn1EncodableVector.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
        /**  转构造 SesSignedData 对象 */
        DERSequence signedData = new DERSequence(asn1EncodableVector);
        // The time was stored with `getBytes()` in the platform default charset, and the parser
        // decodes it the same way.
        return signedData;
    }

    /**
     * 解析符合SES标准的签名数据
     * @param signData signData
     * @return sesSignatureStructure
     */
    public static SesSignatureStructure getSignatureInfo(byte[] signData) throws IOException {
        // Every cast below assumes the exact layout built by `getGMToSignData` and
        // `getGMSesSignature`; any other structure throws `ClassCastException` or an index error.
        ASN1Sequence sesSignedData = (ASN1Sequence)ASN1Primitive.fromByteArray(signData);
        /** 原始签名数据 */
        ASN1Sequence toSign = (ASN1Sequence)sesSignedData.getObjectAt(0);
        /** 签名结果   */
        DERBitString signature = (DERBitString)sesSignedData.getObjectAt(1);
        /** 版本信息   */
        ASN1Integer version = (ASN1Integer)toSign.getObjectAt(0);
        /** eseal 数据 */
        ASN1Sequence sesSealData = (ASN1Sequence)toSign.getObjectAt(1);
        // The seal is re-encoded from the parsed object rather than taken from the input, so
        // callers get a standalone encoding of just that element.
        byte[] eseal = sesSealData.getEncoded();
        /** 时间信息   */
        DERBitString timeInfo = (DERBitString)toSign.getObjectAt(2);
        /** 原文摘要数据 */
        DERBitString dataHash = (DERBitString)toSign.getObjectAt(3);
        /**  原文签名算法 */
        DERIA5String propertyInfo = (DERIA5String)toSign.getObjectAt(4);
        /**  签名公钥信息 */
        DEROctetString cert = (DEROctetString)toSign.getObjectAt(5);
        /**  签名算法标识 */
        ASN1ObjectIdentifier signAlogrithm = (ASN1ObjectIdentifier)toSign.getObjectAt(6);

        SesSignatureStructure ss = new SesSignatureStructure();
        // The re-encoded to-sign sequence is what the signature was computed over in
        // `MakeSM2Signature`, so it can be used for verification.
        ss.setToSign(toSign.getEncoded());
        ss.setSignature(signature.getBytes());
        // `intValue` truncates large integers; a structure from `getGMToSignData` yields 2.
        ss.setVersion(version.getValue().intValue());
        ss.setEseal(eseal);
        // Decoded with the platform default charset, matching `timeStamp.getBytes()` in the
        // builder.
        ss.setTimeInfo(new String(timeInfo.getBytes()));
        ss.setDataHash(dataHash.getBytes());
        ss.setPropertyInfo(propertyInfo.getString());
        ss.setCert(cert.getOctets());
        ss.setSignatureAlgorithm(signAlogrithm.getId());
        return ss;
    }
}
