/*
 * Computes SM3 digests of files or streams and, as an extra signing step, writes the SM2 signature
 * value, certificate, signed length and key serial into a KGXML entry on the signature field. The
 * four static digest methods form two pairs. The file-name methods open a FileInputStream and pass
 * it to the stream methods. One stream method hashes the whole stream and reports its byte count
 * as JSON; the other hashes only the first length bytes. The setters must fill the instance fields
 * before execute runs, because execute copies them as they are into the field text.
 */
package com.almetix.pdf.executes.signature;

import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kg.bouncycastle.util.encoders.Hex;

public class KGPdfSignatureAndSM2 extends KGPdfSignaureExecute {

    /**
     * Key under which the signature field stores the semicolon-separated extension string.
     */
    private static final PdfName KGXML = new PdfName("KGXML");//电子签名扩展标签

    private String sigData;//签名值 (base64)

    private String sigCert;//电子印章证书 (base64)

    private String length;//签名原文长度

    private String keysn;//电子签章KeySn

    /**
     * 以Sm3进行消息摘要
     *
     * @param fileName 待摘要的文件名
     * @return json格式的数据
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IOException             json格式的数据,包含的值digest是消息摘要后的Hex值,length是摘要原文所占字节数
     */
    public static String getSM3Digest(String fileName) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
        // The single-argument stream method does not close its argument, so this method closes the
        // file itself.
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            return getSM3Digest(fileInputStream);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }
    /**
     * 以Sm3进行消息摘要
     *
     * @param in 待摘要的文件
     * @return json格式的数据
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IOException             json格式的数据,包含的值digest是消息摘要后的Hex值,length是摘要原文所占字节数
     */
    public static String getSM3Digest(InputStream in) throws NoSuchAlgorithmException, NoSuchProviderException,
            IOException {
        JSONObject obj = new JSONObject();
        // Registering again is harmless: addProvider keeps a provider that is already installed
        // and returns -1.
        Security.addProvider(new BouncyCastleProvider());
        // java的原生MessageDigest不支持SM3 但可以使用KGBC提供的方法执行SM3算法
        MessageDigest messageDigest = MessageDigest.getInstance("SM3", "KGBC");
        int len = -1;
        int length = 0;
        byte[] buff = new byte[1024 * 4];

        // Reads in 4 KB chunks and counts bytes while hashing. A 10,000-byte file read in full
        // chunks gives 4096, 4096 and 1808, so length is 10000.
        while ((len = in.read(buff)) != -1) {
            length += len;
            messageDigest.update(buff, 0, len);
        }
        byte[] digest = messageDigest.digest();
        // SM3 yields 32 bytes, so digest holds 64 hex digits next to the counted length.
        obj.put("digest", new String(Hex.encode(digest)));
        obj.put("length", length);
        return obj.toJSONString();
    }



    /**
     * 求SM3摘要
     *
     * @param fileName 待摘要的文件名
     * @param length   指定原文长度
     * @return 字符串格式的摘要值
     */
    public static String getSM3Digest(String fileName, int length) throws NoSuchAlgorithmException,
            NoSuchProviderException, IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(fileName);
            return getSM3Digest(fileInputStream, length);
        } finally {
            // The stream method closes the stream too; close() swallows any IOException from this
            // second close.
            KGPdfSignatureAndSM2.close(fileInputStream);
        }
    }



    /**
     * 求SM3摘要
     *
     * @param in     待摘要的输入流（处理完成后会关闭该输入流）
     * @param length 指定原文长度
     * @return 字符串格式的摘要值
     */
    public static String getSM3Digest(InputStream in, int length) throws IOException, NoSuchAlgorithmException,
            NoSuchProviderException {
        byte[] digest = null;

        ByteArrayOutputStream baos = null;
        ByteArrayOutputStream bos = null;
        try {

            baos = new ByteArrayOutputStream();
            byte[] b = new byte[1024 * 4];
            int len = 0;
            // The whole stream is kept in memory before it is cut down to length.
            while ((len = in.read(b, 0, b.length)) != -1) {
                baos.write(b, 0, len);
            }
            byte[] totalbytes = baos.toByteArray(); // 得到全部待摘要内容的字节流
            // 下面将根据给定的长度进行摘要计算
            byte[] srcdocbytes = new byte[length];
            System.arraycopy(totalbytes, 0, srcdocbytes, 0, length); // 仅拷贝出前length长度的数据作为摘要原文
            bos = new ByteArrayOutputStream();
            bos.write(srcdocbytes);

            // java的原生MessageDigest不支持SM3 但可以使用KGBC提供的方法执行SM3算法
            Security.addProvider(new BouncyCastleProvider());
            MessageDigest messageDigest = MessageDigest.getInstance("SM3", "KGBC");
            messageDigest.update(srcdocbytes);
            digest = messageDigest.digest();
        } finally {
            KGPdfSignatureAndSM2.close(bos);
            KGPdfSignatureAndSM2.close(baos);
            // The caller's stream is closed here whether or not hashing succeeded.
            KGPdfSignatureAndSM2.close(in);
        }
        return new String(Hex.encode(digest));
    }


    @Override
    public void execute(PdfStamper pdfStamper, PdfFormField sigField, int pagen) {
        /**写入扩展签名标签*/
        StringBuilder builder = new StringBuilder();
        // Fields are joined as Name:value; pairs, for example
        // Length:4000;SM2Type:0;Ver:1.0;KeySn:K01;. A field that was never set appears as the text
        // null.
        builder.append("SM2Sig:").append(sigData).append(";")
                .append("SM2Cert:").append(sigCert).append(";")
                .append("Length:").append(length).append(";")
                .append("SM2Type:0;")
                .append("Ver:1.0;")
                .append("KeySn:").append(keysn).append(";");
        sigField.put(KGXML, new PdfString(builder.toString()));
    }

    /**
     * Closes a stream that may be null and drops any IOException, so cleanup in a finally block
     * cannot hide the main result.
     */
    public static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {

        }
    }

    public String getSigData() {
        return sigData;
    }

    public void setSigData(String sigData) {
        this.sigData = sigData;
    }

    public String getSigCert() {
        return sigCert;
    }

    public void setSigCert(String sigCert) {
        this.sigCert = sigCert;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getKeysn() {
        return keysn;
    }

    public void setKeysn(String keysn) {
        this.keysn = keysn;
    }
}
