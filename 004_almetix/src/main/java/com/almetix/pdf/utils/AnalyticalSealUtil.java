/*
 * Turns a parsed signature structure into a SignSealInfo by reading ASN.1 elements at fixed
 * positions. sealinfo takes apart the signature, its to-be-signed part, the embedded seal, and the
 * seal's header, property and picture parts; getTimeStamp digs a time string out of an optional
 * trailing element. The header's version integer selects between two layouts. Version 4 uses
 * GeneralizedTime dates and keeps the signer data on the outer sequence; other versions use
 * UTCTime and keep it inside the to-be-signed part. Elements are cast without checks, so a
 * structure that doesn't match fails with a runtime exception such as ClassCastException.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.pdf.executes.entity.SignSealInfo;

import java.io.IOException;
import java.text.ParseException;

import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1OctetString;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERTaggedObject;
import org.kg.bouncycastle.asn1.DLSequence;

/**
 * Ans1解析成印章信息工具类
 */
public class AnalyticalSealUtil {


    public static SignSealInfo sealinfo(ASN1Sequence s){
        SignSealInfo info = new SignSealInfo();
        try {
            // The full DER encoding is kept alongside the parsed pieces. An IOException from any
            // getEncoded call ends parsing, is printed, and the partly filled info is still
            // returned.
            info.setSesSignature(s.getEncoded());

            // In w, [0] is the version, [1] the seal, [2] the signing time and [3] the hash bit
            // string. The encoding of w is stored as the data that was signed.
            ASN1Sequence w = (ASN1Sequence)s.getObjectAt(0);
            info.setTosignData(w.getEncoded());
            DERBitString h = (DERBitString)w.getObjectAt(3);
            info.setHash(h.getBytes());

            ASN1Sequence tu = (ASN1Sequence)w.getObjectAt(1);
            info.setEseal(tu.getEncoded());
            Object version = w.getObjectAt(0);
            info.setVersion(version.toString());

            // The seal's [0] is the seal data: header [0], identifier string [1], property
            // sequence [2] and picture sequence [3].
            ASN1Sequence szDate = (ASN1Sequence)tu.getObjectAt(0);
            ASN1Sequence header = (ASN1Sequence)szDate.getObjectAt(0);
            ASN1Sequence ex =(ASN1Sequence)szDate.getObjectAt(2);
            ASN1Sequence pic =(ASN1Sequence)szDate.getObjectAt(3);
            DERIA5String style = (DERIA5String)szDate.getObjectAt(1);
            info.setEsId(style.getString());
            //sem header
            ASN1Integer semhead = (ASN1Integer)header.getObjectAt(1);
            String semver = semhead.toString();
            info.setHeaderVer(semver);
            ASN1String bs = (ASN1String)header.getObjectAt(0);
            info.setHeaderbs(bs.getString());
            ASN1String facver = (ASN1String)header.getObjectAt(2);
            info.setHeaderfacVer(facver.getString());
            //picture
            DERIA5String type = (DERIA5String)pic.getObjectAt(0);
            DEROctetString picdata = (DEROctetString)pic.getObjectAt(1);
            ASN1Integer sw = (ASN1Integer)pic.getObjectAt(2);
            ASN1Integer shigh= (ASN1Integer)pic.getObjectAt(3);
            // Of the picture elements, only the bytes at [1] are stored.
            info.setPicData(picdata.getOctets());
           //property data
            ASN1Integer sealType =(ASN1Integer)ex.getObjectAt(0);
            info.setSealType(sealType.toString());
            ASN1String sealmc = (ASN1String)ex.getObjectAt(1);
            info.setSealName(sealmc.getString());

            String zcs = "";
            DLSequence ztd = null;
            String usDate = "";
            String noallowl = "";
            // With version "4" the dates come from properties [4] to [6]; any other value reads
            // them from [3] to [5] and the cert list from [2] instead of [3].
            if(semver.equals("4")){
                //主证书信息
                info.setZcert(((DEROctetString)tu.getObjectAt(1)).getOctets());
                info.setCreateDate(KGDateUtils.dateTime(((ASN1GeneralizedTime)ex.getObjectAt(4)).getDate()));
                info.setValidStart(KGDateUtils.dateTime(((ASN1GeneralizedTime)ex.getObjectAt(5)).getDate()));
                info.setValidEnd(KGDateUtils.dateTime(((ASN1GeneralizedTime)ex.getObjectAt(6)).getDate()));
                info.setCertType(((ASN1Integer)ex.getObjectAt(2)).toString());
                info.setCertList((DLSequence)ex.getObjectAt(3));
                //签名值，签名时间，签名证书，时间戳
                byte[] signdata=((DERBitString)s.getObjectAt(3)).getBytes();
                String signTime = ((ASN1GeneralizedTime)w.getObjectAt(2)).getTimeString();
                byte[] signCert = ((DEROctetString)s.getObjectAt(1)).getOctets();
                // A fifth element is the optional timestamp; with four elements no timestamp
                // fields are set. getTimeStamp decodes that same element again for its time
                // string.
                if (s.size() == 5) {
                    DERBitString timeStampd = ((DERBitString)s.getObjectAt(4));
                    info.setTimeStamp(getTimeStamp(s));
                    if (timeStampd != null) {
                        info.setTimeData(timeStampd.getBytes());
                    }
                }
                info.setSignData(signdata);
                info.setSignDate(signTime);
                info.setCert(signCert);
            }else{
                // Here the seal's [1] is a sequence whose first item is the certificate, and
                // getAdjustedDate expands the two-digit UTCTime years.
                ASN1Sequence currseq = (ASN1Sequence)tu.getObjectAt(1);
                info.setZcert(((DEROctetString)currseq.getObjectAt(0)).getOctets());
                info.setCreateDate(KGDateUtils.dateTime(((ASN1UTCTime)ex.getObjectAt(3)).getAdjustedDate()));
                info.setValidStart(KGDateUtils.dateTime(((ASN1UTCTime)ex.getObjectAt(4)).getAdjustedDate()));
                info.setValidEnd(KGDateUtils.dateTime(((ASN1UTCTime)ex.getObjectAt(5)).getAdjustedDate()));
                info.setCertList((DLSequence)ex.getObjectAt(2));
                //签名信息
                byte[] signdata=((DERBitString)s.getObjectAt(1)).getBytes();
                // The signing time is the raw bit-string bytes decoded with the platform charset.
                // The signer certificate comes from w[5] rather than from the outer sequence.
                String signTime = new String(((DERBitString)w.getObjectAt(2)).getBytes());
                byte[] signCert = ((DEROctetString)w.getObjectAt(5)).getOctets();
                info.setSignData(signdata);
                info.setSignDate(signTime);
                info.setCert(signCert);
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);

        } catch (IOException e) {
            e.printStackTrace();

        }
        return info;
    }


