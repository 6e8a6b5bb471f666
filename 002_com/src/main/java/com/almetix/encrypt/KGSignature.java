/*
 * Loads a PKCS#12 keystore through the BouncyCastle provider, keeps the first private key it can
 * recover along with that alias's certificate chain, then signs data with that key. Callers either
 * call initSign with an algorithm or let the first update start a SHA1withRSA signer; each update
 * feeds bytes into the same Signature object, and sign returns the result.
 */
package com.almetix.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KGSignature {
	
	public static final String SHA1WITHRSA = "SHA1withRSA";
	
	private PrivateKey privateKey;
	
	private Certificate[] chain;
	
	private Signature signature;
	
	public KGSignature(InputStream cert, String keystorePwd, String pwd) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException{
		// The provider must be registered before getInstance can find it by the name "BC"; adding
		// it again when it is already installed leaves the provider list unchanged.
		Security.addProvider(new BouncyCastleProvider());
		KeyStore ks = KeyStore.getInstance("PKCS12","BC");
		ks.load(cert, keystorePwd.toCharArray());

		Enumeration<String> enumeration = ks.aliases();
		
		String alias = null;
		// Walks the aliases until getKey yields a key; entries without a key give null, so the
		// loop moves on. If no alias has a key, privateKey stays null and alias ends as the last
		// alias seen.
		while(privateKey==null&&enumeration.hasMoreElements()){
			if(enumeration.hasMoreElements()){
				alias = enumeration.nextElement();
				privateKey = (PrivateKey) ks.getKey(alias, pwd.toCharArray());
			}
		}
		
		chain = ks.getCertificateChain(alias);
	}
	
	public void initSign(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException{
		signature = Signature.getInstance(algorithm,"BC");
		signature.initSign(privateKey);
	}

	/**
	 * Starts a SHA1withRSA signer only when initSign was not called first.
	 */
	public void update(byte[] data) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException{
		if(signature==null){
			initSign(SHA1WITHRSA);
		}
		signature.update(data);
	}
	
	/**
	 * initSign or update must come first, or signature is still null here.
	 */
	public byte[] sign() throws SignatureException{
		return signature.sign();
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public Certificate[] getChain() {
		return chain;
	}

	public void setChain(Certificate[] chain) {
		this.chain = chain;
	}
}
