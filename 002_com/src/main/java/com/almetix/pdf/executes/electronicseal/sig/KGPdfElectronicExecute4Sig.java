/*
 * Writes a signer certificate and a signature over the given hash into a seal annotation as PDF
 * streams, and leaves the certificate and the signing to subclasses. Each payload becomes a stream
 * in the writer's body. Its STRLEN entry refers to a separately added number object that holds the
 * payload length, and the annotation links to the stream by indirect reference. The certificate is
 * written before the hash is signed. Any exception is rethrown as a RuntimeException.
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

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

/**
 * ElectronicSeal 签名扩展方法类
 */
public abstract class KGPdfElectronicExecute4Sig extends KGPdfElectronicExecute{

	@Override
	public void execute(PdfStamper pdfStamper, PdfAnnotation pdfAnnotation,int pagen,byte[] hash) {
		try {
			PdfWriter pdfWriter = pdfStamper.getWriter();
			//第一步 写入证书
			byte[] bCert = null;
			byte[] lCert = null;
			if(this.getChain()!=null && this.getChain().length>=1){
				bCert = this.getChain()[0].getEncoded();
				// The first chain entry's encoding is copied into a zero-filled buffer of 2612
				// bytes, so STRLEN records 2612 whatever the certificate's real size.
				lCert = new byte[2*1306];
				System.arraycopy(bCert, 0, lCert, 0, bCert.length);
			}else{
				// Without a chain, the bytes from getChainByte are stored as they are. If that
				// also gives null, nothing is written and no signing happens.
				bCert = this.getChainByte();
				if(bCert == null)return;
				lCert = bCert;
			}

			PdfNumber pdfCnNum = new PdfNumber(lCert.length);	
			// The length object is added first so that the stream can refer to it.
			PdfIndirectObject pdfCnNumIndObj = pdfWriter.addToBody(pdfCnNum);
			PdfStream certContext = new PdfStream(lCert);
			certContext.put(KGElectronicSealName.STRLEN, pdfCnNumIndObj.getIndirectReference());
			PdfIndirectObject certContextRef= pdfWriter.addToBody(certContext);
			pdfAnnotation.put(new PdfName("certContext"), certContextRef.getIndirectReference());
			
			//第二步 签名
			byte[] lMsgSign = this.sign(hash);
	   		/**
	   		 *写入 signmsg
	   		 */

	   		
	   		/**
	   		 * 签名先base64编码一次 然后对base64过的数据进UNIcode转换
	   		 */
	   		KGBase64 encoder = new KGBase64();
			 String strMsgSign = encoder.encode(lMsgSign);
			// Each Base64 character becomes two bytes, so an 88-character string is stored as 176
			// bytes, and 176 is the recorded length.
			lMsgSign = strMsgSign.getBytes("UTF-16LE");
	   		PdfNumber pdfMsgSignNum =  new PdfNumber(lMsgSign.length);
	   		PdfIndirectObject pdfMsgSignNumIndObj = pdfWriter.addToBody(pdfMsgSignNum);
	   		PdfStream certSignMsg = new PdfStream(lMsgSign);
	   		certSignMsg.put(KGElectronicSealName.STRLEN, pdfMsgSignNumIndObj.getIndirectReference());
	   		PdfIndirectObject certSignMsgRef= pdfWriter.addToBody(certSignMsg);
	   		pdfAnnotation.put(new PdfName("certSignMsg"), certSignMsgRef.getIndirectReference());
	   		
			// A second length object and stream are built from the same bytes and linked under
			// certSignMsg6, so both keys hold identical content.
			pdfMsgSignNum =  new PdfNumber(lMsgSign.length);
			pdfMsgSignNumIndObj = pdfWriter.addToBody(pdfMsgSignNum);
			certSignMsg = new PdfStream(lMsgSign);
			certSignMsg.put(KGElectronicSealName.STRLEN, pdfMsgSignNumIndObj.getIndirectReference());
			certSignMsgRef= pdfWriter.addToBody(certSignMsg);
			pdfAnnotation.put(new PdfName("certSignMsg6"), certSignMsgRef.getIndirectReference());
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 返回不带有根证书的认证链证书对象(目前支持只带有终端证书的返回)
	 * @return
	 */
	public abstract Certificate[] getChain();
	
	/**
	 * 返回不带有根证书的认证链证书对象byte数组
	 * @return
	 */
	public byte[] getChainByte(){
		// Returns null by default, so a subclass whose getChain returns nothing must override this
		// or no data is written.
		return null;
	}

	/**
	 * 获取签名信息
	 * @return
	 * @throws GeneralSecurityException 
	 */
	public abstract byte[] sign(byte[] hash) throws GeneralSecurityException;
	
}
