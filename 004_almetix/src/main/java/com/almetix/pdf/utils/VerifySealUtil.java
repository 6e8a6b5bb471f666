/*
 * Verifies a stored electronic signature record against document data and throws an exception at
 * the first failed check. verifySignatureStructure stores the record and data, picks the version-4
 * or version-2 path from the header version, and that path runs the checks in order: ASN.1 layout,
 * the SM2 signature under the signer certificate, certificate membership in the seal, the embedded
 * seal's signature and dates, the signing time inside the certificate validity, and the hash
 * against the document data. The instance keeps state between calls: version, useSm2 and errorCode
 * are rewritten as nested structures are parsed. Later checks read whatever value the earlier
 * steps left there.
 */
package com.almetix.pdf.utils;

import com.almetix.commons.KGDateUtils;
import com.almetix.exception.KGElecDigitalSigVerifyException;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SM2;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.signinter.TimeStampValidInter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Primitive;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1String;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class VerifySealUtil {

	/**
	 * Set from the record's header version, then overwritten by verifySeal and asn1SealComplete
	 * with the embedded seal's version; checkCertMatches, cerValid and checkSealValidity read the
	 * latest value.
	 */
	private int version;
	private SignSealInfo sealinfo;
	private TimeStampValidInter timeStampValidInter;
	/**
	 * Written by checkSignatureAlgorithm just before verifySealSignature reads it to choose SM2 or
	 * RSA verification.
	 */
	private boolean useSm2 = true;
	/**
	 * Code of the last structural check that failed, starting at 0; it is never reset, so a reused
	 * instance keeps the old code.
	 */
	private int	errorCode=0;
	/**
	 * Compared byte for byte with the record's stored hash, so callers must pass data in exactly
	 * the stored form.
	 */
	private byte[] documentData ;
	
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public SignSealInfo getSealinfo() {
		return sealinfo;
	}

	public void setSealinfo(SignSealInfo sealinfo) {
		this.sealinfo = sealinfo;
	}

	public TimeStampValidInter getTimeStampValidInter() {
		return timeStampValidInter;
	}

	public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
		this.timeStampValidInter = timeStampValidInter;
	}

	/**
	 * Entry point that must run before the private checks, which read sealinfo; a non-numeric
	 * header version throws NumberFormatException, and any value other than 4 takes the version-2
	 * path.
	 */
	public void verifySignatureStructure(SignSealInfo inSealinfo,byte[] inDocumentData) throws IOException {
		this.sealinfo = inSealinfo;
		this.documentData = inDocumentData;
		version = Integer.valueOf(sealinfo.getHeaderVer());
		if (version == 4) {
			this.verifyVersion4Seal();
		} else {
			this.verifyVersion2Seal();
		}
	}

	/**
	 * Each check runs only if the previous one passed, so the exception names the first failure;
	 * the timestamp is checked only after all of them.
	 */
	private void verifyVersion4Seal() throws IOException {
		byte[] signData = this.sealinfo.getSignData();
		byte[] cert = this.sealinfo.getCert();
		byte[] tosignData = this.sealinfo.getTosignData();
		byte[] hash = this.sealinfo.getHash();
		byte[] sesSignature = this.sealinfo.getSesSignature();
		String signDate = this.sealinfo.getSignDate();
		ASN1Sequence signatureAsn1 = (ASN1Sequence) DERSequence.getInstance(sesSignature);
		// A signature that is not exactly 64 bytes is treated as ASN.1-encoded and converted to
		// the 64-byte form that SM2 verification takes.
		if (signData.length != 64) {
			signData = Asn1Utils.sigDataAns1To64bit(signData);
		}
		
		if (!asn1Complete(signatureAsn1)) {
			throw new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:"+errorCode);
		} else if (!verifySignature(tosignData, cert, signData)) {
			throw new KGErrorSm2VerifyException("验证签名值失败！");
		} else if (!this.checkCertMatches()) {
			throw new KGErrorSm2VerifyException("签章者证书与电子印章不匹配！");
		} else {
			this.verifySeal(this.sealinfo.getEseal(), signDate);
			if (!cerValid()) {
				throw new KGErrorSm2VerifyException("签章时间不在证书有效期内！");
			} else {
				if(!Arrays.equals(hash, this.documentData)){
					throw new KGErrorSm2VerifyException("文档已被篡改！");
				}
			}
		}
		
		this.sealinfo.getTimeStamp();
		byte[] timeData = this.sealinfo.getTimeData();
		byte[] verifyData = this.sealinfo.getSignData();
		this.sealinfo.getSignDate();
		// The timestamp is skipped without error when no validator is set or the record has no
		// timestamp data; the validator receives the signature as stored, not the 64-byte
		// conversion.
		if (this.timeStampValidInter != null && timeData != null) {
			if (!this.timeStampValidInter.valid(timeData, verifyData)) {
				throw new KGErrorSm2VerifyException("验证时间戳失败！");
			}
		}
	}

	/**
	 * Runs the same chain as the version-4 path but has no timestamp step.
	 */
	private void verifyVersion2Seal() throws IOException {
		byte[] signData = this.sealinfo.getSignData();
		byte[] cert = this.sealinfo.getCert();
		byte[] hash = this.sealinfo.getHash();
		byte[] tosignData = this.sealinfo.getTosignData();
		byte[] sesSignature = this.sealinfo.getSesSignature();
		String signDate = this.sealinfo.getSignDate();
		ASN1Sequence signatureAsn1 = (ASN1Sequence) DERSequence.getInstance(sesSignature);
		if (signData.length != 64) {
			signData = Asn1Utils.sigDataAns1To64bit(signData);
		}
		
		if (!asn1Complete(signatureAsn1)) {
			throw new KGElecDigitalSigVerifyException("验证签章结构体完整性失败！errorCode:"+errorCode);
		} else if (!verifySignature(tosignData, cert, signData)) {
			throw new KGErrorSm2VerifyException("验证签名值失败！");
		} else if (!this.checkCertMatches()) {
			throw new KGErrorSm2VerifyException("签章者证书与电子印章不匹配！");
		} else {
			this.verifySeal(this.sealinfo.getEseal(), signDate);
			if (!cerValid()) {
				throw new KGErrorSm2VerifyException("签章时间不在证书有效期内！");
			} else {
				if(!Arrays.equals(hash, this.documentData)){
					throw new KGErrorSm2VerifyException("文档已被篡改！");
				}
			}
		}
	}
	
	/**
	 * The first argument is the to-be-signed bytes, not a digest; the key comes from the
	 * certificate's TBS part.
	 */
	private boolean verifySignature(byte[] hash, byte[] cert, byte[] signData)
			throws IOException {
		TBSCertificateStructure tbs = parseTbsCertificate(cert);
		byte[] publicKeyByte = extractPublicKey(tbs);

		// verifySignValue
		SM2 sm2 = new SM2(true);
		return sm2.Verify(hash, signData, publicKeyByte);
	}
	
	private static TBSCertificateStructure parseTbsCertificate(byte[] cert)
			throws IOException {
		// Element 0 of the outer certificate sequence is the TBS structure.
		return TBSCertificateStructure.getInstance(((ASN1Sequence) ASN1Primitive.fromByteArray(cert)).getObjectAt(0));
	}

	/**
	 * The key bit string must hold at least 65 bytes or arraycopy throws; bytes after the 64
	 * copied are ignored.
	 */
	private static byte[] extractPublicKey(TBSCertificateStructure tbsCert) {
		byte[] pubKeyByte = tbsCert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();

		// raw 64-byte key without the leading byte
		byte[] b = new byte[64];
		System.arraycopy(pubKeyByte, 1, b, 0, b.length);
		return b;
	}
	/**
	 * Returns true only if the signer certificate bytes equal one octet string in the seal's
	 * certificate list. For version 4 with a certificate type other than "1" the loop is skipped
	 * and it returns false. Each list entry must be a DEROctetString or the cast throws.
	 */
	private boolean checkCertMatches() {
		boolean equals = false;
		String certTpye = this.sealinfo.getCertType();
		byte[] uniqueSigCertCert = this.sealinfo.getCert();
		DLSequence encryptCertList = this.sealinfo.getCertList();
		int size = encryptCertList.size();
		if (this.version != 4 || certTpye.equals("1")) {
			DEROctetString octstr = null;

			for (int i = 0; i < size; ++i) {
				octstr = (DEROctetString) encryptCertList.getObjectAt(i);
				equals = Arrays.equals(uniqueSigCertCert, octstr.getOctets());
				if (equals) {
					break;
				}
			}
		}

		return equals;
	}

	/**
	 * Compares 14-digit yyyyMMddHHmmss values as longs, with both bounds inclusive.
	 */
	public  boolean cerValid() throws IOException {
		Certificate cert = Certificate
				.getInstance(((ASN1Sequence) ASN1Primitive.fromByteArray(this.sealinfo.getCert())));
		String startTime = cert.getStartDate().getTime();
		String endTime = cert.getEndDate().getTime();
		String thsignDate = this.sealinfo.getSignDate();
		// Version-2 sign dates carry a two-digit year, so "20" is prepended: "230115103000Z"
		// becomes "20230115103000".
		if (this.version == 2) {
			thsignDate = ("20" + thsignDate).substring(0, 14);
		} else {
			thsignDate = thsignDate.substring(0, 14);
		}
		
		Long longSignDate = Long.parseLong(thsignDate);
		Long valStartTime = Long.parseLong(startTime.substring(0, 14));
		Long valEndTime = Long.parseLong(endTime.substring(0, 14));
		
		if (valStartTime <= longSignDate && valEndTime >= longSignDate) {
			return true;
		}

		return false;

	}
	/**
	 * Returns true when the second argument's first 14 digits are less than or equal to the
	 * first's; both strings need at least 14 digit characters.
	 */
	public boolean validsigndate(String timeStampbegin, String timeStampend) {
		timeStampend = timeStampend.substring(0, 14);
		timeStampbegin = timeStampbegin.substring(0, 14);
		Long timeStampbegin1 = Long.parseLong(timeStampbegin);
		Long timeStampend1 = Long.valueOf(Long.parseLong(timeStampend));
		if (timeStampend1 <= timeStampbegin1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks the embedded seal: its head tag must be "ES", its signature must verify over a
	 * version-dependent byte sequence, its creation date must fall inside the maker certificate's
	 * validity, and the sign date must fall inside the seal's validity period. Any version other
	 * than 2 or 4 is rejected.
	 */
	public  void verifySeal(byte[] eseal, String thsignDate) throws IOException {
		DEROctetString picture = null;
		DERBitString signature = null;
		byte[] tbs = null;
		X509CertificateStructure cert = null;
		ASN1InputStream derin = new ASN1InputStream(eseal);
		ASN1Sequence seq0 = (ASN1Sequence) derin.readObject();
		ASN1Sequence  esealInfo= (ASN1Sequence) seq0.getObjectAt(0);
        ASN1Sequence   humInfo= (ASN1Sequence) esealInfo.getObjectAt(0);
        String headflag=((ASN1String) humInfo.getObjectAt(0)).toString();
        if(!headflag.equals("ES")){
        	 throw new KGErrorSm2VerifyException("头标识错误！");
        }
        // Overwrites the instance version with the seal's own version, which the later validity
        // check uses.
        this.version=((ASN1Integer) humInfo.getObjectAt(1)).getValue().intValue();
        if(this.version == 4){
		  picture = (DEROctetString) seq0.getObjectAt(1);
		  signature = (DERBitString) seq0.getObjectAt(3);
		  // For version 4 the signed bytes are the DER encoding of the seal-info sequence.
		  tbs = esealInfo.getEncoded();
        }else if(this.version == 2){
        	ASN1Sequence  singInfo= (ASN1Sequence) seq0.getObjectAt(1);
        	DEROctetString  v2picture = (DEROctetString) singInfo.getObjectAt(0);
        	signature = (DERBitString) singInfo.getObjectAt(2);
			ASN1EncodableVector v = new ASN1EncodableVector();
			v.add(esealInfo);
			v.add(v2picture);
			v.add((ASN1ObjectIdentifier)singInfo.getObjectAt(1));
			// For version 2 the signed bytes are rebuilt as a new sequence of seal info, picture
			// and the signing-info identifier, in that order, then re-encoded.
			tbs = new DERSequence(v).getEncoded();
			
        }else{
        	throw new KGErrorSm2VerifyException("印章版本号错误！");
        }
		
		
		SealGM es = SealUtil.getSealInfo(eseal);
		// Must run before verifySealSignature, because it sets useSm2.
		this.checkSignatureAlgorithm(es.getSignatureAlgorithm());
		byte[] cert_eseal = es.getCert();
		ASN1InputStream in = new ASN1InputStream(cert_eseal);
		cert = new X509CertificateStructure(((ASN1Sequence) in.readObject()));
		this.verifySealSignature(cert, tbs, es.getSignData(), cert_eseal);
		this.checkSealDate(cert, es.getCreateDate());
		this.checkSealValidity(esealInfo, thsignDate);
	}

	/**
	 * On the SM2 path the key is taken the same way as extractPublicKey; otherwise SHA1withRSA is
	 * checked through the Bouncy Castle provider. Security exceptions are wrapped in
	 * RuntimeException, and a signature that fails to verify throws.
	 */
	private void verifySealSignature(X509CertificateStructure cert, byte[] tbs,
			byte[] signData, byte[] cert_eseal) throws IOException {
		boolean signValueVerified = false;
		if (signData.length != 64) {
			signData = Asn1Utils.sigDataAns1To64bit(signData);
		}

		if (this.useSm2) {
			byte[] publicKeyByte = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			byte[] b = new byte[64];
			System.arraycopy(publicKeyByte, 1, b, 0, b.length);
			SM2 sm2 = new SM2(true);
			signValueVerified = sm2.Verify(tbs, signData, b);
		} else {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				ByteArrayInputStream bIn = new ByteArrayInputStream(cert_eseal);
				X509Certificate x509 = (X509Certificate) cf
						.generateCertificate(bIn);
				PublicKey publickey = x509.getPublicKey();
				BouncyCastleProvider provider = new BouncyCastleProvider();
				Signature calg = Signature.getInstance("SHA1withRSA", provider);
				calg.initVerify(publickey);
				calg.update(tbs);
				signValueVerified = calg.verify(signData);
			} catch (InvalidKeyException arg11) {
				throw new RuntimeException(arg11);
			} catch (GeneralSecurityException arg12) {
				throw new RuntimeException(arg12);
			}
		}

		if (!signValueVerified) {
			throw new KGErrorSm2VerifyException("验证电子印章签名值失败！");
		}
	}

	/**
	 * Compares at yyMMddHHmmss precision with inclusive bounds: substring(2, 14) turns
	 * "20230115103000..." into 230115103000, matching the creation date's format. With two-digit
	 * years the ordering only holds within one century.
	 */
	private void checkSealDate(X509CertificateStructure cert,
			Date sealCreateDate) {
		Long dataBegin = Long.parseLong(cert.getStartDate().getTime().substring(2, 14));
		Long dataEnd = Long.parseLong(cert.getEndDate().getTime().substring(2, 14));
		Long dateCreate = Long.parseLong(KGDateUtils.format(sealCreateDate, "yyMMddHHmmss"));
		if (dataBegin > dateCreate || dataEnd < dateCreate) {
			throw new KGErrorSm2VerifyException("制章时间不在制章人证书有效期内！");
		}
	}
	
	/**
	 * Version 4 reads GeneralizedTime bounds at indexes 5 and 6 of the validity sequence; other
	 * versions read UTCTime at 4 and 5. The last character is dropped from each bound, and the
	 * sign date is parsed the same way, so all three must have the same digit count.
	 */
	private  void checkSealValidity(ASN1Sequence esealInfo,
			String thsignDate) {
		Long sealStartTime;
		Long sealEndTime;
		String s_startTime = "";
		String s_endTime = "";
		ASN1Sequence validityPeriod = (ASN1Sequence) esealInfo.getObjectAt(2);
		if(this.version == 4){
			s_startTime = ((ASN1GeneralizedTime) validityPeriod.getObjectAt(5)).getTimeString();
		}else{
			s_startTime = ((ASN1UTCTime) validityPeriod.getObjectAt(4)).toString();
		}
		s_startTime = s_startTime.substring(0, s_startTime.length()-1);
		sealStartTime = Long.parseLong(s_startTime);
		if(this.version == 4){
			s_endTime = ((ASN1GeneralizedTime) validityPeriod.getObjectAt(6)).getTimeString();
		}else{
			s_endTime = ((ASN1UTCTime) validityPeriod.getObjectAt(5)).toString();
		}
		sealEndTime = Long.parseLong(s_endTime.substring(0, s_endTime.length()-1));
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
		// The current-time fallback matches the bound format: "20251231235959Z" has 15 characters,
		// so the current time is formatted yyyyMMddHHmmss; otherwise it uses yyMMddHHmmss.
		if(s_endTime.length()==15){
			format = new SimpleDateFormat("yyyyMMddHHmmss");
		}
		long longSignDate=0;
		if (thsignDate != null) {
			longSignDate = Long.parseLong(thsignDate.substring(0, thsignDate.length()-1));
	    }else {
			thsignDate = format.format(new Date());
			longSignDate = Long.parseLong(thsignDate);
		}
		if (sealStartTime > longSignDate || sealEndTime < longSignDate) {
			throw new KGErrorSm2VerifyException("签章时间不在电子印章的有效期内！");
		}
	}

	/**
	 * Only the two listed identifiers select SM2; any other value selects RSA verification, and a
	 * null identifier throws.
	 */
	private  void checkSignatureAlgorithm(String sigAlgOId)
			throws IOException {
		if (sigAlgOId.equals("1.2.156.10197.1.501")
				|| sigAlgOId.equals("1.2.156.10197.1.301")) {
			this.useSm2 = true;
		} else {
			this.useSm2 = false;
		}

	}
	
	/**
	 * Reads the version from element [0][0][1] and then checks element counts and the algorithm
	 * identifier, setting errorCode 4 to 9 on the first mismatch. Versions other than 2 and 4 pass
	 * without checks. asn1Complete ignores the boolean result, so there its effect is the updated
	 * version and errorCode.
	 */
	public boolean asn1SealComplete(ASN1Sequence asn1Seq){
		String OID = "";
		this.version = ((ASN1Integer)((ASN1Sequence)((ASN1Sequence)asn1Seq.getObjectAt(0)).getObjectAt(0)).getObjectAt(1)).getValue().intValue(); 
		if(this.version ==4){
			if(asn1Seq.size() != 4){
				this.errorCode = 4;
				return false;
			}
			OID = ((ASN1ObjectIdentifier)asn1Seq.getObjectAt(2)).toString();
			if(!OID.equals("1.2.156.10197.1.501")){
				this.errorCode = 9;
				return false;
			}
			ASN1Sequence signTemp0 = (ASN1Sequence)asn1Seq.getObjectAt(0);
			int length = signTemp0.size();
			if(length<4||length>5){
				this.errorCode = 5;
				return false;
			}
			if(((ASN1Sequence)signTemp0.getObjectAt(0)).size() != 3){
				this.errorCode = 6;
				return false;
			}
			if(((ASN1Sequence)signTemp0.getObjectAt(2)).size() != 7){
				this.errorCode = 7;
				return false;
			}
			if(((ASN1Sequence)signTemp0.getObjectAt(3)).size() != 4){
				this.errorCode = 8;
				return false;
			}
		}else if(this.version ==2){
			OID = ((ASN1ObjectIdentifier)((ASN1Sequence)asn1Seq.getObjectAt(1)).getObjectAt(1)).toString();
			if(!OID.equals("1.2.156.10197.1.501")){
				this.errorCode = 9;
				return false;
			}
			ASN1Sequence signTemp0 = (ASN1Sequence)asn1Seq.getObjectAt(0);
			if(signTemp0.size()!=5){
				this.errorCode = 5;
				return false;
			}
			if(((ASN1Sequence)signTemp0.getObjectAt(0)).size() != 3){
				this.errorCode = 6;
				return false;
			}
			if(((ASN1Sequence)signTemp0.getObjectAt(2)).size() != 6){
				this.errorCode = 7;
				return false;
			}
			if(((ASN1Sequence)signTemp0.getObjectAt(3)).size() != 4){
				this.errorCode = 8;
				return false;
			}
		}
		return true;
	}
	/**
	 * Fails with code 10 if the record's version and header version differ, then checks the outer
	 * sequence's size and algorithm identifier for version 4 or 2. It returns true for other
	 * versions, and true after handing element [0][1] to asn1SealComplete.
	 */
	public boolean asn1Complete(ASN1Sequence asn1Seq){
		ASN1Sequence seq;
		String OID="";
		int length;
		String version = this.sealinfo.getVersion();
		String headVersion = this.sealinfo.getHeaderVer();
		if(!headVersion.equals(version)){
			this.errorCode = 10;
			return false;
		}
		if(this.version ==4){
			OID = ((ASN1ObjectIdentifier)asn1Seq.getObjectAt(2)).toString();
			if(!OID.equals("1.2.156.10197.1.501")){
				this.errorCode = 1;
				return false;
			}
			length = asn1Seq.size();
			if(length<4||length>5){
				this.errorCode = 2;
				return false;
			}
			seq = (ASN1Sequence)asn1Seq.getObjectAt(0);
			if(seq.size() != 5){
				this.errorCode = 3;
				return false;
			}
			ASN1Sequence eseal = (ASN1Sequence)seq.getObjectAt(1);
			asn1SealComplete(eseal);
		}else if(this.version ==2){
			if(asn1Seq.size() != 2){
				this.errorCode = 2;
				return false;
			}
			seq = (ASN1Sequence)asn1Seq.getObjectAt(0);
			OID = ((ASN1ObjectIdentifier)seq.getObjectAt(6)).toString();
			if(!OID.equals("1.2.156.10197.1.501")){
				this.errorCode = 1;
				return false;
			}
			ASN1Sequence eseal = (ASN1Sequence)seq.getObjectAt(1);
			asn1SealComplete(eseal);
		}
		return true;
	}
	

}
