/*
 * Creates a PDF signature in SM2 seal form. It first verifies the seal and its link to the
 * certificate, then reserves space for `/Contents` and hashes the document's byte ranges. Next it
 * builds an SES signature structure whose layout depends on the seal version: `SesSignature` for
 * version 4, `GMSesSignature` otherwise. The finished bytes are written into the reserved space. A
 * `DigitalSignatureByKeySM2` signer receives only the to-sign bytes and the contents position, and
 * the written contents stay zero-filled in that case.
 */
package com.almetix.pdf.executes.signature.sm2;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfDate;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfSignature;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.security.CrlClient;
import com.BriviLin.text.pdf.security.ExternalDigest;
import com.BriviLin.text.pdf.security.ExternalSignature;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.OcspClient;
import com.BriviLin.text.pdf.security.TSAClient;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.DigitalSignatureByKeySM2;
import com.almetix.pdf.signinter.DigitalSignatureByGB;
import com.almetix.pdf.signinter.DigitalSignatureCertBytes;
import com.almetix.pdf.signinter.DigitalSignatureSM2;
import com.almetix.pdf.utils.VerifyCertUtils;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.kg.bouncycastle.asn1.DERSequence;

public class MakeSM2Signature 
{
	public static void signDetached(PdfSignatureAppearance sap,
            ExternalDigest externalDigest,
            final ExternalSignature externalSignature,
            byte[] sealBinaryData,
            final Certificate[] chain, Collection<CrlClient> crlList,
            final OcspClient ocspClient, final TSAClient tsaClient,
            int estimatedSize,
            MakeSignature.CryptoStandard sigtype) throws IOException, DocumentException, GeneralSecurityException {
        
    	// An instance is needed only because `verifySealInfo` is an instance method.
    	MakeSM2Signature mss = new MakeSM2Signature();
    	
    	// Verification happens before any change to the PDF, so a bad seal throws before
    	// `preClose`.
    	SealGM sealGM = mss.verifySealInfo(chain, sealBinaryData);
    	
    	if (estimatedSize == 0) {
            // For example, a 1000-byte seal gives 9192 bytes of reserved signature space.
            estimatedSize = sealBinaryData.length + 8192;
        }
        PdfName filter = new PdfName("GM.PkiLite");
        PdfName subfilter = new PdfName("GM.sm2seal");
        PdfSignature dic = new PdfSignature(filter, subfilter);
        dic.setReason(sap.getReason());
        dic.setLocation(sap.getLocation());
        dic.setSignatureCreator(sap.getSignatureCreator());
        dic.setContact(sap.getContact());
        dic.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(dic);
        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
        // Each byte is written as two hex digits, plus 2 for the string delimiters: 9192 bytes
        // reserve 18386 characters.
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 +2));
        // `preClose` fixes the byte ranges, so `getRangeStream` can only be read after it.
        sap.preClose(exc);
        String hashAlgorithm = externalSignature.getHashAlgorithm();
        // This hashes every byte except the reserved `/Contents` gap, using the signer's own hash
        // algorithm; `KGDigest` closes the range stream.
        byte[] pdfSignByteNoShaAndDigest = KGDigest.digest(sap.getRangeStream(), hashAlgorithm);
        
        // The buffer is exactly `estimatedSize` bytes, so the written contents always match the
        // reserved space; unused bytes stay zero.
        byte[] pkcs7ForSesSign = new byte[estimatedSize];
        Date signDate = Calendar.getInstance().getTime();
        int sealVersion = sealGM.getVersion();
        if(externalSignature instanceof DigitalSignatureByKeySM2)
        {
        	DigitalSignatureByKeySM2 dsbk = (DigitalSignatureByKeySM2)externalSignature;
        	DERSequence toSignData = null;
        	// Version 4 seals use a 14-digit year time format without the certificate; other
        	// versions use a 12-digit format and embed the first chain certificate.
        	if(sealVersion == 4) {
        		toSignData = SesSignature.getToSignData(sealBinaryData, KGDateUtils.format2GMTTime(signDate, 
        				"yyyyMMddHHmmss") + "Z", pdfSignByteNoShaAndDigest, "hash");
        	}else {
        		toSignData = GMSesSignature.getGMToSignData(sealBinaryData, KGDateUtils.format2GMTTime(signDate, 
        				"yyMMddHHmmss")+"Z", pdfSignByteNoShaAndDigest, "hash", chain[0].getEncoded());
        	}
        	 // Here the signer only receives the to-sign bytes, and `pkcs7ForSesSign` remains all
        	 // zeros when it is written below.
        	 dsbk.sign(toSignData.getEncoded());
        	 dsbk.setSealVersion(sealVersion);
        	 dsbk.setContentsPostion(sap.getContentsPostion());
        }else{
        	byte[] sesSignature;
        	if(sealVersion == 4) {
        		String datetime = KGDateUtils.format2GMTTime(signDate, "yyyyMMddHHmmss") + "Z";
        		if(externalSignature instanceof DigitalSignatureCertBytes){
        			DigitalSignatureCertBytes sesDs = (DigitalSignatureCertBytes)externalSignature;
        			if(sesDs instanceof DigitalSignatureByGB){//若为国标接口的签名，直接传输摘要的散列结果
        				DigitalSignatureByGB dsbg = (DigitalSignatureByGB)sesDs;
        				// As the inline note says, GB-interface signing gets the digest directly;
        				// `setDoSm3("0")` sets the signer's flag for that.
        				dsbg.setDoSm3("0");
        				sesDs = dsbg;
        			}
        			byte[] signData = sesDs.sign(pdfSignByteNoShaAndDigest);
        			// The signer returns Base64 text as UTF-8 bytes, which is decoded to the
        			// binary SES structure.
        			sesSignature = new KGBase64().decode(new String(signData, "UTF-8"));
        		}else{
        			DERSequence toSignData = SesSignature.getToSignData(sealBinaryData, datetime, 
        					pdfSignByteNoShaAndDigest, "hash");
        			byte[] signData = externalSignature.sign(toSignData.getEncoded());
        			sesSignature = SesSignature.getSesSignature(toSignData, chain[0].getEncoded(), signData, null).getEncoded();
        		}
    		}else{
	    		DERSequence gmToSignData = GMSesSignature.getGMToSignData(sealBinaryData, KGDateUtils.format2GMTTime(signDate, 
	    				"yyMMddHHmmss")+"Z", pdfSignByteNoShaAndDigest, "hash", chain[0].getEncoded());
	    		byte[] signData = externalSignature.sign(gmToSignData.getEncoded());
	    		sesSignature = GMSesSignature.getGMSesSignature(gmToSignData, signData).getEncoded();
    		}
    		// The structure must fit in the zero buffer; for example, a 9300-byte structure in
    		// 9192 bytes of space fails here.
    		if(estimatedSize < sesSignature.length ){
                throw new IOException("Not enough space");
            }
            System.arraycopy(sesSignature, 0, pkcs7ForSesSign, 0, sesSignature.length);
        	// The finished SES bytes are handed back to signer types that keep them.
        	if(externalSignature instanceof DigitalSignatureSM2)
        		((DigitalSignatureSM2)externalSignature).setSesSignature(sesSignature);
        	if(externalSignature instanceof DigitalSignatureByGB)
        		((DigitalSignatureByGB)externalSignature).setSesSignature(sesSignature);
        }
        
        PdfDictionary dic2 = new PdfDictionary();
        // Hex writing matches the doubled size reserved in `exc`.
        dic2.put(PdfName.CONTENTS, new PdfString(pkcs7ForSesSign).setHexWriting(true));
        // `close` fills the reserved gap with `dic2` and finishes writing the signed document.
        sap.close(dic2);
    }

	private SealGM verifySealInfo(final Certificate[] chain, byte[] sealBinaryData) 
			throws IOException, CertificateEncodingException {
		// The seal is parsed first, because its version and data are needed both here and by the
		// caller.
		SealGM sealGM = SealUtil.getSealInfo(sealBinaryData);
		/** 1 首先验证签章对象的完整性 */
		VerifySealUtil vsu = new VerifySealUtil();
		// Failures in these checks propagate and stop signing.
		vsu.asn1SealComplete(DERSequence.getInstance(sealBinaryData));
		/** 2 验证印章的信息 */
		vsu.verifySeal(sealBinaryData, null);
		/** 3 判断印章中和签名证书中是否存在相同的信息 */
		if(null != chain){
			// This comparison is skipped when no certificate chain is given.
			VerifyCertUtils.verifySignCert(sealGM, chain);
		}
		return sealGM;
	}   
}
