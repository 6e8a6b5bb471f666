/*
 * Turns seal annotations on a page into signature fields. Walking the Annots array from the end,
 * it takes each annotation whose Subtype matches subtype, reads its Rect and the image in its
 * normal appearance, and passes both to the parent through setImage and setRect. It also registers
 * an extra step that copies the annotation's certContext, certSignMsg and certSignMsg6 references
 * into KG/sealSig on the new field and carries over its Info. The parent execute then signs, and
 * the annotation is removed; the changed array and page are marked for writing.
 */
package com.almetix.pdf.executes.customize;

import com.BriviLin.text.BadElementException;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfFormField;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.PdfSignature;
import com.almetix.pdf.executes.signature.KGPdfSignaureExecute;

import java.io.IOException;
import java.util.List;
import java.util.Set;

public class PdfElectronicSeal2Sig extends PdfSignature {
	/**
	 * Annotation Subtype that decides which annotations are converted; setSubtype can replace it.
	 */
	private PdfName subtype = KGElectronicSealName.SEAL;

	public PdfElectronicSeal2Sig() {
	}

	/**
	 * The given steps are registered with the parent before any annotation is converted.
	 */
	public PdfElectronicSeal2Sig(List<KGPdfSignaureExecute> extraExecute) {
		for (KGPdfSignaureExecute kgPdfSignaureExecute : extraExecute) {
			super.addExtraExecute(kgPdfSignaureExecute);
		}
	}

	@Override
	public void execute(PdfReader reader, PdfStamper stp, int pageIndex) throws DocumentException, IOException {
		PdfDictionary pageDict = reader.getPageN(pageIndex);
		PdfArray as = pageDict.getAsArray(PdfName.ANNOTS);
		if (as == null) {
			return;
		}
		int size = as.size();

		int deleteAnnotCount = 0;
		// Walking backward lets as.remove(i) drop an entry without shifting the indexes still to
		// be visited.
		for (int i = size - 1; i >= 0; i--) {
			PdfDictionary annot = as.getAsDict(i);

			if (annot == null) {
				continue;
			}

			PdfName asName = annot.getAsName(PdfName.SUBTYPE);
			if (!subtype.equals(asName)) {
				continue;
			}

			// 签章后把这个注释删除.
			PdfArray rectArray = annot.getAsArray(PdfName.RECT);

			// The annotation's Rect supplies the two corner points that become the signature's
			// box.
			Rectangle rect = new Rectangle(//
					rectArray.getAsNumber(0).floatValue(), //
					rectArray.getAsNumber(1).floatValue(), //
					rectArray.getAsNumber(2).floatValue(), //
					rectArray.getAsNumber(3).floatValue()//
			);

			Image image = extractAnnotImage(reader, annot);

			// Annotations without an AP entry are left in place unchanged.
			if (image == null) {
				continue;
			}

			// Image and box are replaced for each annotation before super.execute runs for it.
			setImage(image);
			setRect(rect);

			// 获取原有的信息...
			PdfIndirectReference certContext = annot.getAsIndirectObject(new PdfName("certContext"));
			PdfIndirectReference certSignMsg = annot.getAsIndirectObject(new PdfName("certSignMsg"));
			PdfIndirectReference certSignMsg6 = annot.getAsIndirectObject(new PdfName("certSignMsg6"));
			// Info is read as an indirect reference and later copied onto the signature as is.
			PRIndirectReference info = (PRIndirectReference) annot.get(new PdfName("Info"));

			// The step receives the new signature field; the references it uses are this
			// iteration's locals, so each step copies its own annotation's data.
			addExtraExecute(new KGPdfSignaureExecute() {
				@Override
				public void execute(PdfStamper stp, PdfFormField signature, int signatureFiledN) {
					PdfDictionary sealSign = new PdfDictionary();
					// Only references present on the annotation are copied; absent ones leave no
					// key in sealSig.
					if (certContext != null) {
						sealSign.put(new PdfName("certContext"), certContext);
					}
					if (certSignMsg != null) {
						sealSign.put(new PdfName("certSignMsg"), certSignMsg);
					}
					if (certSignMsg6 != null) {
						sealSign.put(new PdfName("certSignMsg6"), certSignMsg6);
					}
					// An existing KG dictionary is reused, so its other entries are kept and only
					// sealSig is set.
					PdfDictionary kg = signature.getAsDict(new PdfName("KG"));
					if (kg == null) {
						kg = new PdfDictionary();
						signature.put(new PdfName("KG"), kg);
					}
					kg.put(new PdfName("sealSig"), sealSign);

					// 原版的info...
					signature.put(PdfName.INFO, info);

				}
			});

			// Signs with the image and box set above; the annotation is removed only afterwards.
			super.execute(reader, stp, pageIndex);
			
			as.remove(i);

			deleteAnnotCount++;
		}

		// The arrays and page are marked only when something was removed, so the stamper writes
		// the shortened Annots array.
		if (deleteAnnotCount > 0) {
			stp.markUsed(as);
			stp.markUsed(pageDict);
		}
	}