    /**
     * Decodes the bytes of s[4] as DER and follows a fixed path: [1], then the implicitly tagged
     * [1] read as a sequence, then its [0], then [2], then the implicitly tagged [1] read as an
     * octet string. The contents of that octet string are decoded again, and item [4] of the inner
     * sequence must be a GeneralizedTime, whose string is returned. On IOException an empty string
     * is returned.
     */
    public static String getTimeStamp(ASN1Sequence s){
        String dmd = "";
        ASN1InputStream ds = null,ts=null,ds1=null,ds2=null,ds3=null,ds4=null;
        ASN1GeneralizedTime genTime = null;
        ASN1Sequence sq=null;
        byte[] tmedata=((DERBitString)s.getObjectAt(4)).getBytes();
        try {
            ds4 = new ASN1InputStream(tmedata);
            ASN1Sequence dh = (ASN1Sequence)ds4.readObject();
            ASN1Sequence tos = (ASN1Sequence)dh.getObjectAt(1);
            DERTaggedObject tos1 = (DERTaggedObject)tos.getObjectAt(1);
            ASN1Sequence t0 = ASN1Sequence.getInstance(tos1, false);
            ASN1Sequence squ0 = (ASN1Sequence)t0.getObjectAt(0);
            ASN1Sequence squ1 = (ASN1Sequence)squ0.getObjectAt(2);
            DERTaggedObject t = (DERTaggedObject)squ1.getObjectAt(1);
            ASN1OctetString O = ASN1OctetString.getInstance(t,false);
            ds3 = new ASN1InputStream(O.getOctets());
            ds2 = (ASN1InputStream)ds3;
            sq = (ASN1Sequence)ds2.readObject();
            genTime = (ASN1GeneralizedTime)sq.getObjectAt(4);
            dmd = genTime.getTimeString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dmd;
    }
}
