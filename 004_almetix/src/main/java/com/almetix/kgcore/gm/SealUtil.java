/*
 * Decodes a DER-encoded signed seal into a SealGM in one static call. The outer sequence holds the
 * seal info followed by the signing material. The seal info is split into header, device ID,
 * property and picture sequences, and each element is read by a fixed position and cast to its
 * expected ASN.1 type. The header's version decides between two layouts: version 4 has an extra
 * certificate-list type, GeneralizedTime dates and signing fields placed directly in the outer
 * sequence, while other versions use UTCTime dates and a nested signing sequence.
 */
package com.almetix.kgcore.gm;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.DLSequence;

public class SealUtil {
    
    /**
     * Either returns a fully populated SealGM or throws. A decoding or date-parse failure is
     * rethrown as a RuntimeException, but an element of an unexpected type fails its cast with a
     * ClassCastException that is not caught here.
     */
    public static SealGM getSealInfo(byte[] sealBytes) {
        SealGM sealInfo = null;
        try {
            // 这边是签名过后的印章数据
            ASN1Sequence p10 = (ASN1Sequence) ASN1Primitive.fromByteArray(sealBytes);
            ASN1Sequence sesSealInfo = (ASN1Sequence) p10.getObjectAt(0); // 印章信息
            ASN1Sequence header = (ASN1Sequence) sesSealInfo.getObjectAt(0); // 头部
            DERIA5String esID = (DERIA5String) sesSealInfo.getObjectAt(1); // 设备ID
            ASN1Sequence property = (ASN1Sequence) sesSealInfo.getObjectAt(2); // 印章属性
            ASN1Sequence picture = (ASN1Sequence) sesSealInfo.getObjectAt(3); // 印章图像信息
    
            // 解析 header
            DERIA5String iD = (DERIA5String) header.getObjectAt(0);
            ASN1Integer version = (ASN1Integer) header.getObjectAt(1);
            DERIA5String vid = (DERIA5String) header.getObjectAt(2);
            // Read before the property fields because both the property layout and the signing
            // layout below branch on it.
            int intVersion = version.getValue().intValue();
            // 解析 property
            ASN1Integer type = (ASN1Integer) property.getObjectAt(0);
            DERUTF8String name = (DERUTF8String) property.getObjectAt(1);
            Date createDate, validStart, validEnd;// 有效期
            DLSequence certList; // 证书公钥列表
            ASN1Integer certListType = null; // 证书公钥列表中证书类型
            // Version 4 inserts certListType at property index 2, which shifts the certificate
            // list and the three dates one place to the right compared with the other branch.
            if (intVersion == 4) {// V4版本
                // Only the leading fourteen digits of getTime are consumed, because parse(String)
                // stops once the pattern is matched. They are read as GMT+8 time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                certListType = (ASN1Integer) property.getObjectAt(2);
                certList = (DLSequence) property.getObjectAt(3);
                ASN1GeneralizedTime gCreateDate = (ASN1GeneralizedTime) property.getObjectAt(4);
                ASN1GeneralizedTime gValidStart = (ASN1GeneralizedTime) property.getObjectAt(5);
                ASN1GeneralizedTime gValidEnd = (ASN1GeneralizedTime) property.getObjectAt(6);
                createDate = sdf.parse(gCreateDate.getTime());
                validStart = sdf.parse(gValidStart.getTime());
                validEnd = sdf.parse(gValidEnd.getTime());
            } else {// 非V4版本
                // UTCTime has a two-digit year, so the pattern starts with yy, and
                // SimpleDateFormat places that year within 80 years before and 20 years after the
                // current time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                certList = (DLSequence) property.getObjectAt(2);
                ASN1UTCTime gCreateDate = (ASN1UTCTime) property.getObjectAt(3);
                ASN1UTCTime gValidStart = (ASN1UTCTime) property.getObjectAt(4);
                ASN1UTCTime gValidEnd = (ASN1UTCTime) property.getObjectAt(5);
                createDate = sdf.parse(gCreateDate.toString());
                validStart = sdf.parse(gValidStart.toString());
                validEnd = sdf.parse(gValidEnd.toString());
            }
    
            // 解析 picture
            DERIA5String picType = (DERIA5String) picture.getObjectAt(0);
            // getOctets below yields the image bytes without the octet-string wrapper.
            DEROctetString picData = (DEROctetString) picture.getObjectAt(1);
            ASN1Integer imageWidth = (ASN1Integer) picture.getObjectAt(2);
            ASN1Integer imageHeight = (ASN1Integer) picture.getObjectAt(3);
            
            DEROctetString cert;
            ASN1ObjectIdentifier signatureAlgorithm;
            DERBitString signData;
            if (intVersion == 4) {// V4版本签名信息直接位于外层序列，其他版本位于子序列中
                cert = (DEROctetString) p10.getObjectAt(1);
                signatureAlgorithm = (ASN1ObjectIdentifier) p10.getObjectAt(2);
                signData = (DERBitString) p10.getObjectAt(3);
            } else {
                // Older layout: the same three signing fields, in the same order, sit at indexes 0
                // to 2 of a nested sequence.
                ASN1Sequence signedSignseal = (ASN1Sequence) p10.getObjectAt(1);
                cert = (DEROctetString) signedSignseal.getObjectAt(0);
                signatureAlgorithm = (ASN1ObjectIdentifier) signedSignseal.getObjectAt(1);
                signData = (DERBitString) signedSignseal.getObjectAt(2);
            }
    
            // 将解析的数据封装到bean中
            sealInfo = new SealGM();
            sealInfo.setSesSealInfo(sesSealInfo);
    
            sealInfo.setId(iD.getString());
            // Same value as intVersion, which was already extracted above.
            sealInfo.setVersion(version.getValue().intValue());
            sealInfo.setVid(vid.toString());
            sealInfo.setEsID(esID.getString());
            sealInfo.setType(type.getValue().intValue());
            sealInfo.setName(name.getString());
            sealInfo.setCertList(certList);
            if (certListType != null) {// V4版本时才有
                // For other versions this is skipped, so the bean keeps a certListType of 0.
                sealInfo.setCertListType(certListType.getValue().intValue());
            }
            sealInfo.setCreateDate(createDate);
            sealInfo.setValidStart(validStart);
            sealInfo.setValidEnd(validEnd);
            sealInfo.setPicType(picType.getString());
            sealInfo.setPicData(picData.getOctets());
            sealInfo.setWidth(imageWidth.getValue().intValue());
            sealInfo.setHeight(imageHeight.getValue().intValue());
    
            sealInfo.setCert(cert.getOctets());
            sealInfo.setSignatureAlgorithm(signatureAlgorithm.getId());
            // getBytes returns the content octets and drops the bit string's unused-bits count.
            sealInfo.setSignData(signData.getBytes());
        } catch (IOException e) {
            // Checked exceptions are wrapped so callers need no throws clause, and the original is
            // kept as the cause.
            throw new RuntimeException(e.getMessage(), e);
        } catch (ParseException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return sealInfo;
    }
}
