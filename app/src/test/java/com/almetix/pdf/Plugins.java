package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.core.PdfSignatureApCallback;
import com.almetix.pdf.executes.PdfSignature;

import java.io.IOException;

/**
 * Runs plug-ins the way KGPdfHummer does (before, execute for each page, after), but through execute instead of
 * doExecute: behind the licence check, which no test passes.
 */
public final class Plugins {

	private Plugins() {
	}

	public static void run(PdfReader reader, PdfStamper stamper, KGExecute... executes) throws DocumentException, IOException {
		for (KGExecute execute : executes) {
			execute.before(reader, stamper);
		}
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			for (KGExecute execute : executes) {
				execute.execute(reader, stamper, page);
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
}