	/**
	 * 从电子章注释的外观中提取图片.
	 */
	private Image extractAnnotImage(PdfReader reader, PdfDictionary ek) throws BadElementException {
		// AP->N-stream->resources->xobject[Icon]-->image
		PdfDictionary ap = null;
		PdfObject apo = ek.get(PdfName.AP);

		if (apo == null) {
			return null;
		} else if (apo instanceof PRIndirectReference) {
			PRIndirectReference preferference = (PRIndirectReference) apo;
			int ap_num = preferference.getNumber();
			ap = (PdfDictionary) reader.getPdfObject(ap_num);
		} else {
			ap = (PdfDictionary) apo;
		}
		// N, the normal appearance, is expected to be an indirect reference to a form stream.
		PdfObject nn = ap.get(PdfName.N);

		return extractFormImage(reader, (PRIndirectReference) nn);

	}

	private Image extractFormImage(PdfReader reader, PRIndirectReference preference) throws BadElementException {
		PdfDictionary resources = null;
		PdfObject res = null;

		// The stream's Resources, and the XObject dictionary inside it, may each be direct or
		// indirect; both are resolved the same way.
		int abc = preference.getNumber();
		PRStream pst = (PRStream) reader.getPdfObject(abc);
		res = pst.get(PdfName.RESOURCES);

		if (res instanceof PRIndirectReference) {
			PRIndirectReference preference1 = (PRIndirectReference) res;
			int res_num = preference1.getNumber();
			resources = (PdfDictionary) reader.getPdfObject(res_num);
		} else {
			resources = (PdfDictionary) res;
		}

		PdfObject xx = null;
		PdfObject xo = resources.get(PdfName.XOBJECT);

		PdfDictionary xoo = null;
		if (xo instanceof PRIndirectReference) {
			PRIndirectReference preference2 = (PRIndirectReference) xo;
			int xoo_num = preference2.getNumber();
			xoo = (PdfDictionary) reader.getPdfObject(xoo_num);
		} else {
			xoo = (PdfDictionary) xo;
		}

		// The XObject is chosen by name: Icon first, then Im0, otherwise the first key the
		// dictionary yields.
		xx = xoo.get((new PdfName("Icon")));
		if (xx == null) {
			xx = xoo.get((new PdfName("Im0")));
		}
		if (xx == null) {
			Set<PdfName> keys = xoo.getKeys();
			for (PdfName name : keys) {
				xx = xoo.get(name);
				break;
			}
		}

		if (xx == null) {
			throw new IllegalArgumentException("电子签章找不到图片信息.");
		}

		PRIndirectReference piref = (PRIndirectReference) xx;

		PdfDictionary iref = (PdfDictionary) reader.getPdfObject(piref.getNumber());

		PdfName subtype = iref.getAsName(PdfName.SUBTYPE);

		// A nested form is searched recursively until an image XObject is reached, which is loaded
		// from its reference.
		if (subtype.equals(PdfName.FORM)) {
			return extractFormImage(reader, piref);
		} else {
			return Image.getInstance(piref);
		}
	}

	public PdfName getSubtype() {
		return subtype;
	}

	public void setSubtype(PdfName subtype) {
		this.subtype = subtype;
	}

}
