/*
 * Writes a certificate and a signature over the seal hash into a seal annotation as PDF streams.
 * The string overload decodes the hash and delegates to the byte overload. That overload takes the
 * certificate from the first chain entry or, failing that, from getChainByte, and signs the hash
 * with the subclass's sign. It adds each stream with an indirect length object. Subclasses supply
 * getChain and sign, and may override getChainByte.
 */
package com.almetix.pdf.executes.electronicseal.sig;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfIndirectObject;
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

/**
 * 支持证书签名<br>
 *
 */
public abstract class KGPdfElectronicExecute4Sig extends KGPdfElectronicExecute {
	public void execute(PdfStamper pdfStamper, PdfAnnotation annotation,
			int pagen, byte[] hash) {

		try {
			PdfWriter writer = pdfStamper.getWriter();
			//1、生成证书数据写入印章Annot中（证书、签名）

			byte[] cert = null, saveCert = null;

			// Only the first certificate is used; when the chain is null or empty, getChainByte is
			// tried instead, and a null result leaves the annotation untouched.
			if(getChain() != null && getChain().length >= 1){
				cert = getChain()[0].getEncoded();
				//证书写入固定长度的缓冲区
				saveCert = new byte[2612];
				System.arraycopy(cert, 0, saveCert, 0, cert.length);
			}else{
				cert = getChainByte();
				if(cert == null){
					return;
				}
				saveCert = cert;
			}

			//1.1、写入印章证书
			PdfNumber certContextNumber = new PdfNumber(saveCert.length);
			PdfIndirectObject certContextNumberIndObj = writer.addToBody(certContextNumber);

			PdfStream certContext = new PdfStream(saveCert);
			certContext.put(KGElectronicSealName.STRLEN, certContextNumberIndObj.getIndirectReference());
			PdfIndirectObject certContextRef = writer.addToBody(certContext);
			annotation.put(new PdfName("certContext"), certContextRef.getIndirectReference());

			//1.2、写入印章签名
			byte[] encodedSig = this.sign(hash);
			KGBase64 base64 = new KGBase64();
			// Each Base64 character becomes two bytes in UTF-16LE, so the stream and its STRLEN
			// are twice the length of the encoded string.
			encodedSig = base64.encode(encodedSig).getBytes("UTF-16LE");

			//写入印章签名
			PdfNumber signedNumber = new PdfNumber(encodedSig.length);
			PdfIndirectObject signedNumberIndObj = writer.addToBody(signedNumber);

			PdfStream certSignMsg = new PdfStream(encodedSig);
			certSignMsg.put(KGElectronicSealName.STRLEN, signedNumberIndObj.getIndirectReference());
			PdfIndirectObject certSignMsgRef = writer.addToBody(certSignMsg);
			annotation.put(new PdfName("certSignMsg"), certSignMsgRef.getIndirectReference());

			//1.3、写入验证印章证书信息
			signedNumber = new PdfNumber(encodedSig.length);
			signedNumberIndObj = writer.addToBody(signedNumber);

			PdfStream certSignMsg6 = new PdfStream(encodedSig);
			certSignMsg6.put(KGElectronicSealName.STRLEN, signedNumberIndObj.getIndirectReference());
			PdfIndirectObject certSignMsg6Ref = writer.addToBody(certSignMsg6);
			annotation.put(new PdfName("certSignMsg6"), certSignMsg6Ref.getIndirectReference());

		} catch (Exception e) {
			// Any failure, including a signing or encoding error, is rethrown unchecked, possibly
			// after some objects were already added to the writer.
			throw new RuntimeException(e);
		}

	}

	@Override
	public void execute(PdfStamper pdfStamper, PdfAnnotation annotation,
			int pagen, String hash) {

		this.execute(pdfStamper, annotation, pagen, HashPDFDoc10.debase64(hash));

	}

	/**
	 * 获取证书二进制数据
	 * 
	 * @return
	 */
	public byte[] getChainByte(){
		return null;
	}

	/**
	 * 证书链集合<br />
	 * 只用到第一个证书
	 * 
	 * @return
	 */
	public abstract Certificate[] getChain();

	/**
	 * 获得需要被签名数据的签名结果
	 * 
	 * @return
	 */
	public abstract byte[] sign(byte[] data) throws GeneralSecurityException;

}
