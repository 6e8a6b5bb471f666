/*
 * Decodes a DER-encoded seal into a SealGM. The outer sequence starts with the seal info: header,
 * esID, property and picture. The header version decides two layouts. For version 4, dates are
 * GeneralizedTime and the certificate, algorithm and signature follow the seal info directly. For
 * other versions, dates are UTCTime and those three sit in a nested sequence. ASN.1 IOException
 * and date ParseException are rethrown as RuntimeException. An element of an unexpected type fails
 * its cast with ClassCastException.
 */
package com.almetix.kgcore.gm;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERUTCTime;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.DLSequence;

public class SealUtil {

	/**
	 * 获取印章信息
	 * 
	 * @param seal
	 *            印章数据
	 * @return 国密印章对象
	 */
	public static SealGM getSealInfo(byte[] seal) {
		SealGM sealInfo = null;
		try{
    		ASN1Sequence sealSeq = (ASN1Sequence)ASN1Primitive.fromByteArray(seal);
    		ASN1Sequence esealInfo =  (ASN1Sequence)sealSeq.getObjectAt(0);
    		
    		ASN1Sequence header = (ASN1Sequence)esealInfo.getObjectAt(0);
    		DERIA5String esID =  (DERIA5String) esealInfo.getObjectAt(1);
    		ASN1Sequence property = (ASN1Sequence)esealInfo.getObjectAt(2);
    		ASN1Sequence picture = (ASN1Sequence)esealInfo.getObjectAt(3);
    		
    		DERIA5String id = (DERIA5String)header.getObjectAt(0);
    		DERInteger version =  (DERInteger) header.getObjectAt(1);
    		DERIA5String vid = (DERIA5String) header.getObjectAt(2);
    		// Both the property layout and the signature layout branch on this value.
    		int ver=version.getValue().intValue();
    		
    		DERInteger type = (DERInteger)property.getObjectAt(0);
    		DERUTF8String name = (DERUTF8String)property.getObjectAt(1);
    		
    		DLSequence certList = null;
    		DERInteger certListType = null;
    		Date dcreateDate=null;
    		Date dvalidStart=null;
    		Date dvalidEnd=null;
    		SimpleDateFormat dateF=null;
    		// Version 4 property order is type, name, certListType, certList, then create, start
    		// and end dates (indices 0 to 6); the other branch has no certListType, so everything
    		// after name shifts down by one.
    		if(ver==4){
    			// 版本4的日期为GeneralizedTime格式
    			dateF=new SimpleDateFormat("yyyyMMddHHmmss");
    			// The parsed digits are read as GMT+8 wall time; SimpleDateFormat.parse stops
    			// after the pattern, so any text following the digits is ignored.
    			dateF.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    			certListType=(DERInteger)property.getObjectAt(2);
    			certList = (DLSequence)property.getObjectAt(3);
    			ASN1GeneralizedTime createDate =  (ASN1GeneralizedTime)property.getObjectAt(4);
    			ASN1GeneralizedTime validStart =  (ASN1GeneralizedTime)property.getObjectAt(5);
    			ASN1GeneralizedTime validEnd =  (ASN1GeneralizedTime)property.getObjectAt(6);
    			
    			dcreateDate = dateF.parse(createDate.getTime());
    			dvalidStart = dateF.parse(validStart.getTime());
    			dvalidEnd = dateF.parse(validEnd.getTime());
    			
    		}else {
    			// The two-digit year pattern resolves the century using SimpleDateFormat's default
    			// window, within about 80 years before and 20 years after the current time.
    			dateF=new SimpleDateFormat("yyMMddHHmmss");
    			dateF.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    			certList = (DLSequence)property.getObjectAt(2);
    			DERUTCTime createDate =  (DERUTCTime)property.getObjectAt(3);
    			DERUTCTime validStart =  (DERUTCTime)property.getObjectAt(4);
    			DERUTCTime validEnd =  (DERUTCTime)property.getObjectAt(5);
    			
    			dcreateDate = dateF.parse(createDate.toString());
    			dvalidStart = dateF.parse(validStart.toString());
    			dvalidEnd = dateF.parse(validEnd.toString());

    		}
    		// Picture order is type, data, width, height for both versions.
    		DERIA5String picType = (DERIA5String)picture.getObjectAt(0);
    		DEROctetString picData = (DEROctetString)picture.getObjectAt(1);
    		DERInteger width = (DERInteger)picture.getObjectAt(2);
    		DERInteger height = (DERInteger)picture.getObjectAt(3);
    		
    		DEROctetString cert = null;
    		DERObjectIdentifier signatureAlgorithm = null;
    		DERBitString signData = null;
    		
    		// For version 4, elements 1 to 3 of the outer sequence are read directly; otherwise
    		// element 1 is a sequence holding the same three in order.
    		if(ver==4){
    			cert = (DEROctetString) sealSeq.getObjectAt(1);
        		signatureAlgorithm = (DERObjectIdentifier)sealSeq.getObjectAt(2);
        		signData = (DERBitString)sealSeq.getObjectAt(3);
    		}else{
    			ASN1Sequence signInfo = (ASN1Sequence)sealSeq.getObjectAt(1);
        		cert = (DEROctetString)signInfo.getObjectAt(0);
        		signatureAlgorithm = (DERObjectIdentifier)signInfo.getObjectAt(1);
        		signData = (DERBitString)signInfo.getObjectAt(2);
    		}
    		sealInfo = new SealGM();
    		// The whole seal-info sequence is kept as parsed, alongside the fields extracted from
    		// it.
    		sealInfo.setSesSealInfo(esealInfo);
    		sealInfo.setId(id.getString());
    		sealInfo.setVersion(version.getValue().intValue());
    		sealInfo.setVid(vid.toString());
    		sealInfo.setEsID(esID.getString());
    		sealInfo.setType(type.getValue().intValue());
    		sealInfo.setName(name.getString());
    		sealInfo.setCertList(certList);
    		// Only set on the version 4 path, so other versions leave SealGM's default value in
    		// place.
    		if(certListType!=null)
    			sealInfo.setCertListType(certListType.getValue().intValue());
			sealInfo.setCreateDate(dcreateDate);
			sealInfo.setValidStart(dvalidStart);
    		sealInfo.setValidEnd(dvalidEnd);
    		sealInfo.setPicType(picType.getString());
    		sealInfo.setPicData(picData.getOctets());
    		sealInfo.setWidth(width.getValue().intValue());
    		sealInfo.setHeight(height.getValue().intValue());
    		sealInfo.setCert(cert.getOctets());
    		sealInfo.setSignatureAlgorithm(signatureAlgorithm.getId());
    		sealInfo.setSignData(signData.getBytes());

        } catch (IOException e){
        	throw new RuntimeException(e.getMessage(), e);
        } catch (ParseException e){
        	throw new RuntimeException(e.getMessage(), e);
        }

        
        return sealInfo;
	}
	
	
}
