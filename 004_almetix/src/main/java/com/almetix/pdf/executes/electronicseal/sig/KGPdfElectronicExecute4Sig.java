/*
 * Writes a certificate and a signature over the given hash into the PDF body as streams and links
 * them from the seal annotation. Each stream gets its own indirect number object holding its byte
 * length, stored under STRLEN. Subclasses supply sign and getChain. getChainByte is the fallback,
 * and when it yields null nothing is written. The String overload decodes its hash with
 * HashPDFDoc10.debase64 and delegates to the byte[] version.
 */
package com.almetix.pdf.executes.electronicseal.sig;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicExecute;
import com.almetix.pdf.utils.HashPDFDoc10;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

public abstract class KGPdfElectronicExecute4Sig extends KGPdfElectronicExecute{

	public void execute(PdfStamper stamper, PdfAnnotation annot, int page, byte[] hash) {
		try {
			PdfWriter writer = stamper.getWriter();
			PdfIndirectObject length = null;
			PdfStream stream = null;
			PdfIndirectReference refValue = null;

			byte[] chains = null;
			Certificate[] chain = getChain();
			// Falls back to raw bytes only when no certificate is available.
			if(chain == null || chain.length < 1) {
				chains = getChainByte();
			} else {
				byte[] temp = chain[0].getEncoded();
				// The first certificate's encoding is copied into a zero-filled 2612-byte buffer;
				// an encoding longer than that makes arraycopy throw, which surfaces as a
				// RuntimeException.
				chains = new byte[2612];
				System.arraycopy(temp, 0, chains, 0, temp.length);
			}
			if(chains == null) {return;}

			// The length is a separate indirect object so the stream can refer to it by reference.
			length = writer.addToBody(new PdfNumber(chains.length));
			stream = new PdfStream(chains);
			stream.put(KGElectronicSealName.STRLEN, length.getIndirectReference());
			refValue = writer.addToBody(stream).getIndirectReference();
			annot.put(new PdfName("certContext"), refValue);

			byte[] signature = sign(hash);
			// Base64 text stored as UTF-16LE, so each encoded character takes two bytes.
			byte[] signMsg = new KGBase64().encode(signature).getBytes("UTF-16LE");
			length = writer.addToBody(new PdfNumber(signMsg.length));
			stream = new PdfStream(signMsg);
			stream.put(KGElectronicSealName.STRLEN, length.getIndirectReference());
			refValue = writer.addToBody(stream).getIndirectReference();
			annot.put(new PdfName("certSignMsg"), refValue);

			// The same signature bytes are written a second time as a separate stream and length
			// object, linked under certSignMsg6.
			length = writer.addToBody(new PdfNumber(signMsg.length));
			stream = new PdfStream(signMsg);
			stream.put(KGElectronicSealName.STRLEN, length.getIndirectReference());
			refValue = writer.addToBody(stream).getIndirectReference();
			annot.put(new PdfName("certSignMsg6"), refValue);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public abstract byte[] sign(byte[] hash) throws GeneralSecurityException;

	/**
	 * Consulted only when getChain returns null or an empty array.
	 */
	public byte[] getChainByte() {
		return null;
	}
	public abstract Certificate[] getChain();

	@Override
	public void execute(PdfStamper stamper, PdfAnnotation annot, int page, String hash) {
		execute(stamper, annot, page, HashPDFDoc10.debase64(hash));
	}
}
