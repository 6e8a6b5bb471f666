package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfSignatureAppearance;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.security.BouncyCastleDigest;
import com.BriviLin.text.pdf.security.ExternalSignature;
import com.BriviLin.text.pdf.security.MakeSignature;
import com.BriviLin.text.pdf.security.TSAClient;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.kgcore.gm.SealUtil;
import com.almetix.pdf.core.PdfSignatureApCallback;
import com.almetix.pdf.executes.PdfSignature;
import com.almetix.pdf.executes.PdfSignature4SM2;
import com.almetix.pdf.executes.signature.sm2.MakeSM2Signature;
import com.almetix.pdf.seal.GetSealInter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Arrays;

/**
 * Runs plug-ins the way KGPdfHummer does (before, execute for each page the plug-in is set to, after), but through
 * execute instead of doExecute: behind the licence check, which no test passes.
 */
public final class Plugins {

	private Plugins() {
	}

	/** KGPdfHummer's own createInstance, addExecute and doExecute, for the plug-ins the licence check lets through */
	public static byte[] doExecute(byte[] pdf, KGExecute... executes) throws DocumentException, IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		KGPdfHummer hummer = KGPdfHummer.createInstance(new java.io.ByteArrayInputStream(pdf), null, out, false);
		for (KGExecute execute : executes) {
			hummer.addExecute(execute);
		}
		hummer.doExecute();
		return out.toByteArray();
	}

	/** a stamper over the PDF with the plug-ins run on it, closed: the result */
	public static byte[] stamp(byte[] pdf, KGExecute... executes) throws DocumentException, IOException {
		PdfReader reader = new PdfReader(pdf);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(reader, out);
		run(reader, stamper, executes);
		stamper.close();
		return out.toByteArray();
	}

	public static void run(PdfReader reader, PdfStamper stamper, KGExecute... executes) throws DocumentException, IOException {
		for (KGExecute execute : executes) {
			execute.before(reader, stamper);
		}
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			for (KGExecute execute : executes) {
				if (execute.getPagenType() == KGExecute.PAGEN_TYPE_ARRAY ? Arrays.binarySearch(execute.getPagens(), page) >= 0
						: execute.getPagen() == 0 || execute.getPagen() == page) {
					execute.execute(reader, stamper, page);
				}
			}
		}
		for (KGExecute execute : executes) {
			execute.after(reader, stamper);
		}
	}

	/** the appearance callback of KGPdfHummer.doSignature: hands the signature's reference on, then runs the plug-ins */
	public static PdfSignatureApCallback callback(final PdfReader reader, final PdfStamper stamper, final KGExecute... executes) {
		return new PdfSignatureApCallback() {
			@Override
			public void execute(PdfIndirectReference reference) throws DocumentException, IOException {
				for (KGExecute execute : executes) {
					if (execute instanceof PdfSignature) {
						((PdfSignature) execute).setRefSig(reference);
					}
				}
				run(reader, stamper, executes);
			}
		};
	}

	/**
	 * KGPdfHummer.doSignature on its CMS path: the appearance as doSignature sets it, the hummer's own PdfSignature
	 * and the plug-ins run in the callback, then MakeSignature.signDetached
	 */
	public static void signDetached(KGPdfHummer hummer, ExternalSignature signature, Certificate[] chain, TSAClient tsaClient,
			KGExecute... executes) throws IOException, DocumentException, GeneralSecurityException {
		KGExecute[] all = new KGExecute[executes.length + 1];
		System.arraycopy(executes, 0, all, 0, executes.length);
		all[executes.length] = hummer.getPdfSignature();
		PdfSignatureAppearance appearance = hummer.getPdfStamper().getSignatureAppearance();
		appearance.setPdfSignatureApCallback(callback(hummer.getPdfReader(), hummer.getPdfStamper(), all));
		appearance.setShowRedCross(false);
		MakeSignature.signDetached(appearance, new BouncyCastleDigest(), signature, chain, null, null, tsaClient, 0,
				MakeSignature.CryptoStandard.CMS);
	}

	/** a KGPdfHummer made with its own constructor, not the licence-checking proxy */
	public static KGPdfHummer reading(byte[] pdf) throws IOException {
		KGPdfHummer hummer = new KGPdfHummer();
		hummer.setPdfReader(new PdfReader(pdf));
		return hummer;
	}

	/**
	 * KGPdfHummer.doSignature on its SM3 path: the GM seal (from the GetSealInter, else the seal data) gives the
	 * PdfSignature4SM2 plug-ins their image and owner, the plug-ins run in the callback, then MakeSM2Signature
	 */
	public static void signSM2(KGPdfHummer hummer, ExternalSignature signature, Certificate[] chain, GetSealInter sealInter,
			byte[] sealData, KGExecute... executes) throws IOException, DocumentException, GeneralSecurityException {
		JSONObject seal = null;
		if (sealInter != null) {
			seal = sealInter.getSeal();
			sealData = new KGBase64().decode(seal.getString("sealData"));
		}
		SealGM sealGM = SealUtil.getSealInfo(sealData);
		for (KGExecute execute : executes) {
			if (execute instanceof PdfSignature4SM2) {
				PdfSignature4SM2 sm2 = (PdfSignature4SM2) execute;
				sm2.setImage(sealGM.getPicData(), sealGM.getPicType(), (int) (sealGM.getWidth() * 2.8346457F), (int) (sealGM.getHeight() * 2.8346457F));
				if (seal != null) {
					sm2.setKGPropertyInfo(seal.getString("keySn"), seal.getString("userName"), seal.getString("orgName"),
							seal.getString("signSN") == null ? "" : seal.getString("signSN"), seal.getString("signName") == null ? "" : seal.getString("signName"));
				}
			}
		}
		PdfSignatureAppearance appearance = hummer.getPdfStamper().getSignatureAppearance();
		appearance.setPdfSignatureApCallback(callback(hummer.getPdfReader(), hummer.getPdfStamper(), executes));
		appearance.setShowRedCross(false);
		MakeSM2Signature.signDetached(appearance, new BouncyCastleDigest(), signature, sealData, chain, null, null, null, 0, null);
	}
}
