/*
 * Checks an electronic seal structure. For one signature-algorithm identifier, it verifies the
 * seal's SM2 signature against the public key in the seal's own certificate. In every case it
 * checks that the given signing time lies within the seal's validity period. Both checks report
 * failure by throwing KGErrorSm2VerifyException, so verify returns normally only when they pass.
 */
package com.almetix.pdf.executes.signature;

import com.almetix.commons.KGDateUtils;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SM2;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.pdf.utils.Asn1Utils;

import java.io.IOException;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

/**电子印章结构验签及有效期验证
 */
public class VerifyGMSeal {

    private SealGM sealGM;
    /**
     * Signing time compared against the seal's validity period.
     */
    private Date date;

    public VerifyGMSeal(SealGM sealGM,Date date){
        this.sealGM = sealGM;
        this.date = date;
    }

    public void verify()throws IOException {
        //sm2算法印章结构需要验签
        if("1.2.156.10197.1.501".equals(sealGM.getSignatureAlgorithm())){
            // Other algorithm identifiers skip signature checking and go straight to the date
            // check.
            verifySealSignature();
        }
        checkValidity();
    }

    //印章ASN1结构体中数字签名验签
    private void verifySealSignature() throws IOException {
        byte[] plain = null;
        // Version 4 seals sign the encoded seal info alone. Other versions sign a DER sequence of
        // seal info, certificate octets and algorithm identifier, so the order of the adds below
        // must match the signer's.
        if(sealGM.getVersion() == 4){
            //V4版本
            plain = sealGM.getSesSealInfo().getEncoded();
        } else {//V3版本
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(sealGM.getSesSealInfo());
            vector.add(new DEROctetString(sealGM.getCert()));
            vector.add(new ASN1ObjectIdentifier(sealGM.getSignatureAlgorithm()));
            plain = new DERSequence(vector).getEncoded();
        }
        byte[] pub = VerifyHelperUtils.getPubkey(VerifyHelperUtils.getTbsCert(sealGM.getCert()));
        SM2 sm2 = new SM2(true);
        byte[] sign = sealGM.getSignData();
        // A signature that is not 64 bytes is treated as ASN.1-encoded and converted before
        // SM2.Verify is called.
        if(sign.length != 64){
            sign = Asn1Utils.sigDataAns1To64bit(sign);
        }
        if(!sm2.Verify(plain, sign, pub)){
            throw new KGErrorSm2VerifyException("电子印章结构体数字签名无效！");
        }
    }

    // 电子印章签署时间是否在电子印章结构的有效期内
    private void checkValidity() {
        Date notbefore = sealGM.getValidStart();
        Date notafter = sealGM.getValidEnd();
        // The bounds are inclusive: a date that compareDate reports equal to the start or the end
        // passes.
        if (KGDateUtils.compareDate(notbefore, date) > 0 || KGDateUtils.compareDate(notafter, date) < 0) {
            throw new KGErrorSm2VerifyException("当前签章时间不在电子印章的有效期范围内！");
        }
    }
}
