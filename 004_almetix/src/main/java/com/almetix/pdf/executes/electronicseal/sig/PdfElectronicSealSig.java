/*
 * Produces a CMS signature container for PDF signing from a certificate chain and an external
 * signer given at construction. sign builds the signed attributes over the document hash, passes
 * them to the external signer, and encodes the result with the chain.
 */
package com.almetix.pdf.executes.electronicseal.sig;

import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.PdfPKCS7;
import com.almetix.pdf.SignatureInter;

import java.security.cert.Certificate;
import java.util.Calendar;

public class PdfElectronicSealSig extends KGPdfElectronicExecute4Sig {
	private SignatureInter signatureInter;
	private Certificate[] chain;

	public PdfElectronicSealSig(Certificate[] chain, SignatureInter signatureInter) {
		this.chain = chain;
		this.signatureInter = signatureInter;
	}

	@Override
	public Certificate[] getChain() {
		return this.chain;
	}

	@Override
	public byte[] sign(byte[] hash) {
		try {
			byte[] encodedSig = null;
			MakeSignature.CryptoStandard sigtype = MakeSignature.CryptoStandard.CMS;
			Calendar cal = Calendar.getInstance();
			PdfPKCS7 sgn = new PdfPKCS7(null, chain, signatureInter.getHashAlgorithm(), null,
					new BouncyCastleDigest(), false);
			// The external signer signs these attribute bytes, not the raw hash.
			byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, cal, null, null, sigtype);
			byte[] extSignature = signatureInter.sign(sh);
			sgn.setExternalDigest(extSignature, null, signatureInter.getEncryptionAlgorithm());
			// Reuses the same hash and cal as the attribute step so the encoded attributes match
			// the signed bytes.
			encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null, null, sigtype);
			return encodedSig;
		} catch (Exception e) {
			// Any checked failure is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
