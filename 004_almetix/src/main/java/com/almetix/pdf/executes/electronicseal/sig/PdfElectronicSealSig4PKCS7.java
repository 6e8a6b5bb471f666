/*
 * Builds a binary CMS signature container for a document hash that has already been computed, with
 * the raw signature produced by the supplied SignatureInter. The signed attributes are derived
 * from the hash and the current time, signed externally, and then embedded with the chain passed
 * at construction. processCrl gathers encoded CRLs for a certificate from a list of CRL clients.
 */
package com.almetix.pdf.executes.electronicseal.sig;

import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.CrlClient;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.almetix.pdf.SignatureInter;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

public class PdfElectronicSealSig4PKCS7 extends KGPdfElectronicExecute4Sig {
	private SignatureInter signatureInter;
	private Certificate[] chain;

	public PdfElectronicSealSig4PKCS7(Certificate[] chain, SignatureInter signatureInter) {
		this.chain = chain;
		this.signatureInter = signatureInter;
	}

	@Override
	public Certificate[] getChain() {
		return this.chain;
	}

	@Override
	public byte[] sign(byte[] hash) throws GeneralSecurityException {
		Calendar cal = Calendar.getInstance();
		Certificate[] chain = getChain();

		int i = 0;
		Collection<byte[]> crlBytes = null;
		// Stops at the first certificate whose lookup returns CRL bytes. Because the client list
		// passed here is null, every call returns null, so each certificate in the chain is
		// visited once.
		while ((crlBytes == null) && (i < chain.length)) {
			crlBytes = processCrl(chain[(i++)], null);
		}

		PdfPKCS7 sgn = new PdfPKCS7(null, getChain(), signatureInter.getHashAlgorithm(), null,
				new BouncyCastleDigest(), false);
		// The cal passed here is the same one passed to getEncodedPKCS7, which keeps the signing
		// time consistent with what the external signature covers.
		byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, MakeSignature.CryptoStandard.CMS);
		byte[] extSignature = signatureInter.sign(sh);
		sgn.setExternalDigest(extSignature, null, signatureInter.getEncryptionAlgorithm());
		return sgn.getEncodedPKCS7(hash, cal, null, null, null, MakeSignature.CryptoStandard.CMS);
	}

	/**
	 * Merges encoded CRLs from every non-null client, skipping clients that return null. It
	 * returns null rather than an empty list when crlList is null or nothing was found.
	 */
	public static Collection<byte[]> processCrl(Certificate cert, Collection<CrlClient> crlList) {
		if (crlList == null) {
			return null;
		}
		ArrayList<byte[]> crlBytes = new ArrayList<byte[]>();
		for (CrlClient cc : crlList) {
			if (cc == null) {
				continue;
			}
			// The cast requires an X.509 certificate; any other type throws ClassCastException.
			Collection<byte[]> b = cc.getEncoded((X509Certificate) cert, null);
			if (b == null) {
				continue;
			}
			crlBytes.addAll(b);
		}
		if (crlBytes.isEmpty()) {
			return null;
		}
		return crlBytes;
	}
}
