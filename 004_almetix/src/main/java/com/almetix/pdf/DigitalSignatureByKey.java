/*
 * Defers PDF signing to whoever holds the key: sign only records the digest it is given as hex,
 * and the rewrite methods later patch a signature into the file in place at a stored byte offset.
 * The offset, signing time and document hash can be packed into a Base64 JSON string with
 * getSigKeepData and restored with setSigKeepData, so a fresh instance can do the rewrite step.
 * The signature written is either a raw value wrapped as a DER OCTET STRING or a CMS/PKCS#7
 * structure built from a certificate chain, the outside signature value and the stored hash.
 */
package com.almetix.pdf;

import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.BriviLin.text.pdf.security.TSAClient;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Calendar;

import org.kg.bouncycastle.asn1.ASN1OutputStream;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 服务器端密钥签名，默认所需要的值
 * 默认算法是RSA，默认消息摘要算法是"SHA-1"
 */
public class DigitalSignatureByKey implements SignatureInter {

    private final static String DEFAULT_ENCRYPTION_ALGORITHM = "RSA";
    private final static String DEFAULT_HASH_ALGORITHM = "SHA-1";
    private String encryptionAlgorithm = DEFAULT_ENCRYPTION_ALGORITHM;
    private String hashAlgorithm = DEFAULT_HASH_ALGORITHM;
    /**
     * When true, the hex-string overload of rewriteContents flips the byte order of the incoming
     * hex before decoding it; contentsNotResversal turns this off.
     */
    private boolean contentsReversal = true;

    public void contentsNotResversal() {
        this.contentsReversal = false;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    @Override
    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }


    private String hash;
    private long contentsPostion;
    private TSAClient tsaClient;
    private Certificate[] chain;
    private byte[] extSignature;

    public final static int SIG_P1 = 0; //类型为P1
    public final static int SIG_P7 = 1; //类型为P7
    private int sigType = SIG_P1; //默认区别P1签名和P7签名, 0为P1签名， 1为P7签名

    public void setSigType(int sigType) {
        this.sigType = sigType;
    }

    public int getSigType() {
        return this.sigType;
    }

    private long time;  //签名时间（毫秒）

    public void setTime(long time) {
        this.time = time;
    }

    private String pdfHash;

    //设置DigestAlgorithms的数据
    public void setPdfHash(byte[] digestAlgorithms) {
        // Kept as hex text so it can travel in the keep data; rewriteContentsPKCS7 decodes it back
        // to bytes as the document hash.
        this.pdfHash = new String(Hex.encode(digestAlgorithms));
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        // Returns null, so no signature bytes come out of this step; the hex digest waits for
        // getHash and the real signature arrives later through a rewrite method.
        this.hash = new String(Hex.encode(message));
        return null;
    }

    @Deprecated
    public void rewriteContents(String filePath, byte[] signature, long contentsPostion, String hexContents)
            throws Exception {
        rewriteContents(filePath, contentsPostion, hexContents);
    }

    @Deprecated
    public void rewriteContents(String filePath, long contentsPostion, String hexContents)
            throws Exception {
        // Reversal works on two-character units, so each byte stays intact while the byte order
        // flips.
        if (contentsReversal) {
            hexContents = reversalContents(hexContents);
        }
        byte[] signature = Hex.decode(hexContents.getBytes());
        rewriteContents(filePath, contentsPostion, signature);
    }

    @Deprecated
    public void rewriteContents(String filePath, long contentsPostion, byte[] signature) throws Exception {
        this.extSignature = signature;
        this.contentsPostion = contentsPostion;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ASN1OutputStream dos = new ASN1OutputStream(baos);
        // The raw signature is wrapped in a DER OCTET STRING before hex encoding; for example
        // bytes 01 02 03 become 04 03 01 02 03 and are written as the text 0403010203.
        dos.writeObject(new DEROctetString(extSignature));
        dos.close();
        writeContents(filePath, new String(Hex.encode(baos.toByteArray())).getBytes());
    }


    /**
     * This overload takes no offset, so contentsPostion must already hold it, from
     * setContentsPostion or setSigKeepData.
     */
    public void rewriteContents(String filePath, byte[] signature) throws Exception {
        this.extSignature = signature;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ASN1OutputStream dos = new ASN1OutputStream(baos);
        dos.writeObject(new DEROctetString(extSignature));
        dos.close();
        writeContents(filePath, new String(Hex.encode(baos.toByteArray())).getBytes());
    }


