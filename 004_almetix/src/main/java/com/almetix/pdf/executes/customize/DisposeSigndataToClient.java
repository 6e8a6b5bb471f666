/*
 * Converts an ECC signature between DER form and a Base64 text record that also carries the
 * signer's public key and certificate. spellSignadata parses the certificate, takes the public
 * point coordinates, normalises r and s, joins them as "ECC r|s@x|y|256&certificate&BASE64_NO" and
 * Base64-encodes the whole text. dismantleSigndata decodes such a record and rebuilds only the DER
 * sequence of r and s. Each number in the record is a 64-byte buffer whose last 32 bytes hold the
 * big-endian value and whose first 32 bytes are zero. Both methods encode those fields with the
 * same alternate KGBase64 table.
 */
package com.almetix.pdf.executes.customize;

import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.utils.Asn1Utils;

import java.io.IOException;
import java.math.BigInteger;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;

/** 将KG格式的签名数据（Base64）转换成标准的签名数据
 */
public class DisposeSigndataToClient {

    /**
     * 将KG签名数据和用户证书信息拼接成KG通用格式的签名验证串
     */
    public static byte[] spellSignadata(String UserCertBase64, byte[] bs) throws IOException {
        // The result is the record text Base64-encoded with the alternate table, returned as the
        // bytes of that text.
        KGBase64 kgBase64 = new KGBase64();
        // Wraps the certificate Base64 in PEM markers with no line breaks; it is appended to the
        // record unchanged.
        String ent = "-----BEGIN CERTIFICATE-----" + UserCertBase64 + "-----END CERTIFICATE-----";
        // Decodes with the codec's default table. This must happen before the table is switched
        // below, or the certificate would not parse.
        ASN1InputStream aSN1InputStream = new ASN1InputStream(kgBase64.decode(UserCertBase64));
        ASN1Sequence ans1 = (ASN1Sequence) aSN1InputStream.readObject();
        aSN1InputStream.close();
        byte[] publicKeyData = Certificate.getInstance(ans1).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        kgBase64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
        byte[] xpublicKeybyte = new byte[64];
        byte[] ypublicKeybyte = new byte[64];
        // Skips the leading format byte of the public key bit string. It then copies x from bytes
        // 1-32 and y from bytes 33-64 into the upper halves of zero-filled 64-byte buffers.
        System.arraycopy(publicKeyData, 1, xpublicKeybyte, 32, 32);
        System.arraycopy(publicKeyData, 33, ypublicKeybyte, 32, 32);
        String xpublicKeystr = kgBase64.encode(xpublicKeybyte);
        String ypublicKeystr = kgBase64.encode(ypublicKeybyte);
        byte[] sigVerifyDatar = new byte[64];
        byte[] sigVerifyDatas = new byte[64];

        // 64字节的签名值转成ASN1结构
        if(bs.length == 64){
            // A 64-byte input is treated as raw r and s and converted to ASN.1 first. Any other
            // length must already be a DER sequence of two integers.
            bs = Asn1Utils.sigData64bit2Ans1(bs);
        }

        ASN1Sequence s = (ASN1Sequence) ASN1Primitive.fromByteArray(bs);
        ASN1Integer r = (ASN1Integer) s.getObjectAt(0);
        ASN1Integer s1 = (ASN1Integer) s.getObjectAt(1);
        byte[] rs = r.getValue().toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set, which gives 33 bytes; that
        // byte is dropped. Shorter values are right-aligned, so a 31-byte r lands at offset 33 and
        // byte 32 stays zero.
        if (rs.length == 33) {
            System.arraycopy(rs, 1, sigVerifyDatar, 32, 32);
        } else {
            System.arraycopy(rs, 0, sigVerifyDatar, 32 + (32 - rs.length), rs.length);
        }
        byte[] s1byte = s1.getValue().toByteArray();
        if (s1byte.length == 33) {
            System.arraycopy(s1byte, 1, sigVerifyDatas, 32, 32);
        } else {
            System.arraycopy(s1byte, 0, sigVerifyDatas, 32 + (32 - s1byte.length), s1byte.length);
        }
        String xsigstr = kgBase64.encode(sigVerifyDatar);
        String ssigstr = kgBase64.encode(sigVerifyDatas);
        StringBuilder tb = new StringBuilder();
        tb.append("ECC");
        tb.append(xsigstr);
        tb.append("|");
        tb.append(ssigstr);
        tb.append("@");
        tb.append(xpublicKeystr);
        tb.append("|");
        tb.append(ypublicKeystr);
        tb.append("|");
        tb.append("256&");
        tb.append(ent);
        tb.append("&" + "BASE64_NO");
        String signValues = tb.toString();
        return kgBase64.encode(signValues.getBytes()).getBytes();
    }

    /**
     * KG格式的签名转转成标准的签名数据
     */
    public static byte[] dismantleSigndata(byte[] bs) throws IOException {
        KGBase64 kgBase64 = new KGBase64();
        kgBase64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
        String signValues = new String(kgBase64.decode(new String(bs)));
        int signDateStart = signValues.indexOf("@");
        // Skips the three-character "ECC" tag and stops at '@', so only the r|s part is read and
        // the key and certificate are ignored.
        String signDatas = signValues.substring(3, signDateStart);
        String signStrs[] = signDatas.split("\\|");
        String signStr1 = signStrs[0];
        String signStr2 = signStrs[1];
        byte[] signbyte1 = kgBase64.decode(signStr1);
        byte[] signbyte2 = kgBase64.decode(signStr2);
        byte[] signbyte1copy = toPositiveIntegerBytes(signbyte1);
        byte[] signbyte2copy = toPositiveIntegerBytes(signbyte2);

        BigInteger BigInteger1 = new BigInteger(signbyte1copy);
        ASN1Integer asn1 = new ASN1Integer(BigInteger1);
        BigInteger BigInteger2 = new BigInteger(signbyte2copy);
        ASN1Integer asn2 = new ASN1Integer(BigInteger2);
        ASN1EncodableVector v2 = new ASN1EncodableVector();
        v2.add(asn1);
        v2.add(asn2);
        // Produces a DER SEQUENCE { r, s }, which is the form spellSignadata accepts as input.
        DERSequence seq = new DERSequence(v2);
        byte[] signData = seq.getEncoded();
        return signData;
    }

    /**
     * Reads the value from bytes 32-63 of a 64-byte field. When its first byte has the top bit
     * set, a zero byte is prepended so BigInteger reads it as positive; for example, 0x80… becomes
     * 0x00 0x80… in 33 bytes.
     */
    private static byte[] toPositiveIntegerBytes(byte[] bigEdianBytes) {
        byte[] copyBytes = null;
        if (bigEdianBytes[32] >= 0) {
            copyBytes = new byte[32];
            System.arraycopy(bigEdianBytes, 32, copyBytes, 0, 32);
        } else {
            copyBytes = new byte[33];
            System.arraycopy(bigEdianBytes, 32, copyBytes, 1, 32);
        }
        return copyBytes;
    }
}
