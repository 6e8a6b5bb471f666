/*
 * Reads a DER certificate and reports selected fields as JSON. parseCert decodes the certificate
 * and records its version, the serial number as hex, and the subject and issuer common names found
 * by getCN. It also records a signature algorithm name, built from a digest lookup on the
 * signature OID and from the public-key OID, and the validity dates formatted by KGDateUtils.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.security.DigestAlgorithms;
import com.alibaba.fastjson.JSONObject;
import com.almetix.commons.KGDateUtils;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.x509.Certificate;
import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 证书工具类
 *
 */
public class CertUtils {

    /**
     * 将证书的基本信息解析为json对象
     */
    public static JSONObject parseCert(byte[] b) throws IOException {
        ASN1Sequence seq=ASN1Sequence.getInstance(b);
        Certificate cert=Certificate.getInstance(seq);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", "V" + cert.getVersionNumber());
        // toByteArray keeps a leading zero byte for serials whose top bit is set, so the hex may
        // start with "00".
        byte[] b1 = cert.getSerialNumber().getValue().toByteArray();
        byte[] byteSerialNum = Hex.encode(b1);
        jsonObject.put("serialNumber", new String(byteSerialNum));
        //subjectDN
        String subjectStr = getCN(cert.getSubject().toString());
        //issuerDN
        String issuerStr = getCN(cert.getIssuer().toString());
        jsonObject.put("subjectDN", subjectStr);
        jsonObject.put("issuerDN", issuerStr);
        //sigAlg
        String signAlgOid = cert.getSignatureAlgorithm().getAlgorithm().toString();
        String digestAlg = DigestAlgorithms.getDigest(signAlgOid);
        // DigestAlgorithms.getDigest gives back the OID itself when it has no name for it, and
        // that case is reported as SM3.
        if (digestAlg.equals(signAlgOid))
            digestAlg = "SM3";
        String publicKeyAlgOid = cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().toString();
        String signAlgStr = null;
        // Only two key OIDs are accepted, named RSA and SM2 here; any other makes the whole parse
        // throw. E.g. digest SM3 with the second OID yields "SM3withSM2".
        if ("1.2.840.113549.1.1.1".equals(publicKeyAlgOid))
            signAlgStr = "RSA";
        else if ("1.2.840.10045.2.1".equals(publicKeyAlgOid))
            signAlgStr = "SM2";
        else
            throw new RuntimeException("目前不支持签名算法oid：" + publicKeyAlgOid);
        String sigAlgstring = digestAlg + "with" + signAlgStr;
        jsonObject.put("sigAlg", sigAlgstring);
        jsonObject.put("notBefore", KGDateUtils.dateTime(cert.getStartDate().getDate()));
        jsonObject.put("notAfter", KGDateUtils.dateTime(cert.getEndDate().getDate()));
        return jsonObject;
    }


    /**
     * 获取DN中的CN字段的值
     * 入参可以为subjectStr,也可以为issuerStr
     */
    public static String getCN(String subjectStr) {
        // The upper-case copy finds "CN=" regardless of case, while the value is cut from the
        // original string to keep its case.
        String str = subjectStr.toUpperCase();
        int CNIndex = str.indexOf("CN=");
        //截取的第一个，分隔符可能是,或者+
        int plusIndex = str.indexOf(",", CNIndex);
        if (plusIndex == -1)
            plusIndex = str.indexOf("+", CNIndex);

        String cn = null;
        if (plusIndex != -1) {
            cn = subjectStr.substring(CNIndex + 3, plusIndex);
        } else {
            cn = subjectStr.substring(CNIndex + 3);
        }
        return cn;
    }

}
