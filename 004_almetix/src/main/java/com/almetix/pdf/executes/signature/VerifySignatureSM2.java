/*
 * Verifies a seal signature embedded in a PDF signature dictionary. verify hashes the signed byte
 * ranges of the file with SM3 and decodes the Contents entry into a SignSealInfo. It then hands
 * both to VerifySealUtil, which checks the seal and signature structure against that digest. Any
 * time-stamp validator must be supplied through setTimeStampValidInter before verify, and
 * getSignSealInfo returns the decoded data only after verify has parsed it.
 */
package com.almetix.pdf.executes.signature;

import com.BriviLin.text.io.RASInputStream;
import com.BriviLin.text.io.RandomAccessSourceFactory;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.RandomAccessFileOrArray;
import com.almetix.pdf.executes.entity.SignSealInfo;
import com.almetix.pdf.executes.signature.sm2.KGDigest;
import com.almetix.pdf.signinter.TimeStampValidInter;
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.kg.bouncycastle.asn1.ASN1Sequence;

/**
 * 国密签章验签及数字签名验签
 */
public class VerifySignatureSM2 {
    private PdfDictionary sigDict;
    private PdfIndirectReference sigRef;
    private PdfReader reader;
    private SignSealInfo signSealInfo;
    private TimeStampValidInter timeStampValidInter;

    public VerifySignatureSM2(PdfDictionary sigDict,PdfIndirectReference sigRef,PdfReader reader)throws IOException{
        this.sigDict = sigDict;
        this.sigRef = sigRef;
        this.reader = reader;
    }

    public void verify()throws IOException,NoSuchAlgorithmException, NoSuchProviderException{
        // 1、得到签名的子过滤器
        PdfName subFilter = sigDict.getAsName(PdfName.SUBFILTER);
        // 2、判断签名类型
        //判断值为“GM.sm2seal”或者“GM.eSealGM.PKILite”表示电子印章
        if (subFilter.equals(new PdfName("GM.sm2seal")) || subFilter.equals(new PdfName("GM.eSealGM.PKILite"))){
            // 3、印章验签
            // 计算pdf摘要
            PdfArray b = sigDict.getAsArray(PdfName.BYTERANGE);
            // 验签的字节（被签名域所在位置除外）
            RandomAccessFileOrArray raf = reader.getSafeFile();
            // ByteRange holds offset-length pairs. For example, [0 1000 5000 200] covers bytes
            // 0-999 and 5000-5199, leaving the Contents gap between them out of the digest.
            byte[] digest = KGDigest.digest(new RASInputStream(new RandomAccessSourceFactory()
                    .createRanged(raf.createSourceView(), b.asLongArray())), "SM3");

            //印章及签章结构体验证
            signSealInfo = AnalyticalSealUtil.sealinfo(ASN1Sequence.getInstance(sigDict.getAsString(PdfName.CONTENTS).getOriginalBytes()));
            VerifySealUtil verifySealUtil = new VerifySealUtil();
            // Passed on as is, so if no validator was set, null is handed to VerifySealUtil.
            verifySealUtil.setTimeStampValidInter(timeStampValidInter);
            verifySealUtil.verifySignatureStructure(signSealInfo, digest);
        } else {
            throw new RuntimeException("暂不支持该种子过滤器处理PDF数字签名！");
        }
    }

    public SignSealInfo getSignSealInfo() {
        return signSealInfo;
    }

    public void setTimeStampValidInter(TimeStampValidInter timeStampValidInter) {
        this.timeStampValidInter = timeStampValidInter;
    }
}
