/*
 * Holds the state of a signature that is computed outside this object and later written into a PDF
 * file at a stored byte offset. The caller records the data to sign, the document hash, the
 * signing time and the offset; getSigKeepData and setSigKeepData carry the offset, time and hash
 * between instances as Base64 JSON. A rewriteContents method then hex-encodes the signature,
 * either as a DER octet string or as a CMS PKCS#7 structure built from the stored hash and time,
 * and overwrites the file at that offset.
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
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Calendar;

import org.kg.bouncycastle.asn1.ASN1OutputStream;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kg.bouncycastle.util.encoders.Hex;

public class DigitalSignatureByKey implements SignatureInter {
	static{
		// Registers the BouncyCastle provider process-wide once, when the class is first loaded.
		Security.addProvider(new BouncyCastleProvider());
	}
	private static final String DEFAULT_ENCRYPTIONALGORITHM = "RSA";
	private static final String DEFAULT_HASHALGORITHM = "SHA-1";

	private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;
	private String hashAlgorithm = DEFAULT_HASHALGORITHM;

	/**
	 * contents重写是否反转
	 */
	private boolean contentsReversal = true;

	/**
	 * Turns off the pair reversal that the deprecated String overload of rewriteContents applies;
	 * reversal is on by default.
	 */
	public void contentsNotResversal() {
		this.contentsReversal = false;
	}

	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	/** 签名类型：P1 或 P7 */
	public final static int SIG_P1 = 0;
	public final static int SIG_P7 = 1;
	private int sigType = SIG_P1;
	public void setSigType(int sigType){
		this.sigType = sigType;
	}

	public  int getSigType(){
		return this.sigType;
	}

	public DigitalSignatureByKey(){
	}

	private String hash;
	public void setTime(long time) {
		this.time = time;
	}

	public void setPdfHash(byte[] pdfHash) {
		this.pdfHash = new String(Hex.encode(pdfHash));
	}

	private long time;
	private String pdfHash;
	public byte[] sign(byte[] message) throws GeneralSecurityException{
		// Only records the message as lowercase hex for getHash; no signing happens here, and the
		// returned value is null.
		this.hash = new String(Hex.encode(message));
		return null;
	}
	
	/**
	 * 执行重写唯一签章
	 * @param newPdfName 重写电子签章文件名
	 * @param signValue 电子签章信息
	 * */
	@Deprecated
	public void rewriteContents(String newPdfName, byte [] certBytes, long contentsPostion, String signValue) throws Exception{
		rewriteContents(newPdfName, contentsPostion, signValue);
	}

	/**
	 * 执行重写唯一签章
	 * @param newPdfName 重写电子签章文件名
	 * @param signValue 电子签章信息
	 * */
	@Deprecated
	public void rewriteContents(String newPdfName, long contentsPostion, String signValue) throws Exception{
		if(contentsReversal){
			// When reversal is on, the hex text is flipped pair by pair before decoding, so the
			// signature bytes are written in reverse order.
			signValue = reversalContents(signValue);
		}
		extSignature = Hex.decode(signValue.getBytes());
		rewriteContents(newPdfName, contentsPostion, extSignature);
	}

	@Deprecated
	public void rewriteContents(String newPdfName, long contentsPostion, byte[] signValue) throws Exception{
		extSignature = signValue;
		this.contentsPostion = contentsPostion;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream  dout = new ASN1OutputStream(bOut);
		dout.writeObject(new DEROctetString(extSignature));
		dout.close();

		// The whole DER octet string, tag and length included, is written as hex text, two
		// characters per byte.
		byte[] encodedSig = new String(Hex.encode(bOut.toByteArray())).getBytes();

		write(newPdfName, encodedSig);
	}

	public void rewriteContents(String newPdfName, byte [] signValue) throws Exception{
		extSignature = signValue;
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream  dout = new ASN1OutputStream(bOut);
		dout.writeObject(new DEROctetString(extSignature));
		dout.close();

		byte[] encodedSig = new String(Hex.encode(bOut.toByteArray())).getBytes();

		write(newPdfName, encodedSig);
	}

	public void rewriteContentsPKCS7(String newPdfName, byte [] signValue) throws Exception{
		if(signValue != null)pkcs7(signValue);
		// Needs chain and pdfHash already set. The chain comes from setChain or from a PKCS#7
		// value passed in, and pdfHash from setPdfHash or setSigKeepData. The stored extSignature
		// becomes the signature value, and time becomes the signing time.
		PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, null, false);
		sgn.setExternalDigest(this.extSignature, null, this.encryptionAlgorithm);
		byte[] hashData = Hex.decode(this.pdfHash);
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(time);
		byte[] sigData = sgn.getEncodedPKCS7(hashData, cal, tsaClient, null, null, MakeSignature.CryptoStandard.CMS);
		byte[] encodedSig = new String(Hex.encode(sigData)).getBytes();
		write(newPdfName, encodedSig);
	}
	
	private void write(String newPdfName, byte [] encodedSig) throws IOException{
		RandomAccessFile raf = null;
		try {
			raf =new RandomAccessFile(new File(newPdfName), "rw");
			// Writing starts one byte past the stored offset and overwrites existing bytes in
			// place; hex text that runs past the end of the file extends the file.
			raf.seek(contentsPostion + 1);
			raf.write(encodedSig, 0, encodedSig.length);
		} finally {
			if(raf != null){
				 raf.close();
			 }
		}
	}
	
	public String reversalContents(String signValue){
		char[] signedArray = signValue.toCharArray();
		StringBuilder builder = new StringBuilder();
		// Walks the hex text backwards two characters at a time, keeping each pair in order, so
		// A1B2C3 becomes C3B2A1. An even length is expected.
		for(int i = signedArray.length - 1;i >= 0;i = i - 2){
			builder.append(signedArray[i - 1]).append(signedArray[i]);
		}
		return builder.toString();
	}

	public String getSigKeepData(){
		JSONObject obj = new JSONObject();
		obj.put("contentsPostion", contentsPostion);
		obj.put("time", time);
		obj.put("pdfHash", pdfHash);
		KGBase64 base64=new KGBase64();
		String ret=null;
		try {
			// Stores the offset, time and hash as JSON and then as KGBase64 text, so that a later
			// instance can restore them with setSigKeepData before rewriting.
			ret=base64.encode(obj.toJSONString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return ret;
	}

	public void  setSigKeepData(String sigKeepData){
		KGBase64 base64=new KGBase64();
		try {
			String json = new String(base64.decode(sigKeepData),"UTF-8");
			JSONObject obj=JSON.parseObject((json));
			// Missing keys read back as zero for the two numbers and as null for the hash.
			this.contentsPostion = obj.getLongValue("contentsPostion");
			this.time = obj.getLongValue("time");
			String str = obj.getString("pdfHash");
			this.pdfHash=str;
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	private TSAClient tsaClient;
	private byte [] extSignature;
	private Certificate[] chain;
	private void pkcs7(byte[] signResultData) {
		// Parses the externally produced PKCS#7 and keeps only its certificate chain and digest,
		// which rewriteContentsPKCS7 then wraps again.
		PdfPKCS7 pdfPKCS7 = new PdfPKCS7(signResultData, new PdfName("KG"), "KGBC");
		this.chain = pdfPKCS7.getSignCertificateChain();
		this.extSignature = pdfPKCS7.getDigest();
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
	private long contentsPostion;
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
