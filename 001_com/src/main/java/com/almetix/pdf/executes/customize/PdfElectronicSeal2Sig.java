/*
 * Converts seal annotations on a page into digital signature fields. Each annotation whose Subtype
 * matches subtype gives its Rect and the image found in its normal appearance to the inherited
 * PdfSignature. A callback is registered that copies the annotation's certContext, certSignMsg,
 * certSignMsg6 and Info entries into a KG/sealSig dictionary on the new signature field. After
 * super.execute signs, the annotation is removed from the page's Annots array.
 * PdfSignatureSpSealSigHashAndData reads the same KG/sealSig layout.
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
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <b>电子签章转换为数字签名签章</b>
 * <li>subtype         要转换的注释子类型,默认KGElectronicSealName.SEAL       <p/>
 * @see PdfSignature
 */
public class PdfElectronicSeal2Sig extends PdfSignature {
	/**
	 * Only annotations whose Subtype equals this name are converted; others stay in place.
	 */
	private PdfName subtype = KGElectronicSealName.SEAL;

	public PdfElectronicSeal2Sig() {
		super();
	}

	/**
	 * Registers each given callback with the inherited signature, in list order, before any page
	 * is processed.
	 */
	public PdfElectronicSeal2Sig(List<KGPdfSignaureExecute> pdfSignaureExecutes) {
		for (KGPdfSignaureExecute pdfSignaureExecute : pdfSignaureExecutes) {
			super.addExtraExecute(pdfSignaureExecute);
		}
	}

	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException { 
		PdfDictionary page = pdfReader.getPageN(pagen);
		PdfArray annots = page.getAsArray(PdfName.ANNOTS);
		if(annots == null) return ; // 没有签章,返回
		int seal2SigNumb = 0;
		// Walks backwards so that annots.remove(i) only shifts entries already visited.
		for(int i = annots.size() - 1; i >= 0; i--) { 
			PdfDictionary annot = annots.getAsDict(i);
			if(annot == null)continue;
			
			if(subtype.equals(annot.getAsName(PdfName.SUBTYPE))){
				PdfArray pdfArray = annot.getAsArray(PdfName.RECT);
				// Rect is read as four numbers in order. A missing or non-number entry makes
				// getAsNumber return null, and floatValue then throws.
				Rectangle rect = new Rectangle(
						pdfArray.getAsNumber(0).floatValue(),
						pdfArray.getAsNumber(1).floatValue(),
						pdfArray.getAsNumber(2).floatValue(),
						pdfArray.getAsNumber(3).floatValue());
				Image img = getAnnotImage(pdfReader,annot);
				// An annotation with no AP entry yields a null image and is left unconverted.
				if(img != null){
					this.setImage(img);
					this.setRect(rect); 
 
					// Held in final locals so the anonymous callback can copy them onto the
					// signature field. Entries that are absent are simply not copied.
					final PdfIndirectReference certRef = (PdfIndirectReference)annot.getAsIndirectObject(new PdfName("certContext"));
					final PdfIndirectReference signDataRef = (PdfIndirectReference)annot.getAsIndirectObject(new PdfName("certSignMsg"));
					final PdfIndirectReference signDataRef6 = (PdfIndirectReference)annot.getAsIndirectObject(new PdfName("certSignMsg6"));
					final PRIndirectReference info = (PRIndirectReference)annot.get(new PdfName("Info"));
					
					this.addExtraExecute(new KGPdfSignaureExecute() {
						public void execute(PdfStamper pdfStamper, PdfFormField sigField, int pagen) { 
							PdfDictionary sealSig = new PdfDictionary();
							if(certRef != null) sealSig.put(new PdfName("certContext"), certRef);
							if(signDataRef != null) sealSig.put(new PdfName("certSignMsg"), signDataRef);
							if(signDataRef6 != null) sealSig.put(new PdfName("certSignMsg6"), signDataRef6);
							PdfName kgName = new PdfName("KG");
							// Reuses a KG dictionary already on the field, so its other entries
							// are kept.
							PdfDictionary kg = sigField.getAsDict(kgName);
							if(kg == null){
								kg = new PdfDictionary();
								sigField.put(new PdfName("KG"), kg);
							}
							kg.put(new PdfName("sealSig"), sealSig);
							sigField.put(PdfName.INFO, info);
						}
					});
					super.execute(pdfReader, pdfStamper, pagen); // 数字签名完成
					annots.remove(i);
					seal2SigNumb++;
				}
			}
		}
		// The stamper is told to rewrite the Annots array and page only when at least one
		// annotation was removed.
		if(seal2SigNumb > 0){
			pdfStamper.markUsed(annots);
			pdfStamper.markUsed(page);
		}
	}
	
