/*
 * Parses an ASN.1 electronic seal structure into a SignSealInfo, and extracts the time from a
 * timestamp token embedded in it. sealinfo walks the nested sequences by fixed index. The version
 * number read from the seal header picks one of two layouts, which differ in time encoding and in
 * where the signature and certificate sit. For version 4 seals that have a fifth top-level
 * element, sealinfo calls getTimeStamp on the same input sequence to decode that element.
 */
package com.almetix.pdf.executes.electronicseal;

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
 * 印章解析
 */
public class AnalyticalSealUtil {

    /**
     * 解析印章
     */
    public static SignSealInfo sealinfo(ASN1Sequence sequence) {
        // Fields are set one by one as parsing goes, so an IOException part way through returns an
        // object that is only partly filled.
        SignSealInfo signSealInfo = new SignSealInfo();
        try {
            // Element 0 holds the signed content, and its DER encoding is stored whole so the
            // signed bytes can be checked later.
            ASN1Sequence toSign = (ASN1Sequence) sequence.getObjectAt(0);//印章原文数据序列
            signSealInfo.setTosignData(toSign.getEncoded());
            DERBitString sm3hash = (DERBitString) toSign.getObjectAt(3);//摘要数据
            byte[] sm3data = sm3hash.getBytes();
            signSealInfo.setHash(sm3data);
            ASN1Sequence eseal = (ASN1Sequence) toSign.getObjectAt(1);//印章数据序列
            ASN1Sequence esealInfo = (ASN1Sequence) eseal.getObjectAt(0);//印章信息序列
            ASN1Sequence header = (ASN1Sequence) esealInfo.getObjectAt(0);//印章头部信息
            DERIA5String esidstring = (DERIA5String) esealInfo.getObjectAt(1);
            String esid = esidstring.getString();//印章唯一标识符
            signSealInfo.setEsId(esid);

            // The decimal value of this integer becomes the version string; "4" selects the first
            // branch below and any other value selects the second.
            DERInteger signType = (DERInteger) header.getObjectAt(1);//印章版本标识
            String ver = signType.toString();
            signSealInfo.setHeaderVer(ver);
            String sealID = ((ASN1String) header.getObjectAt(0)).getString();//厂商唯一识别码
            signSealInfo.setHeaderbs(sealID);

            String sealVid = ((ASN1String) header.getObjectAt(2)).getString();//厂商印章ID
            signSealInfo.setHeaderfacVer(sealVid);

            ASN1Sequence property = (ASN1Sequence) esealInfo.getObjectAt(2);//印章属性序列
            DERInteger dertype = (DERInteger) property.getObjectAt(0);//单位印章类型标识
            String type = dertype.toString();
            signSealInfo.setSealType(type);
            String sealName = ((ASN1String) property.getObjectAt(1)).getString();//印章名称
            signSealInfo.setSealName(sealName);
            Date date = null;

            //下面三项：印章数字签名值，签名时间，用户证书信息
            byte[] signData = null;
            String signDate = "";
            byte[] certData = null;
            ASN1GeneralizedTime create = null;
            ASN1GeneralizedTime start = null;
            ASN1GeneralizedTime end = null;
            // Version 4 reads GeneralizedTime at property indexes 4 to 6, with certificate type
            // and list at 2 and 3, signature at top-level index 3 and certificate at index 1.
            // Other versions read UTCTime at property indexes 3 to 5, signature at index 1 and
            // certificate at toSign index 5.
            if (ver.equals("4")) {
                create = (ASN1GeneralizedTime) property.getObjectAt(4);//印章创建时间
                date = create.getDate();
                String createDate = KGDateUtils.date(date);
                signSealInfo.setCreateDate(createDate);

                start = (ASN1GeneralizedTime) property.getObjectAt(5);//印章有效起始时间
                date = start.getDate();
                String validStart = KGDateUtils.date(date);
                signSealInfo.setValidStart(validStart);
                end = (ASN1GeneralizedTime) property.getObjectAt(6);//印章有效结束时间
                date = end.getDate();
                String validEnd = KGDateUtils.date(date);
                signSealInfo.setValidEnd(validEnd);
                DERInteger ctype = (DERInteger) property.getObjectAt(2);//用户证书类型
                String certtype = ctype.toString();
                signSealInfo.setCertType(certtype);
                DLSequence certseq = (DLSequence) property.getObjectAt(3);//用户证书信息列表
                signSealInfo.setCertList(certseq);
                signData = ((DERBitString) sequence.getObjectAt(3)).getBytes();//印章数字签名值
                ASN1GeneralizedTime signtime = (ASN1GeneralizedTime) toSign.getObjectAt(2);//签名时间
                signDate = signtime.getTimeString();
                certData = ((DEROctetString) sequence.getObjectAt(1)).getOctets();//用户证书信息
                // Only a five-element sequence carries a timestamp at index 4; with four elements
                // the timestamp fields stay unset.
                int num = sequence.size();
                DERBitString timeData = null;
                if (num == 5) {
                    timeData = (DERBitString) sequence.getObjectAt(4);//印章时间戳
                    // getTimeStamp reads index 4 again from the whole sequence rather than reusing
                    // timeData.
                    signSealInfo.setTimeStamp(getTimeStamp(sequence));
                    if (timeData != null) {
                        signSealInfo.setTimeData(timeData.getBytes());
                    }
                }
                signSealInfo.setSignData(signData);
                signSealInfo.setSignDate(signDate);
                signSealInfo.setCert(certData);
            } else {
                // getAdjustedDate expands the two-digit UTCTime year to a full year before
                // formatting.
                date = ((ASN1UTCTime) property.getObjectAt(3)).getAdjustedDate();//印章创建时间
                String createDate = KGDateUtils.date(date);
                signSealInfo.setCreateDate(createDate);
                date = ((ASN1UTCTime) property.getObjectAt(4)).getAdjustedDate();//印章有效起始时间
                String validStart = KGDateUtils.date(date);
                signSealInfo.setValidStart(validStart);
                date = ((ASN1UTCTime) property.getObjectAt(5)).getAdjustedDate();//印章有效结束时间
                String validEnd = KGDateUtils.date(date);
                signSealInfo.setValidEnd(validEnd);
                signData = ((DERBitString) sequence.getObjectAt(1)).getBytes();//印章数字签名值
                // Here the signing time is the raw content of a bit string, turned into text with
                // the platform default charset.
                signDate = new String(((DERBitString) toSign.getObjectAt(2)).getBytes());
                certData = ((DEROctetString) toSign.getObjectAt(5)).getOctets();//用户证书信息
                signSealInfo.setSignData(signData);
                signSealInfo.setSignDate(signDate);
                signSealInfo.setCert(certData);
            }

        } catch (ParseException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return signSealInfo;
    }

    /**
     * 解析时间戳
     */
    public static String getTimeStamp(ASN1Sequence sequence) {
        // Element 4 must be a bit string whose content is itself DER-encoded; this method has no
        // size check, so callers must ensure the sequence has five elements.
        DERBitString timeseq = (DERBitString) sequence.getObjectAt(4);
        byte[] data = timeseq.getBytes();
        ASN1Sequence sequencetime = null;
        ASN1InputStream asn1In = null;
        DERTaggedObject taggedObject = null;
        String timestamp = "";
        try {
            asn1In = new ASN1InputStream(data);
            // Walks fixed positions: element 1 of the decoded outer sequence, then its tagged
            // element 1 read with implicit tagging as a sequence.
            sequencetime = (ASN1Sequence) asn1In.readObject();
            sequencetime = (ASN1Sequence) sequencetime.getObjectAt(1);
            taggedObject = (DERTaggedObject) sequencetime.getObjectAt(1);
            sequencetime = ASN1Sequence.getInstance(taggedObject, false);
            // Descends to element 0, then element 2, whose tagged element 1 is read implicitly as
            // an octet string.
            sequencetime = (ASN1Sequence) sequencetime.getObjectAt(0);
            sequencetime = (ASN1Sequence) sequencetime.getObjectAt(2);
            taggedObject = (DERTaggedObject) sequencetime.getObjectAt(1);
            ASN1OctetString oct = ASN1OctetString.getInstance(taggedObject, false);
            data = oct.getOctets();
            // The octet string content is a second DER encoding, so it is decoded again before
            // reading element 4 as the time.
            asn1In = new ASN1InputStream(data);
            sequencetime = (ASN1Sequence) asn1In.readObject();
            ASN1GeneralizedTime time = (ASN1GeneralizedTime) sequencetime.getObjectAt(4);
            timestamp = time.getTimeString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return timestamp;
    }
}
