/*
 * Splits PDF signing into two passes around an external signer. sign() does not sign: it only
 * records the hex form of the bytes it is given and returns null, and the caller reads that value
 * back through getHash(). Once a raw signature has been produced elsewhere, rewriteContents
 * reverses its byte order, wraps it with the signer certificate into a PKCS#7 structure, and
 * writes the hex text of that structure straight into the file. The algorithm fields feed that
 * structure, so any change to them must be made before rewriteContents runs.
 */
package com.almetix.pdf;

import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.PdfPKCS7;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Hex;

public class DigitalSignatureByKey implements SignatureInter{
	private static final String DEFAULT_ENCRYPTIONALGORITHM = "RSA";
	/**
	 * These defaults are passed to PdfPKCS7 and setExternalDigest unless the setters replace them
	 * first.
	 */
	private static final String DEFAULT_HASHALGORITHM = "SHA-1";
	
	private String encryptionAlgorithm = DEFAULT_ENCRYPTIONALGORITHM;
	private String hashAlgorithm = DEFAULT_HASHALGORITHM;
	private String hash;
	
	private long contentsPostion;
	
	public String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	public byte[] sign(byte[] message) throws GeneralSecurityException {
		// The hex text stored here is what getHash() later returns; an earlier value is
		// overwritten on each call.
		hash = new String(Hex.encode(message));
		return null;
	}
	
	/**
	 * 把签名值替换到PDF的占位区域
	 * @param fileName pdf文档物理路径
	 * @param cert 签名者证书
	 * @param contentsPostion pdf文档占位区域在文档中的位置
	 * @param contents 签名值
	 * @throws Exception
	 */
	public void rewriteContents(String fileName,byte[] cert,long contentsPostion,String contents) throws Exception {
		
		// 第一步：将十六进制签名值按字节倒序后解码
		char[] signedArray = contents.toCharArray();
		// Walks the hex string from its end two characters at a time, so "0A1B2C" becomes
		// "2C1B0A": i=5 gives "2C", i=3 gives "1B", i=1 gives "0A". The input must have an even
		// length, because with an odd length the last step reads index -1 and throws.
		StringBuilder builder = new StringBuilder();
		for(int i = signedArray.length -1 ; i>=0; i-=2){
			builder.append(signedArray[i-1]);
			builder.append(signedArray[i]);
		}
		byte[] extSignature = Hex.decode(builder.toString().getBytes());					
		
		//第二步：重新对Contents数据进行PKCS#7编码

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        X509Certificate x509Certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert));
        Certificate[] chain = new Certificate[]{x509Certificate};
        // No private key is passed, because the signature bytes come from outside through
        // setExternalDigest.
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null,
                new BouncyCastleDigest(), false);
        sgn.setExternalDigest(extSignature, null, encryptionAlgorithm);

        byte[] encodedSig = sgn.getEncodedPKCS1();
        // Each encoded byte becomes two ASCII hex characters, so the bytes written are twice as
        // long as the PKCS#7 encoding.
        encodedSig = new String(Hex.encode(encodedSig)).getBytes();

        //最后：将数据写入Contents占位区域
        RandomAccessFile raf = null;
        try{
        	raf = new RandomAccessFile(new File(fileName),"rw");
        	// Writing uses the contentsPostion parameter, not the field, and starts one byte after
        	// that offset. The bytes already in the file are overwritten in place.
        	raf.seek(contentsPostion + 1);
        	raf.write(encodedSig, 0, encodedSig.length);
        }finally{
        	// The file is closed in finally so that it is released even when seek or write throws.
        	if(raf != null)
        		raf.close();
        }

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

}