	/**
	 * Returns null only when AP is missing. AP may be a direct dictionary or an indirect
	 * reference, and its N entry is cast to an indirect reference.
	 */
	private Image getAnnotImage(PdfReader pdfReader, PdfDictionary annotation) throws BadElementException {   
		PdfObject object = annotation.get(PdfName.AP);
		if(object == null) return null;
		
		PdfDictionary apDictionary = null;
		if(object instanceof PRIndirectReference){
			PRIndirectReference ap = (PRIndirectReference)object;
			apDictionary = (PdfDictionary)pdfReader.getPdfObject(ap.getNumber());
		}else{
			apDictionary = (PdfDictionary)object;
		}
		PRIndirectReference NReference = (PRIndirectReference)apDictionary.get(PdfName.N);
		
		return getImg(pdfReader,NReference);
	}
	
	/**
	 * Resolves the stream's Resources and XObject, each direct or indirect. It then picks the
	 * XObject named Icon, else Im0, else the first key the key set yields. A Form XObject is
	 * searched again recursively, and any other kind becomes the Image. An empty XObject
	 * dictionary ends in IllegalArgumentException.
	 */
	private Image getImg(PdfReader pdfReader,PRIndirectReference NReference) throws BadElementException{
		PdfObject object = null;
		PRStream N = (PRStream)pdfReader.getPdfObject(NReference.getNumber());  
		object = N.get(PdfName.RESOURCES) ;
		
		PdfDictionary resources = null;
		if(object instanceof PRIndirectReference){
			PRIndirectReference resourcesReference = (PRIndirectReference)object;
			resources = (PdfDictionary)pdfReader.getPdfObject(resourcesReference.getNumber());
		}else{
			resources = (PdfDictionary)object;
		}
		 
		object = resources.get(PdfName.XOBJECT) ; 
		
		PdfDictionary xobject = null;
		if(object instanceof PRIndirectReference){
			PRIndirectReference resourcesReference = (PRIndirectReference)object;
			xobject = (PdfDictionary)pdfReader.getPdfObject(resourcesReference.getNumber());
		}else{
			xobject = (PdfDictionary)object;
		}
		
		object = xobject.get(new PdfName("Icon"));  
		if(object == null) object = xobject.get(new PdfName("Im0"));
		if(object == null){
			Set<PdfName> set = xobject.getKeys();
			Iterator<PdfName> iterator = set.iterator();
			if(iterator.hasNext()){
				PdfName img = iterator.next();
				object = xobject.get(img);
			} 
		}
		  
		if(object == null){
			throw new IllegalArgumentException("电子签章找不到图片信息.");
		}
		
		PRIndirectReference im0Reference = (PRIndirectReference)object;
		xobject = (PdfDictionary)pdfReader.getPdfObject(im0Reference.getNumber());
		if(xobject.getAsName(PdfName.SUBTYPE).equals(PdfName.FORM)){//递归 
			return getImg(pdfReader, im0Reference);
		}else{
			return Image.getInstance(im0Reference);
		}
	 
	}
	
	public PdfName getSubtype() {
		return subtype;
	}

	public void setSubtype(PdfName subtype) {
		this.subtype = subtype;
	}
	
}
