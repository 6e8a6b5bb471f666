/*
 * Handles a PDF signature in two steps: sign only records the hex digest it is given and returns
 * null, and a later rewriteContents call writes an externally made signature into the reserved
 * Contents area. rewriteContents wraps raw signature bytes in a DER octet string.
 * rewriteContentsPKCS7 builds a CMS container from the stored PDF hash, signing time, certificate
 * chain and optional timestamp client. Position, time and PDF hash survive between the steps
 * through getSigKeepData and setSigKeepData as Base64 JSON. Output is always hex text written at
 * contentsPostion + 1.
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

public class DigitalSignatureByKey implements com.almetix.pdf.SignatureInter {
	static {
		// Registers the Bouncy Castle provider process-wide once, when the class loads.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	private static final String DEFAULT_ENCRYPTIONALGORITHM = "RSA";
	private static final String DEFAULT_HASHALGORITHM = "SHA-1";

	private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;
	private String hashAlgorithm = DEFAULT_HASHALGORITHM;

	/**
	 * When true, the hex-string rewriteContents reverses byte order with reversalContents before
	 * decoding; contentsNotResversal turns this off.
	 */
	private boolean contentsReversal = true;
	
	public void contentsNotResversal(){
		this.contentsReversal = false;
	}
	
	/**
	 * PKCS1签章类型
	 */
	public static final int SIG_P1 = 0;
	
	/**
	 * PKCS7签章类型
	 */
	public static final int SIG_P7 = 1;
	
	/**
	 * 签章类型 == 0为PKCS1签章  == 1为PKCS7签章
	 */
	private int sigType = SIG_P1;
	
	/**
	 * 外部签名值
	 */
	private byte[] extSignature;
	
	/**
	 * 需要签名的HASHCODE
	 */
	private String hash;
	
	/**
	 * Contents在文档中的位置
	 */
	private long contentsPostion;
	
	
	/**
	 * 签名时间
	 */
	private long time;
	
	/**
	 * PDF HASHCODE
	 */
	private String pdfHash;
	
	/**
	 * 签名时间戳服务器
	 */
	private TSAClient tsaClient;
	
	/**
	 * PKCS7使用，一般为证书链
	 */
	private Certificate [] chain;
	
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setSigType(int sigType) {
		this.sigType = sigType;
	}
	
	public int getSigType(){
		return this.sigType;
	}
	
	public void setTime(long time){
		this.time = time;
	}
	
	
	public void setPdfHash(byte[] hash){
		// Kept as hex text so it fits the JSON keep data; rewriteContentsPKCS7 decodes it back.
		this.pdfHash = new String(Hex.encode(hash));
	}
	
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		// Does not sign: it stores the digest as hex for getHash and returns null, because the
		// signature value arrives later through rewriteContents.
		hash = new String(Hex.encode(message));
		return null;
	}

	@Deprecated
	public void rewriteContents(String fileName, byte[] cert, long contentsPostion, String contents) throws Exception{
		rewriteContents(fileName, contentsPostion, contents);
	}

	@Deprecated
	public void rewriteContents(String fileName, long contentsPostion, String contents) throws Exception {
		if(this.contentsReversal){
			// Example: "0a1b2c" becomes "2c1b0a".
			contents = reversalContents(contents);
		}

		this.extSignature = Hex.decode(contents.getBytes());
		rewriteContents(fileName, contentsPostion, extSignature);
	}
	
	
	/**
	 * 将签名写入Contents
	 * @param fileName
	 * @param contentsPostion
	 * @param contents
	 * @throws Exception
	 */
	@Deprecated
	public void rewriteContents(String fileName, long contentsPostion, byte [] contents) throws Exception {
		
		// Unlike the two-argument overload, this one also replaces contentsPostion; the other
		// writes at whatever position is already set by setter or setSigKeepData.
		this.extSignature = contents;
		this.contentsPostion = contentsPostion;
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		ASN1OutputStream dout = new ASN1OutputStream(bOut);
		
		// Build sig
		dout.writeObject(new DEROctetString(extSignature));
		dout.close();
		
		// The file receives the hex text of the full DER encoding, tag and length included, two
		// characters per byte.
		byte[] encodedSig = new String(Hex.encode(bOut.toByteArray())).getBytes();

		write(fileName, encodedSig);
	}
	
	public void rewriteContents(String fileName, byte [] contents) throws Exception {
		
		this.extSignature = contents;
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		ASN1OutputStream dout = new ASN1OutputStream(bOut);
		
		// Build sig
		dout.writeObject(new DEROctetString(extSignature));
		dout.close();
		
		byte[] encodedSig = new String(Hex.encode(bOut.toByteArray())).getBytes();

		write(fileName, encodedSig);
	}
	
	
	public void rewriteContentsPKCS7(String fileName, byte [] contents) throws Exception {
		// Given contents, parse them as PKCS7 and replace chain and extSignature; with null, both
		// must already be set through setters.
		if(contents != null)
			pkcs7(contents);

		
		// No private key is passed; the externally produced value from setExternalDigest becomes
		// the signature.
		PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, null, false);
		sgn.setExternalDigest(this.extSignature, null, encryptionAlgorithm);

		// pdfHash must already be set, through setPdfHash or setSigKeepData.
		byte[] hashData = Hex.decode(pdfHash);
		Calendar cal = Calendar.getInstance();
		// The signing time comes from the stored milliseconds, not the current clock, so both
		// steps agree on it.
		cal.setTimeInMillis(this.time);
		
		byte[] sigData = sgn.getEncodedPKCS7(hashData,cal,tsaClient,null,null,MakeSignature.CryptoStandard.CMS);
		byte[] encodedSig = new String(Hex.encode(sigData)).getBytes();
		write(fileName, encodedSig);
	}
	
	private void write(String fileName, byte[] encodedSig) throws IOException {
		RandomAccessFile raf = null;
		try{
			raf = new RandomAccessFile(new File(fileName), "rw");
			// Nothing checks the length here, so the reserved area after the position must hold
			// encodedSig.length bytes.
			raf.seek(contentsPostion + 1);
			raf.write(encodedSig, 0, encodedSig.length);
		} finally {
			if(raf != null)
				raf.close();
		}
	}
	
	
	public String reversalContents(String contents){
		char[] signedArray =  contents.toCharArray();
		
		StringBuilder builder = new StringBuilder();
		// Walks character pairs from the end, reversing hex byte order while keeping each pair
		// intact; expects an even-length string.
		for(int i=signedArray.length - 1; i>=0; i-=2){
			builder.append(signedArray[i - 1]).append(signedArray[i]);
		}
		return builder.toString();
	}

	
	/**
	 * 获取签名保持数据（Base64编码的JSON）
	 * @return
	 */
	public String getSigKeepData(){
		// Only position, time and PDF hash are kept; chain, timestamp client, algorithms and
		// signature must be supplied again after restoring.
		JSONObject obj = new JSONObject();
		obj.put("contentsPostion", contentsPostion);
		obj.put("time", time);
		obj.put("pdfHash", pdfHash);
		
		KGBase64 base64 = new KGBase64();
		String ret = null;
		try {
			ret = base64.encode(obj.toJSONString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			
		}
		return ret;
	}
	
	public void setSigKeepData(String sigKeepData){
		KGBase64 base64 = new KGBase64();
		String str = null;
		try {
			str = new String(base64.decode(sigKeepData),"UTF-8");
			JSONObject obj = JSON.parseObject(str);
			contentsPostion = obj.getLongValue("contentsPostion");
			time = obj.getLongValue("time");
			pdfHash = obj.getString("pdfHash");
		} catch (UnsupportedEncodingException e) {
			
		}
	}
	
	private void pkcs7(byte [] signData){
		// Parses the container with a fixed filter name and provider name.
		PdfPKCS7 pdfPKCS7 = new PdfPKCS7(signData, new PdfName("KG"),"KGBC");
		chain = pdfPKCS7.getSignCertificateChain();
		extSignature = pdfPKCS7.getDigest();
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
