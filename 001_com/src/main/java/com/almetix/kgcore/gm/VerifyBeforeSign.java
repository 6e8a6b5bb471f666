/*
 * Verifies an electronic seal given as DER bytes. verifySeal parses the outer sequence and,
 * depending on the header version, takes the signed content, certificate, algorithm identifier and
 * signature from one of two layouts. It then runs the checks in a fixed order. checkAlgorithm must
 * run before checkSigndata because it sets the shared Sm2 flag, which selects SM2 or SHA1withRSA
 * verification. The ver field, set in verifySeal, selects the field positions and time types that
 * checkStamp reads. Any failed check throws RuntimeException, so a normal return means the
 * signature, the certificate validity window and the seal validity window all held at the current
 * time.
 */
package com.almetix.kgcore.gm;

import com.almetix.commons.KGDateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1GeneralizedTime;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.ASN1UTCTime;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.X509CertificateStructure;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kg.bouncycastle.util.encoders.Hex;

public class VerifyBeforeSign {
	/**
	 * Overwritten by checkAlgorithm on every verifySeal call; the default true only applies if
	 * checkSigndata is called on its own.
	 */
	boolean Sm2 = true;
	/**
	 * Header version of the seal last parsed by verifySeal; checkStamp depends on it, so one
	 * instance holds the state of one seal at a time.
	 */
	int ver = 0;
	/**
	 * 验证电子印章
	 * @param sealData
	 * @throws IOException
	 */
	public void verifySeal(byte[] sealData) throws java.io.IOException {
		ASN1Sequence	signInfo = null;
		ASN1ObjectIdentifier algorithm = null;
		DEROctetString	certString = null;
		DERBitString	signDataString = null;
		byte[]			toSignData = null;
		ASN1InputStream asn1InputStream = new ASN1InputStream (sealData);
		
		ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();//整个印章
		ASN1Sequence esealInfoSequence = (ASN1Sequence) sequence.getObjectAt(0);

		ASN1Sequence headerSequence = (ASN1Sequence) esealInfoSequence.getObjectAt(0);
		ASN1Integer version = (ASN1Integer) headerSequence.getObjectAt(1);
		ver = version.getValue().intValue();
		// Version 4 signs the DER encoding of the seal info alone; any other version signs a
		// rebuilt sequence of seal info, certificate and algorithm.
		if (ver == 4) {
			// 4 版本
			/**
			 * ESeal::={
			 *   esealInfo EseaInfo ,
			 *   cert  Certificate,
			 *   sigAlg AlgorithmIdentifier,
			 *   signature BIT STRING
			 * }
			 */
			algorithm = (ASN1ObjectIdentifier) sequence.getObjectAt(2);
			certString = (DEROctetString) sequence.getObjectAt(1);
			signDataString = (DERBitString) sequence.getObjectAt(3);
			toSignData = esealInfoSequence.getEncoded();
		} else {
			// 3版本
			/**
			 * SignedData::={
			 *   tobeSigned ToBeSigned,
			 *   cert	Certificate,
			 *   sigAlg	AlgorithmIdentifier,
			 *   signature BIT STRING
			 * }
			 */
			signInfo = (ASN1Sequence) sequence.getObjectAt(1);

			algorithm = (ASN1ObjectIdentifier) signInfo.getObjectAt(1);			
			certString = (DEROctetString) signInfo.getObjectAt(0);
			signDataString = (DERBitString) signInfo.getObjectAt(2);
			
			// The rebuilt sequence is DER-encoded in this exact order, so it must match the
			// signer's encoding byte for byte or verification fails.
			ASN1EncodableVector toSign = new ASN1EncodableVector();
			toSign.add(esealInfoSequence);
			toSign.add(certString);
			toSign.add(algorithm);			
			DERSequence toSignSequence =new DERSequence(toSign);			
			toSignData = toSignSequence.getEncoded();
		}
		
		// Must come before checkSigndata, since it decides which verification branch runs.
		checkAlgorithm(algorithm);
		byte[] certByte = certString.getOctets();
		ASN1InputStream certStream = new ASN1InputStream(certByte);
		X509CertificateStructure cert = new X509CertificateStructure((ASN1Sequence) certStream.readObject());
		byte[] signData = signDataString.getBytes();

		//验证签章
		checkSigndata(cert, toSignData, signData, certByte);
		checkCert(cert);
		//验证印章
		checkStamp(esealInfoSequence);
	}
	
