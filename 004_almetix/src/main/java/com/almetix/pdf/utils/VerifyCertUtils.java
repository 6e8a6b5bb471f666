/*
 * Checks a signer certificate against seal data: verifySignCert first tests that the current time
 * falls within the validity of certs[0], then that its encoding appears byte for byte in the
 * seal's certificate list, throwing KGErrorSm2VerifyException at the first failed test.
 */
package com.almetix.pdf.utils;

import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.pdf.executes.signature.VerifyHelperUtils;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Date;

import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DLSequence;

public class VerifyCertUtils {
	
	/**
	 * <p>校验签章人证书.</p>
	 * <p>检查当前时间是否在签章人证书有效期内，以及签章人证书是否在签章人证书列表中.</p>
	 * @param isGM 国密印章数据
	 * @param certs 证书列表
	 * @throws CertificateEncodingException
	 * @throws IOException
	 */
	public static void verifySignCert(SealGM isGM,
			Certificate[] certs) throws CertificateEncodingException,
			IOException
	{
        // 判断当前时间是否在签章人证书有效期范围内
        if (!verifySignCertIndate(certs))
        {
            // The date test runs first, so a certificate that is both expired and unlisted is
            // reported as out of date.
            throw new KGErrorSm2VerifyException("当前时间不在签章人证书有效期范围内！");
        }
        // 判断签章人证书是否在签章人证书列表中
        else if (!isCertInList(isGM, certs))
        {
            throw new KGErrorSm2VerifyException("签章人证书不在签章人证书列表中！");
        }
	}
	
	/**
	 * 判断当前时间是否在签章人证书有效期范围内
	 * @param certs 证书链
	 * @return true  在有效期范围内
	 * @throws CertificateEncodingException
	 * @throws IOException
	 */
	public static boolean verifySignCertIndate(Certificate[] certs)
    		throws CertificateEncodingException, IOException {
    	// Only certs[0] is checked, and an empty array throws ArrayIndexOutOfBoundsException; the
    	// date comes from the certificate's TBS part and is compared with the current time.
    	return VerifyHelperUtils.verifyDate(
    			VerifyHelperUtils.getTbsCert(certs[0].getEncoded()),new Date());
    }
	
	/**
	 * 判断签章人证书是否在签章人证书列表中
	 * @param kgGMData 国密印章数据
	 * @param certs 证书链
	 * @return true  在签章人证书列表中
	 * @throws CertificateEncodingException
	 */
	private static boolean isCertInList(SealGM kgGMData, 
    		Certificate[] certs)
    		throws CertificateEncodingException {
    	DLSequence certList = kgGMData.getCertList();

        int nLen = certList.size();
        boolean flag = false;
        DEROctetString derCert = null;
        for (int i = 0; i < nLen; i++)
        {
            derCert = (DEROctetString)certList.getObjectAt(i);
            // Exact byte comparison against each octet string; an empty list leaves flag false,
            // and an entry that is not a DEROctetString makes the cast throw.
            flag = Arrays.equals(certs[0].getEncoded(), derCert.getOctets());

            if (flag)
            {
                break;
            }
        }
        
        return flag;
    }
}
