/*
 * Reads one DER-encoded seal and copies five fields into a JSONObject: the name, the element
 * stored as esID, the picture bytes, and the picture's width and height as text. It walks fixed
 * positions: element 0 of the outer sequence is the info sequence, and its elements 2 and 3 are
 * nested sequences that hold the name and the picture fields.
 */
package com.almetix.kgcore.gm;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.DLSequence;

public class SealUtil {

    public static JSONObject getPartOfSeal(byte[] ESeal) throws IOException{
        JSONObject part = new JSONObject();

        ASN1InputStream ais = new ASN1InputStream(ESeal);
        try{
            // Only the first object of the input is read. A different type or a shorter sequence
            // at any fixed position fails with a runtime exception, and no map is returned.
            ASN1Sequence seq = (ASN1Sequence)ais.readObject();
            ais.close();
            ASN1Sequence seq1 = (ASN1Sequence)seq.getObjectAt(0);    //获取esealInfo

            Object asn11 = seq1.getObjectAt(1);
            String n11 = asn11.toString();

            DLSequence seq2 = (DLSequence)seq1.getObjectAt(2);    //获取信息属性
            DERUTF8String seq3 = (DERUTF8String)seq2.getObjectAt(1);

            DLSequence seq4 = (DLSequence)seq1.getObjectAt(3);   //获取印章属性
            DEROctetString seq5 = (DEROctetString)seq4.getObjectAt(1);
            DERInteger seq6 = (DERInteger)seq4.getObjectAt(2);
            DERInteger seq7 = (DERInteger)seq4.getObjectAt(3);

            byte[] sealPicData = seq5.getOctets();
            // Width and height come from toString on the integers, so they are stored as decimal
            // strings rather than numbers.
            String sealPicWidth = seq6.toString();
            String sealPicHeight = seq7.toString();

            part.put("sealName",seq3.getString());       //导入到JSONObject中
            part.put("esID",n11);
            part.put("imageData",sealPicData);
            part.put("width",sealPicWidth);
            part.put("height",sealPicHeight);

        }finally {
            if (ais != null){
                ais.close();
            }
        }
        return part;
    }
}