	/**
	 * 验证电子印章签名值
	 * @param cert 
	 * @param toSignData
	 * @param signData
	 * @param certByte
	 * @throws java.io.IOException
	 */
	public void checkSigndata(X509CertificateStructure cert,
			byte[] toSignData, byte[] signData,byte[] certByte) throws java.io.IOException {
		boolean result = false;
		if (Sm2) {
			// A signature that is not already 64 raw bytes is treated as a DER sequence of two
			// integers and converted to r followed by s, 32 bytes each.
			if (signData.length != 64){
				signData = sigDataAns1To64bit(signData);
			}
			byte [] byPuk = cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
			byte[] pk = new byte[64];
			// Skips the leading point-format byte of the public key bit string and keeps the next
			// 64 bytes, the X and Y coordinates the SM2 verifier takes.
			System.arraycopy(byPuk, 1, pk, 0, 64);
			SM2 sm2 = new SM2(true);
			result = sm2.Verify(toSignData, signData, pk);
		} else {
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certByte));
				PublicKey publicKey = certificate.getPublicKey();
				Signature signature = Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());
				signature.initVerify(publicKey);
				signature.update(toSignData);
				result = signature.verify(signData);
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e);
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			}
		}
		
		// Both branches report a bad signature as result false; it becomes an exception only here,
		// while RSA setup errors are wrapped separately above.
		if (!result) {
			throw new RuntimeException("验证电子印章失败：验证电子印章签名值失败！");
		}
	}
	
	/**
	 * 验证证书有效期
	 * @param cert
	 */
	public void checkCert(X509CertificateStructure cert){
		// Characters 2 to 13 of the certificate time string form a yyMMddHHmmss number, compared
		// with the current time formatted the same way; both bounds are inclusive.
		long startDate = Long.parseLong(cert.getStartDate().getTime().substring(2,14));
		long endDate = Long.parseLong(cert.getEndDate().getTime().substring(2,14));
		String format = KGDateUtils.format(new Date(), "yyMMddHHmmss");
		long date = Long.parseLong(format);
		if(!(startDate <= date && endDate >= date)){
			throw new RuntimeException("验证电子印章失败：验证电子印章制章人证书有效期失败！");
		}
	}

	/**
	 * 验证印章
	 * @param esealInfoSequence
	 */
	public void checkStamp(ASN1Sequence esealInfoSequence){
			String validStart = "";
			String validEnd = "";
		
			ASN1Sequence propertySequence  = (ASN1Sequence) esealInfoSequence.getObjectAt(2);// validStart\validEnd
			if (ver == 4) {
				validStart = ((ASN1GeneralizedTime) (propertySequence.getObjectAt(5))).getTimeString();
			} else {
				validStart = ((ASN1UTCTime) (propertySequence.getObjectAt(4))).toString();
			}
			// Drops the final zone character before parsing, leaving only digits.
			Long validStartLong = Long.parseLong(validStart.substring(0, validStart.length()-1));
			if (ver == 4) {
				validEnd = ((ASN1GeneralizedTime) (propertySequence.getObjectAt(6))).getTimeString();
			} else {
				validEnd = ((ASN1UTCTime) (propertySequence.getObjectAt(5))).toString();
			}
			Long validEndLong = Long.parseLong(validEnd.substring(0, validEnd.length() - 1));
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
			
			// A 15-character end string means 14 digits plus the zone character, so the current
			// time is formatted with a four-digit year to match; otherwise 12 digits are compared
			// in yyMMddHHmmss form.
			if (validEnd.length() == 15) {
				sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			}
			
			long date = Long.parseLong(sdf.format(new Date()));
				date = Long.parseLong(sdf.format(new Date()));
			if(!(validStartLong <= date && validEndLong >= date)){
				throw new RuntimeException("验证电子印章失败：验证电子印章的有效期失败！");
			}		
	}
	
	public void checkAlgorithm(ASN1ObjectIdentifier algorithm) throws  java.io.IOException{
		byte[] algorithmByte = algorithm.getEncoded();
		// Removes the first two encoded bytes (four hex digits: tag and length), leaving the
		// identifier's content bytes in lowercase hex.
		String str = Hex.toHexString(algorithmByte).substring(4);//size
		// Any identifier other than this constant sets Sm2 false and selects the RSA branch.
		Sm2 = str.equals(new String("2A811CCF55018375").toLowerCase());
	}

	public byte[] sigDataAns1To64bit(byte[] signData) throws java.io.IOException{
		ASN1Sequence sequense = ASN1Sequence.getInstance(signData);
		ASN1Integer ans1Int0 = (ASN1Integer) sequense.getObjectAt(0);
		ASN1Integer ans1Int1 = (ASN1Integer) sequense.getObjectAt(1);
		byte[] sig1 = ans1Int0.getValue().toByteArray();
		byte[] sig2 = ans1Int1.getValue().toByteArray();
		byte[] buff = new byte[64];
		int srcPos;
		// A BigInteger's bytes may carry an extra leading sign byte (33 bytes) or be shorter than
		// 32. Keeping the last 32 and right-aligning shorter values pads with zeros. For example,
		// a 31-byte r lands at buff[1..31], and a 33-byte r loses its first byte.
		srcPos = Math.max(0, sig1.length - 32);
		System.arraycopy(sig1, srcPos, buff, Math.max(0, 32 - sig1.length), sig1.length - srcPos);
		srcPos = Math.max(0, sig2.length - 32);
		// s fills the second half from offset 32 with the same alignment rule.
		System.arraycopy(sig2, srcPos, buff, 32 + Math.max(0, 32 - sig2.length), sig2.length - srcPos);
		return buff;		
	}
}
