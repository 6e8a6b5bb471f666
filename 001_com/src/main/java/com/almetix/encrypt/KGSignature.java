/*
 * Holds a private key and its certificate chain for producing signatures, and offers a static
 * check of a signature against a certificate's public key. The key and chain are passed in
 * directly or read from a PKCS12 stream through a Bouncy Castle provider looked up by the name
 * KGBC. Signing keeps one Signature object per instance: update creates it with SHA1withRSA when
 * initSign has not run, and sign then finishes it, so the order is initSign (optional), update
 * (one or more times), then sign.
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
import java.security.Security;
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
	private PrivateKey privateKey; // 私钥
	private Certificate[] chain;
	private Signature signature;
	
	/**
	 * 创建签名需要用的对象
	 * @param privateKey 私钥
	 * @param chain 证书链
	 */
	public KGSignature(PrivateKey privateKey, Certificate[] chain) {
		this.privateKey = privateKey;
		this.chain = chain;
	}
	
	/*
	 * 文档签名需要用到的对象, 从PKCS12证书流中读取私钥和证书链
	 */
	public KGSignature(InputStream cert, String keystorePwd, String pwd)
    throws KeyStoreException, NoSuchProviderException,
    NoSuchAlgorithmException, CertificateException, IOException,
    UnrecoverableKeyException {
        // The KGBC lookups below depend on this registration; Security.addProvider leaves things
        // as they are if a provider with that name is already installed.
        Security.addProvider(new BouncyCastleProvider());
        KeyStore ks = KeyStore.getInstance("PKCS12", "KGBC");
        // 证书存储密码
        ks.load(cert, keystorePwd
                .toCharArray());
        String alias = null;
        // 获取证书别名
        Enumeration<String> enumeration = ks.aliases();
        // Walks the aliases until one yields a private key under pwd. If none does, privateKey
        // stays null and alias holds the last alias tried, or null for an empty store.
        while (privateKey==null) {
            if (!enumeration.hasMoreElements()){
            	 break;
            }
            alias = enumeration.nextElement();
            privateKey = (PrivateKey) ks.getKey(alias, pwd
                    .toCharArray());
        }
        // 获取证书链
        this.chain = ks
                .getCertificateChain(alias);
    }
	
	/**
	 * 证书是否在有效期内, true代表通过, false代表过期或尚未生效
	 */
	public boolean verifyCertificateIsExpired() {
		// With no chain, the result stays true.
		Boolean status = true;
		if (this.chain != null && this.chain.length > 0) { // 检查证书是否过期
			// Only the first certificate of the chain is checked, and the cast requires it to be
			// X.509.
			X509Certificate x509Certificate = (X509Certificate) chain[0];
			Date start_date = x509Certificate.getNotBefore();
			Date expire_date = x509Certificate.getNotAfter();
			// Passes when now compares at or after notBefore and at or before notAfter, going by
			// the sign that KGDateUtils.compareDate returns.
			if (KGDateUtils.compareDate(new Date(), start_date) >= 0
					&& KGDateUtils.compareDate(new Date(), expire_date) <= 0) {
				status = true;
			} else {
				status = false;
			}
		}
		return status;
	}

	/**
	 * 初始化签名对象
	 * 
	 * @param algorithm
	 *            签名算法 KGSignature.SHA1WITHRSA
	 */
	public void initSign(String algorithm) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
		// Each call replaces the Signature, so any data fed to the previous one is discarded.
		signature = Signature.getInstance(algorithm, "KGBC");
		signature.initSign(privateKey);
	}
	
	
	public void update(byte[] data) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException{
		// Defaults to SHA1withRSA; call initSign first to use another algorithm.
		if(signature==null){
			 initSign(KGSignature.SHA1WITHRSA);
		}
		signature.update(data);
	}
	
	/**
	 * Needs a prior initSign or update to have created the Signature; after signing, the JCA
	 * object is reset for a new signature with the same key.
	 */
	public byte[] sign() throws SignatureException{
		return signature.sign();
	}
	/**
	 * 验证签名
	 * @param algorithm 签名算法 KGSignature.SHA1WITHRSA
	 */
	public static boolean verify(Certificate certificate,byte[] signedData, byte[] original,String algorithm) {
		// 获取证书的公钥
		PublicKey publicKey = certificate.getPublicKey();
		// 签名验签
		try {
			// Uses a new provider instance rather than the registered KGBC one, so this static
			// check does not rely on a constructor having run.
			Signature signature = Signature.getInstance(algorithm,new BouncyCastleProvider());
			signature.initVerify(publicKey);
			signature.update(original);
			return signature.verify(signedData);
		} catch (Exception e) {
			// Setup failures, such as an unknown algorithm or an unusable key, become unchecked; a
			// well-formed signature that does not match returns false instead.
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
