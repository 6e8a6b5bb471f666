/*
 * Checks a DER-encoded seal in three steps and throws a RuntimeException at the first failure: the
 * signature over the seal data, the validity of the certificate carried in the seal, and the
 * validity period stored in the seal itself. The signed bytes are rebuilt as a DER sequence of the
 * info sequence, the certificate octet string and the algorithm identifier. The algorithm
 * identifier decides whether the SM2 class or SHA1withRSA checks them.
 */
package com.almetix.kgcore.gm;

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
import org.kg.bouncycastle.asn1.ASN1InputStream;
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
     * 验证电子印章，验证失败时抛出异常
     * @param sealData 电子印章数据
     */
    public void verifySeal(byte[] sealData) throws IOException{
        ASN1InputStream ais = new ASN1InputStream(sealData);
        ASN1Sequence SES_Seal = (ASN1Sequence)ais.readObject();
        ASN1Sequence SES_SignatureInfo = (ASN1Sequence)SES_Seal.getObjectAt(1);
        ASN1ObjectIdentifier signatureAlgOid = (ASN1ObjectIdentifier)SES_SignatureInfo.getObjectAt(1);  //获取电子签名算法
        byte[] algidByte = signatureAlgOid.getEncoded();
        // The encoded identifier starts with a tag byte and a one-byte length, so dropping four
        // hex characters leaves only the content bytes. Hex gives lowercase text, so the constant
        // is lowered before the comparison.
        String signatureAlg = Hex.toHexString(algidByte).substring(4);
        boolean Sm2 = signatureAlg.equals(new String("2A811CCF55018375").toLowerCase());

        //验证电子印章信息
        ASN1Sequence esealInfoSequence = (ASN1Sequence)SES_Seal.getObjectAt(0);
        // The signature is checked over exactly this three-element sequence, re-encoded as DER in
        // this order, so reordering or adding elements makes every valid seal fail.
        ASN1EncodableVector tobSign = new ASN1EncodableVector();
        tobSign.add(esealInfoSequence);
        tobSign.add((DEROctetString)SES_SignatureInfo.getObjectAt(0));
        tobSign.add(signatureAlgOid);
        DERSequence toBeSigned = new DERSequence(tobSign);
        byte[] tbsByteData = toBeSigned.getEncoded();
        byte[] certByte = ((DEROctetString)SES_SignatureInfo.getObjectAt(0)).getOctets();
        ASN1InputStream bis = new ASN1InputStream(certByte);
        X509CertificateStructure cert = new X509CertificateStructure((ASN1Sequence)bis.readObject());
        DERBitString signDerBitString  = (DERBitString) SES_SignatureInfo.getObjectAt(2);
        byte[] signData = signDerBitString.getBytes();
        boolean result = false;
        if (Sm2) {
            byte[] byPuk=cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
            // The key bit string is expected to hold a leading format byte followed by 64 key
            // bytes. Bytes 1 to 64 are copied, and a shorter key makes arraycopy throw.
            byte[] pk = new byte[64];
            System.arraycopy(byPuk, 1, pk, 0, 64);
            SM2 sm =new SM2(true);
            result=sm.Verify(tbsByteData,signData,pk);
        }
        else {
            try {
                CertificateFactory factory = CertificateFactory.getInstance("X.509");
                X509Certificate x509 = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certByte));
                PublicKey publicKey = x509.getPublicKey();
                Signature signature = Signature.getInstance("SHA1withRSA", new BouncyCastleProvider());
                signature.initVerify(publicKey);
                signature.update(tbsByteData);
                result = signature.verify(signData);
            } catch (InvalidKeyException e) {
            	throw new RuntimeException("验证电子印章失败：验证电子印章签名值失败！");
            } catch (GeneralSecurityException e) {
            	throw new RuntimeException("验证电子印章失败：验证电子印章签名值失败！");
            }
        }
        // A false result from either branch ends with the same signature-failure message as a
        // thrown key or algorithm error.
        if (result==false)
        	throw new RuntimeException("验证电子印章失败：验证电子印章签名值失败！");
        //验证制章人证书有效期
        Long certStartDateTime = Long.parseLong(cert.getStartDate().getTime().substring(2,14));
        Long certEndDateTime = Long.parseLong(cert.getEndDate().getTime().substring(2,14));
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        Long localDateTime = Long.parseLong(sdf.format(new Date()));
        if (! (certStartDateTime <= localDateTime && certEndDateTime >= localDateTime)){
        	throw new RuntimeException("验证电子印章失败：验证电子印章制章人证书有效期失败！");
        }
        //验证印章有效期
        ASN1Sequence propertyInfo = (ASN1Sequence)esealInfoSequence.getObjectAt(2); //获取信息属性
        // Elements 4 and 5 of the property sequence are read as the seal's start and end times.
        String validStartTime =  ((ASN1UTCTime)propertyInfo.getObjectAt(4)).toString();
        // The last character of the UTC time text, normally its zone letter, is cut off. This
        // leaves twelve digits in the same yyMMddHHmmss order as the local time.
        Long validStartTimeL = Long.parseLong(validStartTime.substring(0,validStartTime.length()-1));
        String validEndTime =  ((ASN1UTCTime)propertyInfo.getObjectAt(5)).toString();
        Long validEndTimeL = Long.parseLong(validEndTime.substring(0,validEndTime.length()-1));
        localDateTime = Long.parseLong(sdf.format(new Date()));
        if (! (validStartTimeL <= localDateTime && validEndTimeL >= localDateTime)){
        	throw new RuntimeException("验证电子印章失败：验证电子印章的有效期失败！");
        }
    }
}
