/*
 * Computes SM3 digests of PDF bytes and embeds a prebuilt signature structure in the PDF as a
 * stream object. The getSM3Digest overloads match those in KGPdfSignatureAndSM2. The one-argument
 * forms return JSON with the hex digest and the total byte count, and the length-taking forms hash
 * only a prefix and return bare hex. execute takes the bytes given through setSigStructureData,
 * adds them to the stamper's writer as a new indirect object, and links that object from the form
 * field, so the data must be set before execute runs.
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

import org.kg.bouncycastle.util.encoders.Hex;

/**
 * 以签名结构体流对象写入的数字签名
 */
public class KGPdfSignatureZqya extends KGPdfSignaureExecute {
    /**
     * Held as text and only read back through getLength; execute does not use it.
     */
    private String length;
    /**
     * Bytes that execute places into a new PDF stream object.
     */
    private byte[] sigStructureData;

    /***
     * 获取文件的摘要和长度
     * @param paramString PDF路径
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IOException
     */
    public static String getSM3Digest(String paramString) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(paramString);
            // The stream overload leaves the stream open, so the file is closed here in finally.
            return getSM3Digest(fis);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

    }

    /***
     * 获取文件的摘要和长度
     * @param paramInputStream  输入流
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws IOException
     */
    public static String getSM3Digest(InputStream paramInputStream) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
        JSONObject jsonObject = new JSONObject();
        // 计算PDF摘要
        MessageDigest localSM3 = MessageDigest.getInstance("SM3", "KGBC");

        // 计算PDF长度
        int i = -1;
        // Counts the bytes actually returned by each read; a 5000-byte input read as 4096 then 904
        // bytes gives 5000.
        int h = 0;
        byte[] j = new byte[4096];
        while ((i = paramInputStream.read(j)) != -1) {
            h += i;
            localSM3.update(j, 0, i);
        }
        // 获取原文摘要
        byte[] digest = localSM3.digest();
        // The 32-byte SM3 digest becomes 64 lowercase hex characters.
        jsonObject.put("digest", new String(Hex.encode(digest)));
        jsonObject.put("length", h);
        return jsonObject.toJSONString();
    }

    public static String getSM3Digest(String path, int len) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            // The stream overload closes fis as well; a second close on a FileInputStream has no
            // effect, and close ignores IOException anyway.
            return getSM3Digest(fis, len);
        } finally {
            close(fis);
        }
    }

    public static String getSM3Digest(InputStream inputstream, int len) throws IOException, NoSuchAlgorithmException, NoSuchProviderException {
        ByteArrayOutputStream bar = null;
        ByteArrayOutputStream barr = null;
        byte[] temp = null;
        try {
            bar = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int l = 0;
            while ((l = inputstream.read(bytes, 0, bytes.length)) != -1) {
                bar.write(bytes, 0, l);
            }
            // The full input is held in memory before the prefix is taken.
            byte[] barrs = bar.toByteArray();
            byte[] cc = new byte[len];
            // Hashes bytes 0 to len-1 only. For a 10000-byte input and len 9000, the last 1000
            // bytes are ignored, while a len beyond the input size makes arraycopy throw
            // IndexOutOfBoundsException.
            System.arraycopy(barrs, 0, cc, 0, len);
            barr = new ByteArrayOutputStream();
            barr.write(cc);
            MessageDigest md = MessageDigest.getInstance("SM3", "KGBC");
            md.update(cc);
            temp = md.digest();
        } finally {
            close(barr);
            close(bar);
            // The caller's stream is closed even when hashing fails.
            close(inputstream);
        }
        return new String(Hex.encode(temp));
    }

    @Override
    public void execute(PdfStamper paramStamper, PdfFormField paramFields, int paramCertFlag) {
        PdfWriter localPdfWriter = paramStamper.getWriter();
        PdfStream localPdfStream = new PdfStream(this.sigStructureData);
        try {
            // The stream goes into the output body as its own object; the field holds only an
            // indirect reference to it.
            PdfIndirectObject localPdfIndirectObject = localPdfWriter.addToBody(localPdfStream);
            // The reference is meaningful only in the document being written through this
            // stamper's writer.
            paramFields.put(KGElectronicSealName.SIGSTRUCTURE, localPdfIndirectObject.getIndirectReference());

        } catch (IOException ex) {
            // Wraps the checked IOException because the overridden execute signature does not
            // declare it.
            throw new RuntimeException(ex);
        }
    }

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
     * Null-tolerant close that swallows IOException, so the finally blocks above go on to the next
     * close.
     */
    public static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ioe) {

        }
    }
}
