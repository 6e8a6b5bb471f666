/*
 * Computes SM3 digests of files or streams and, as an extra signing step, stores a prebuilt binary
 * signature structure in the PDF as its own object, referenced from the signature field. The
 * file-name digest methods open a FileInputStream and hand it to the stream methods. One stream
 * method hashes everything and returns JSON with the hex digest and the byte count; the other
 * hashes only a given prefix and returns bare hex. sigStructureData must be set before execute,
 * which adds it to the writer body and links it under the SIGSTRUCTURE key.
 */
package com.almetix.pdf.executes.signature;

import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfWriter;
import com.alibaba.fastjson.JSONObject;
import com.almetix.pdf.KGElectronicSealName;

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

public class KGPdfSignatureZqya extends KGPdfSignaureExecute {

    private String length;//签名原文长度
    /**
     * Raw bytes, written unchanged as the content of a new PDF stream object in execute.
     */
    private byte[] sigStructureData;


    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public byte[] getSigStructureData() {
        return sigStructureData;
    }

    public void setSigStructureData(byte[] sigStructureData) {
        this.sigStructureData = sigStructureData;
    }
    /**
     * 以Sm3进行消息摘要
     *
     * @param fileName 待摘要的文件名
     * @return json格式的数据
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IOException             json格式的数据,包含的值digest是消息摘要后的Hex值,length是摘要原文所占字节数
     */
    public static String getSM3Digest(String fileName) throws IOException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Closed here because the single-argument stream method leaves its argument open.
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
        // addProvider ignores a second registration of the same provider, so repeated calls do not
        // stack providers.
        Security.addProvider(new BouncyCastleProvider());
        // java的原生MessageDigest不支持SM3 但可以使用KGBC提供的方法执行SM3算法
        MessageDigest messageDigest = MessageDigest.getInstance("SM3", "KGBC");
        int len = -1;
        int length = 0;
        byte[] buff = new byte[1024 * 4];

        // Each chunk updates both the digest and the running count. A 5-byte stream gives length
        // 5, and an empty one gives length 0 with the digest of no input.
        while ((len = in.read(buff)) != -1) {
            length += len;
            messageDigest.update(buff, 0, len);
        }
        byte[] digest = messageDigest.digest();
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
            // The stream method closes it as well; the helper ignores any error from the repeat
            // close.
            KGPdfSignatureZqya.close(fileInputStream);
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
            // Buffers the whole input so the prefix can be cut from it afterwards.
            while ((len = in.read(b, 0, b.length)) != -1) {
                baos.write(b, 0, len);
            }
            byte[] totalbytes = baos.toByteArray(); // 得到全部待摘要内容的字节流
            // 下面将根据给定的长度进行摘要计算
            byte[] srcdocbytes = new byte[length];
            // Only bytes 0 to length-1 are hashed, so length 3 on a 10-byte input hashes the first
            // three bytes. A length above the input size throws IndexOutOfBoundsException, and a
            // negative one throws NegativeArraySizeException when the array is made.
            System.arraycopy(totalbytes, 0, srcdocbytes, 0, length); // 仅拷贝出前length长度的数据作为摘要原文
            bos = new ByteArrayOutputStream();
            bos.write(srcdocbytes);

            // java的原生MessageDigest不支持SM3 但可以使用KGBC提供的方法执行SM3算法
            Security.addProvider(new BouncyCastleProvider());
            MessageDigest messageDigest = MessageDigest.getInstance("SM3", "KGBC");
            messageDigest.update(srcdocbytes);
            digest = messageDigest.digest();
        } finally {
            KGPdfSignatureZqya.close(bos);
            KGPdfSignatureZqya.close(baos);
            // Closes the input stream it was given, on success and on failure.
            KGPdfSignatureZqya.close(in);
        }
        return new String(Hex.encode(digest));
    }



    @Override
    public void execute(PdfStamper pdfStamper, PdfFormField sigField, int pagen) {


        // The structure is stored as an indirect object, so the field holds only a reference to
        // it.
        PdfWriter pdfWriter = pdfStamper.getWriter();
        PdfStream sigStructure = new PdfStream(sigStructureData);
        try {
            PdfIndirectObject sigInfoIndObj = pdfWriter.addToBody(sigStructure);
            sigField.put(KGElectronicSealName.SIGSTRUCTURE,sigInfoIndObj.getIndirectReference());
        } catch (IOException e) {
            // The abstract execute declares no checked exceptions, so an IOException from
            // addToBody is rethrown as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes a stream that may be null and swallows any IOException; used in finally blocks.
     */
    public static void close(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {

        }
    }
}
