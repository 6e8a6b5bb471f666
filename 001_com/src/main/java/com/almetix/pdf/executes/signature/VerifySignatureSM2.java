/*
 * Verifies a PDF signature dictionary whose SubFilter is GM.sm2seal or GM.eSealGM.PKILite. It
 * hashes the signed byte ranges of the file with SM3, parses the Contents entry into a
 * SignSealInfo and passes both to VerifySealUtil. Any other SubFilter throws RuntimeException. The
 * parsed SignSealInfo is kept so getSignSealInfo can return it after verify.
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
import com.almetix.pdf.utils.AnalyticalSealUtil;
import com.almetix.pdf.utils.VerifySealUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.kg.bouncycastle.asn1.ASN1Sequence;

public class VerifySignatureSM2 {

    private PdfDictionary sigDict;

    private PdfIndirectReference sigRef;

    private PdfReader reader;

    private SignSealInfo signSealInfo;

    public VerifySignatureSM2(PdfDictionary sigDict, PdfIndirectReference sigRef, PdfReader reader) throws IOException {
        this.sigDict = sigDict;
        this.sigRef = sigRef;
        this.reader = reader;
    }


    public void verify() throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        PdfName sub = sigDict.getAsName(PdfName.SUBFILTER);
        if (sub.equals(new PdfName("GM.sm2seal")) ||
                sub.equals(new PdfName("GM.eSealGM.PKILite"))) {
            PdfArray byteRange = sigDict.getAsArray(PdfName.BYTERANGE);
            RandomAccessFileOrArray raf = reader.getSafeFile();

            // ByteRange lists offset and length pairs, so [0 100 300 50] joins bytes 0 to 99 and
            // 300 to 349 into one stream and skips the Contents gap between them.
            InputStream rangeStream = new RASInputStream(new RandomAccessSourceFactory()
                    .createRanged(raf.createSourceView(), byteRange.asLongArray()));
            byte[] newHash = KGDigest.digest(rangeStream, "SM3");
            // The raw bytes of the Contents string are parsed as a DER sequence.
            byte[] contents = sigDict.getAsString(PdfName.CONTENTS).getOriginalBytes();
            signSealInfo = AnalyticalSealUtil.sealinfo(ASN1Sequence.getInstance(contents));
            VerifySealUtil verifySealUtil = new VerifySealUtil();

            verifySealUtil.verifySignatureStructure(signSealInfo, newHash);
        } else {
            throw new RuntimeException("暂不支持该种子过滤器处理PDF数字签名！");
        }
    }

    public SignSealInfo getSignSealInfo() {
        // Null until verify has parsed Contents.
        return signSealInfo;
    }
}
