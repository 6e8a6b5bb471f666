/*
 * Base for SM2 signers: fixes the algorithm names to SM2 and SM3, leaves signing and the
 * certificate chain to subclasses, and holds an optional signature byte array set by callers.
 */
package com.almetix.pdf.signinter;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

public abstract class DigitalSignatureSM2 implements DigitalSignature {

	private byte[] sesSignature;

	@Override
	public String getEncryptionAlgorithm() {
		return "SM2";
	}

	@Override
	public String getHashAlgorithm() {
		return "SM3";
	}

	@Override
	public abstract byte[] sign(byte[] message) throws GeneralSecurityException;

	@Override
	public abstract X509Certificate[] getCertificate();

	public void setSesSignature(byte[] sesSignature) {
		this.sesSignature = sesSignature;
	}

	public byte[] getSesSignature(){
		return this.sesSignature;
	}

}
