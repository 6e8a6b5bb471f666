/*
 * Decodes an ASN.1 signature sequence into a SignSealInfo, copying out encoded sub-structures, the
 * hash, seal header and property fields, picture bytes, signature value, certificate and sign
 * time. sealinfo walks the nested sequences by fixed positions and picks one of two layouts from
 * the header version integer. Only the version 4 layout looks for a fifth outer element, which it
 * hands to getTimeStamp to dig a generalized time out of a DER blob nested inside it. No state is
 * kept between calls.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.executes.entity.SignSealInfo;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERTaggedObject;
import org.kg.bouncycastle.asn1.DLSequence;

/**
 * @description: 解析印章信息
 */
public class AnalyticalSealUtil {
    /** Description: 解析签章数据，版本4与其它版本按不同结构读取 */
    public static SignSealInfo sealinfo(ASN1Sequence ses_signature) {
        // Filled step by step; if an IOException stops parsing, the object is still returned
        // holding only the fields set before it.
        SignSealInfo signSealInfo = new SignSealInfo();
        try {
            signSealInfo.setSesSignature(ses_signature.getEncoded());
            // Position 0 of the outer sequence holds the to-be-signed data; the meaning of outer
            // positions 1, 3 and 4 read further down depends on the version.
            ASN1Sequence tosign_data = (ASN1Sequence) ses_signature.getObjectAt(0);
            signSealInfo.setTosignData(tosign_data.getEncoded());
            DERBitString sm3hash = (DERBitString) tosign_data.getObjectAt(3);
            byte[] sm3data = sm3hash.getBytes();
            signSealInfo.setHash(sm3data);
            ASN1Sequence eseal = (ASN1Sequence) tosign_data.getObjectAt(1);
            signSealInfo.setEseal(eseal.getEncoded());
            // The seal nests one more level: its first element holds header, esid string, property
            // and picture at positions 0 to 3.
            ASN1Sequence esealInfo = (ASN1Sequence) eseal.getObjectAt(0);
            ASN1Sequence header =  (ASN1Sequence)esealInfo.getObjectAt(0);
            ASN1Sequence property =  (ASN1Sequence)esealInfo.getObjectAt(2);
            ASN1Sequence picture =  (ASN1Sequence)esealInfo.getObjectAt(3);
            DERIA5String esidstring = (DERIA5String) esealInfo.getObjectAt(1);
            String esid = esidstring.getString();
            signSealInfo.setEsId(esid);
            DERInteger signType = (DERInteger) header.getObjectAt(1);
            // DERInteger.toString gives the decimal value, so a header version integer of 4
            // becomes the string "4" that selects the branch below.
            String ver = signType.toString();
            signSealInfo.setHeaderVer(ver);
            String sealID = (((ASN1String) header.getObjectAt(0)).getString());
            signSealInfo.setHeaderbs(sealID);
            String sealVid = (((ASN1String) header.getObjectAt(2)).getString());
            signSealInfo.setHeaderfacVer(sealVid);
            DERIA5String picType = (DERIA5String)picture.getObjectAt(0);
            DEROctetString picData = (DEROctetString)picture.getObjectAt(1);
            DERInteger width = (DERInteger)picture.getObjectAt(2);
            DERInteger height = (DERInteger)picture.getObjectAt(3);
            signSealInfo.setPicData(picData.getOctets());
            DERInteger dertype = (DERInteger)property.getObjectAt(0);
            String type = dertype.toString();
            signSealInfo.setSealType(type);
            String sealName = (((ASN1String) property.getObjectAt(1)).getString());
            signSealInfo.setSealName(sealName);
            // Shared by both branches, which fill them from different positions.
            Date date=null;
            byte[] signData = null;
            String signDate = "";
            byte[] certData =null;
            // Version 4 layout: property dates are generalized times at positions 4 to 6,
            // certificate type at 2 and list at 3; the signature value sits at outer position 3,
            // the certificate at outer position 1 and the sign time at to-be-signed position 2.
            if(ver.equals("4")){
                ASN1GeneralizedTime create = (ASN1GeneralizedTime)property.getObjectAt(4);
                date = create.getDate();
                String createDate = KGDateUtils.date(date);
                signSealInfo.setCreateDate(createDate);
                ASN1GeneralizedTime start = (ASN1GeneralizedTime)property.getObjectAt(5);
                date = start.getDate();
                String validStart = KGDateUtils.date(date);
                signSealInfo.setValidStart(validStart);
                ASN1GeneralizedTime end = (ASN1GeneralizedTime)property.getObjectAt(6);
                date = end.getDate();
                String validEnd = KGDateUtils.date(date);
                signSealInfo.setValidEnd(validEnd);
                DERInteger ctype = (DERInteger)property.getObjectAt(2);
                String certtype = ctype.toString();
                signSealInfo.setCertType(certtype);
                DLSequence certseq = (DLSequence)property.getObjectAt(3);
                signSealInfo.setCertList(certseq);
                signData = ((DERBitString)ses_signature.getObjectAt(3)).getBytes();
                ASN1GeneralizedTime signtime = (ASN1GeneralizedTime)tosign_data.getObjectAt(2);
                // getTimeString keeps the time text as encoded instead of formatting it through
                // KGDateUtils like the seal dates.
                signDate = signtime.getTimeString();
                certData = ((DEROctetString)ses_signature.getObjectAt(1)).getOctets();
                int num = ses_signature.size();
                // The fifth outer element is optional; with only 4 elements no timestamp fields
                // are set, and getTimeStamp re-reads position 4 on its own.
                if(num==5){
                    DERBitString timeData = (DERBitString)ses_signature.getObjectAt(4);
                    signSealInfo.setTimeStamp(getTimeStamp(ses_signature));
                    if( timeData!=null) signSealInfo.setTimeData(timeData.getBytes());
                }
                signSealInfo.setSignData(signData);
                signSealInfo.setSignDate(signDate);
                signSealInfo.setCert(certData);
            }else{
                // Other versions: dates are UTC times at property positions 3 to 5, and
                // getAdjustedDate turns the two-digit year into a full one; there is no
                // certificate type, the certificate list is at position 2, the signature value at
                // outer position 1 and the certificate at to-be-signed position 5.
                date = ((ASN1UTCTime) property.getObjectAt(3)).getAdjustedDate();
                String createDate = KGDateUtils.date(date);
                signSealInfo.setCreateDate(createDate);
                date = ((ASN1UTCTime) property.getObjectAt(4)).getAdjustedDate();
                String validStart = KGDateUtils.date(date);
                signSealInfo.setValidStart(validStart);
                date = ((ASN1UTCTime) property.getObjectAt(5)).getAdjustedDate();
                String validEnd = KGDateUtils.date(date);
                signSealInfo.setValidEnd(validEnd);
                DLSequence certseq = (DLSequence)property.getObjectAt(2);
                signSealInfo.setCertList(certseq);
                signData = ((DERBitString)ses_signature.getObjectAt(1)).getBytes();
                // Here the sign date is the raw bit-string content turned into text with the
                // platform default charset.
                signDate = new String(((DERBitString) tosign_data.getObjectAt(2)).getBytes());
                certData = ((DEROctetString)tosign_data.getObjectAt(5)).getOctets();
                signSealInfo.setSignData(signData);
                signSealInfo.setSignDate(signDate);
                signSealInfo.setCert(certData);
            }
        } catch (ParseException e) {
            // A ParseException from the date getters is rethrown unchecked, while an IOException
            // is only printed and the partly filled object returned; a wrong element type raises
            // an uncaught ClassCastException.
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return signSealInfo;
    }

    /**
     * @Description: 获取时间戳
     */
    public static String getTimeStamp(ASN1Sequence ses_signature){
        // sealinfo calls this only when the outer sequence has 5 elements, so position 4 exists on
        // that path.
        DERBitString timeseq = (DERBitString)ses_signature.getObjectAt(4);
        byte[] data = timeseq.getBytes();
        ASN1Sequence sequencetime = null;
        ASN1InputStream asn1In = null;
        DERTaggedObject taggedObject = null;
        String timestamp = "";
        try {
            // The bit-string content is itself a DER encoding and is decoded as a new stream.
            asn1In = new ASN1InputStream(data);
            sequencetime = (ASN1Sequence) asn1In.readObject();
            // Fixed path: element 1, then its tagged element 1, then element 0, then element 2,
            // whose tagged element 1 holds an octet string.
            sequencetime =(ASN1Sequence)sequencetime.getObjectAt(1);
            taggedObject = (DERTaggedObject) sequencetime.getObjectAt(1);
            // Passing false reads the tag as implicit, so the tagged content is taken directly as
            // a sequence.
            sequencetime = ASN1Sequence.getInstance(taggedObject,false);
            sequencetime = (ASN1Sequence)sequencetime.getObjectAt(0);
            sequencetime = (ASN1Sequence)sequencetime.getObjectAt(2);
            taggedObject = (DERTaggedObject) sequencetime.getObjectAt(1);
            ASN1OctetString oct = ASN1OctetString.getInstance(taggedObject,false);
            data = oct.getOctets();
            // The octet content is a second DER encoding; its element 4 holds the generalized time
            // whose text is returned.
            asn1In = new ASN1InputStream(data);
            sequencetime = (ASN1Sequence) asn1In.readObject();
            ASN1GeneralizedTime time = (ASN1GeneralizedTime)sequencetime.getObjectAt(4);
            timestamp = time.getTimeString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays empty when decoding fails with an IOException.
        return timestamp;
    }
}
