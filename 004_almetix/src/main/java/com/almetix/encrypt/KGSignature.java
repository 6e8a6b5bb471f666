/*
 * Holds a private key and certificate chain, either loaded from a PKCS12 stream or passed in, and
 * signs data through a Signature created on demand. initSign picks the algorithm, update feeds
 * data and creates a SHA1withRSA signer if none exists yet, and sign finishes. The static verify
 * checks a signature against a certificate's public key.
 */
package com.almetix.encrypt;

import com.almetix.commons.KGDateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.kg.bouncycastle.jce.provider.BouncyCastleProvider;

public class KGSignature {

	public static final String SHA1WITHRSA = "SHA1withRSA";

	private PrivateKey privateKey;
	private Certificate[] chain;

	private Signature signature;

	public KGSignature(PrivateKey privateKey,Certificate[] chain){
		this.privateKey = privateKey;
		this.chain = chain;
	}
	
	public KGSignature(InputStream inputStream, String storePass, String keyStorePass) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException{
		String keyStoreType = "PKCS12";
		String provider = "KGBC";
		// The provider named "KGBC" must already be registered, or getInstance throws
		// NoSuchProviderException.
		KeyStore store = KeyStore.getInstance(keyStoreType, provider);
		// storePass unlocks the store, while keyStorePass below recovers the key entry.
		store.load(inputStream, storePass.toCharArray());
		Enumeration<String> enums = store.aliases();
		String keyAlias = null;
		// Walks the aliases until getKey returns a key, skipping certificate-only aliases, which
		// give null. If no alias holds a key, privateKey stays null.
		while(privateKey == null){
			if(enums.hasMoreElements()){
				keyAlias = enums.nextElement();
				privateKey = (PrivateKey) store.getKey(keyAlias, keyStorePass.toCharArray());
			} else {
				break;
			}
		}
		// keyAlias is the alias that yielded the key, or else the last one tried.
		chain = store.getCertificateChain(keyAlias);
	}

	/**
	 * 验证证书是否过期失效
	 * true表示在有效期,否则表示过期失效
	 * @return
	 */
	public boolean verifyCertificateIsExpired(){
		Boolean flag = true;
		// With no chain the method answers true; otherwise only the first certificate's validity
		// window is checked.
		if (chain != null && chain.length > 0) {
			X509Certificate cert = (X509Certificate) chain[0];
			// 起始时间
			Date begin = cert.getNotBefore();

			// 终止时间
			Date end = cert.getNotAfter();
			if (KGDateUtils.compareDate(new Date(), begin) >= 0 && KGDateUtils.compareDate(new Date(), end) <= 0) {
				flag = true;
			} else {
				flag = false;
			}
		}
		return flag;
	}


	public void initSign(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException{
		// Each call makes a new Signature and drops any data fed in before.
		signature = Signature.getInstance(algorithm, "KGBC");
		signature.initSign(privateKey);

	}

	public void update(byte[] data) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException{
		// Without an earlier initSign, the first update fixes the algorithm at SHA1withRSA; call
		// initSign first to use another.
		if (signature == null){
			String algorithm = "SHA1withRSA";
			initSign(algorithm);
		}
		signature.update(data);
	}

	public byte[] sign() throws SignatureException {
		// Needs initSign or update first, since only they create the signature object. Afterwards
		// it is reset for a new message with the same key.
		return signature.sign();
	}


	public static boolean verify(Certificate cert ,byte[] sign,byte[] data, String algorithm){
		PublicKey pk = cert.getPublicKey();
		try {
			// Uses its own provider instance, so no registration is needed. Bad names, keys or
			// encodings come out wrapped in RuntimeException, while a mismatch returns false.
			Signature sig = Signature.getInstance(algorithm, new BouncyCastleProvider());
			sig.initVerify(pk);
			sig.update(data);
			return sig.verify(sign);
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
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