    public void rewriteContentsPKCS7(String filePath, byte[] message) throws Exception {
        // A non-null message is parsed as a PKCS#7 blob to refresh chain and extSignature; with
        // null, the values from setChain and setExtSignature are used as they are.
        if (message != null) {
            parseSignature(message);
        }

        //创建带时间的扩展数据
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, null, false);
        // The signature value was computed elsewhere, so it is handed in as an external digest
        // along with the encryption algorithm name.
        sgn.setExternalDigest(extSignature, null, encryptionAlgorithm);


        // pdfHash must have been set by setPdfHash or setSigKeepData before this call.
        byte[] hash = Hex.decode(pdfHash);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // The signing time is the time field in milliseconds, and tsaClient is passed as stored,
        // null if never set.
        byte[] sh = sgn.getEncodedPKCS7(hash, cal, tsaClient, null, null, MakeSignature.CryptoStandard.CMS);
        writeContents(filePath, new String(Hex.encode(sh)).getBytes());
    }

    //在Contents起始位置之后写入签名值
    private void writeContents(String filePath, byte[] contents) throws IOException {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(filePath), "rw");
            // Writing starts one byte past contentsPostion and overwrites in place, since the file
            // is opened read-write rather than rebuilt.
            raf.seek(contentsPostion + 1);
            raf.write(contents, 0, contents.length);
        } finally {
            if (raf != null) {
                raf.close();
            }
        }
    }

    /**
     * 签名一次的签名值反转后进行重新写入
     *
     * @param contents 签名值字符串
     */
    public String reversalContents(String contents) {
        char[] cs = contents.toCharArray();
        StringBuilder sb = new StringBuilder();
        // Walks backwards two characters at a time and appends each pair in its own order, so
        // "A1B2C3" becomes "C3B2A1"; the input is expected to hold an even number of characters.
        for (int i = cs.length - 1; i >= 0; i -= 2) {
            sb.append(cs[i - 1]).append(cs[i]);
        }
        return sb.toString();
    }

    public String getSigKeepData() {
        JSONObject keep = new JSONObject();
        // Only offset, time and pdfHash are kept; chain, algorithms and TSA client must be set
        // again on the instance that does the rewrite.
        keep.put("contentsPostion", this.contentsPostion);

        keep.put("time", this.time);
        keep.put("pdfHash", this.pdfHash);


        KGBase64 kgBase64 = new KGBase64();
        String json = null;
        try {
            json = kgBase64.encode(keep.toJSONString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
        }
        return json;
    }

    public void setSigKeepData(String keepData) {
        KGBase64 kgBase64 = new KGBase64();
        try {
            String json = new String(kgBase64.decode(keepData), "UTF-8");
            JSONObject jsonObject = JSON.parseObject(json);
            // getLongValue yields 0 for a missing key, so absent entries reset the offset or time
            // to zero.
            this.contentsPostion = jsonObject.getLongValue("contentsPostion");
            this.time = jsonObject.getLongValue("time");
            this.pdfHash = jsonObject.getString("pdfHash");
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * 设置P7签名的解析
     *
     * @param contents P7签名数据
     */
    private void parseSignature(byte[] contents) {
        PdfPKCS7 pkcs7 = new PdfPKCS7(contents, new PdfName("KG"), "KGBC");
        // The signer chain and signature value taken here are what rewriteContentsPKCS7 feeds into
        // the new PdfPKCS7.
        this.chain = pkcs7.getSignCertificateChain();
        this.extSignature = pkcs7.getDigest();
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public String getHash() {
        return hash;
    }

    public void setContentsPostion(long contentsPostion) {
        this.contentsPostion = contentsPostion;
    }

    public long getContentsPostion() {
        return contentsPostion;
    }

    public TSAClient getTsaClient() {
        return tsaClient;
    }

    public void setTsaClient(TSAClient tsaClient) {
        this.tsaClient = tsaClient;
    }


    public Certificate[] getChain() {
        return chain;
    }

    public void setChain(Certificate[] chain) {
        this.chain = chain;
    }

    public byte[] getExtSignature() {
        return extSignature;
    }

    public void setExtSignature(byte[] extSignature) {
        this.extSignature = extSignature;
    }
}
