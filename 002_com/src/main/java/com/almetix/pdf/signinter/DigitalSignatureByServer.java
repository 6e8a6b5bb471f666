/*
 * Produces signatures and the signing certificate by calling KGHttpUtils.sign with the configured
 * url and keySN. sign sends the message and returns the reply's "signData" entry, while
 * getCertificate sends a null message and wraps the "certificate" entry in a one-element array.
 */
package com.almetix.pdf.signinter;

import com.almetix.kgcore.KGHttpUtils;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

public class DigitalSignatureByServer implements DigitalSignature{

	  private static final String DEFAULT_ENCRYPTIONALGORITHM = "RSA";
	  private static final String DEFAULT_HASHALGORITHM = "SHA-1";
	  /**
	   * Settable and returned by the getters, but never sent with a request.
	   */
	  private String encryptionAlgorithm = "RSA";
	  private String hashAlgorithm = "SHA-1";
	  private String url;
	  private String keySN;
	  private KGHttpUtils httpUtils = new KGHttpUtils();
	  
	  public DigitalSignatureByServer(String url, String keySN){
		  this.url = url;
		  this.keySN = keySN;
	  }
	  
	  public byte[] sign(byte[] message) throws GeneralSecurityException {		  
		  Map<String, Object> map;
		try {
			map = httpUtils.sign(url, keySN, message);
		} catch (CertificateException e) {
			// A CertificateException from the request is rethrown unchecked; a reply without
			// signData yields null.
			throw new RuntimeException(e);
		}
		  return  (byte[]) map.get("signData");
	   }

	   public X509Certificate[] getCertificate(){

		  Map<String, Object> map;
		try {
			// Each call makes a new request; a reply without a certificate yields an array holding
			// null.
			map = httpUtils.sign(url, keySN, null);
		} catch (CertificateException e) {
			throw new RuntimeException(e);
		}
		 
		 return new X509Certificate[]{(X509Certificate) map.get("certificate")};
	   }

	   public void setEncryptionAlgorithm(String encryptionAlgorithm){
	     this.encryptionAlgorithm = encryptionAlgorithm;
	   }

	   public void setHashAlgorithm(String hashAlgorithm){
	     this.hashAlgorithm = hashAlgorithm;
	   }

	   public String getEncryptionAlgorithm(){
	     return this.encryptionAlgorithm;
	   }

	   public String getHashAlgorithm(){
	     return this.hashAlgorithm;
	   }

}
