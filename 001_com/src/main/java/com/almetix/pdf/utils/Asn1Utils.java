/*
 * Converts two-integer signature values between a DER SEQUENCE of two INTEGERs and a fixed 64-byte
 * form holding each integer as 32 big-endian bytes, the first at offset 0 and the second at offset
 * 32. The two methods invert each other for values that fit in 32 bytes.
 */
package com.almetix.pdf.utils;

import java.io.IOException;
import java.math.BigInteger;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;

/**
 * Asn1与64数据的转换工具类
 */
public class Asn1Utils {

    /** Description: Asn1转64Bit Length 64 */
    public static byte[] sigDataAns1To64bit(byte[] signData) throws IOException{

        ASN1Sequence sequense = (ASN1Sequence) ASN1Sequence.getInstance(signData);

        ASN1Integer ans1Int0 = (ASN1Integer) sequense.getObjectAt(0);
        ASN1Integer ans1Int1 = (ASN1Integer) sequense.getObjectAt(1);

        // toByteArray is minimal two's complement: a 32-byte value with its top bit set comes out
        // as 33 bytes with a leading zero, and a small value comes out shorter.
        byte[] sig1 = ans1Int0.getValue().toByteArray();
        byte[] sig2 = ans1Int1.getValue().toByteArray();

        byte[] buff = new byte[64];

        // Shorter values are right-aligned over zero padding, e.g. 31 bytes land at buff[1..31];
        // longer ones keep their last 32 bytes, so 33 bytes start copying at index 1.
        if(sig1.length < 32){
            int dest = 32 - sig1.length;
            System.arraycopy(sig1, 0, buff, dest, sig1.length);
        }else{
            int srcPos = sig1.length == 32 ? 0 : (sig1.length - 32);
            System.arraycopy(sig1, srcPos, buff, 0, 32);
        }
        if(sig2.length < 32){
            int dest = 64 - sig2.length;
            System.arraycopy(sig2, 0, buff, dest, sig2.length);
        }else{
            int srcPos = sig2.length == 32 ? 0 : (sig2.length - 32);
            System.arraycopy(sig2, srcPos, buff, 32, 32);
        }
        return buff;
    }

    /** Description: 64Bit 转Asn1 Length 64 */
    public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException{
        byte[] r;
        // A negative first byte means the top bit is set, so a zero byte is prepended to keep
        // BigInteger from reading the value as negative, e.g. 0x80… becomes 0x00 0x80….
        if (signData[0] < 0){
            r = new byte[33];
            System.arraycopy(signData, 0, r, 1, 32);
        }
        else{
            r = new byte[32];
            System.arraycopy(signData, 0, r, 0, 32);
        }
        byte s[];
        if (signData[32] < 0){
            s = new byte[33];
            System.arraycopy(signData, 32, s, 1, 32);
        }
        else {
            s = new byte[32];
            System.arraycopy(signData, 32, s, 0, 32);
        }
        ASN1EncodableVector encodable = new ASN1EncodableVector();
        encodable.add(new ASN1Integer(new BigInteger(r)));
        encodable.add(new ASN1Integer(new BigInteger(s)));
        ASN1Sequence sequence = new DERSequence(encodable);
        return sequence.getEncoded();
    }
}
