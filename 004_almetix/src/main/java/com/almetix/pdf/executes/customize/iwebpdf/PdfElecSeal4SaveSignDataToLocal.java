/*
 * Stamps seals taken from the semicolon-separated seal data onto a PDF as a PdfElectronicSeal
 * step, handling only the seals on the page being executed. The data either arrives already parsed
 * or is parsed by KGiWebPdfParser in before(). before() also writes page IDs into the pages and
 * sets up batch or straddle mode from the first seal. For each seal, execute() sets the image,
 * rectangle, seal message, signature and timestamp extras, delegates to the parent's execute, and
 * removes the stamped seal from the list.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.ImgRaw;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicTSA;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 专门为iWebPRO中的SaveSignDataToLocal()方法在后台添加印章专用的类 <br>
 * @see #PdfElecSeal4SaveSignDataToLocal(String)
 *
 */
@Deprecated
public class PdfElecSeal4SaveSignDataToLocal extends PdfElectronicSeal {
	/**
	 * Raw data from the String constructor; before() reads it only when sealInfos is still null.
	 */
	private String saveSignData;
	/**
	 * Seals still to be stamped; execute() removes each one once it is stamped, so the list
	 * shrinks across page calls.
	 */
	private List<KGSealInfo> sealInfos;
	/**
	 * When true, execute() decodes BaseInfo into separate seal fields and forces proversion 6
	 * instead of using the stored values.
	 */
	private boolean reCalcHash = false;
	/**
	 * A single timestamp helper and a single signature helper are reused and reconfigured for
	 * every seal.
	 */
	private KGPdfElectronicTSA tsa = new KGPdfElectronicTSA();
	private KGPdfElectronicSig sig = new KGPdfElectronicSig();
	/**
	 * 直接传入{@code saveSignData}，在添加印章前解析为印章信息
	 * @param saveSignData 直接传入iWebPDF提供的数据
	 * @see {@link com.almetix.pdf.KGPdfHummer#setSavePartial(boolean)}
	 */
	public PdfElecSeal4SaveSignDataToLocal(String saveSignData){
		this.saveSignData = saveSignData;
	}
	
	/**
	 * 做指定一次添加同一个批次号的电子印章。当PdfElecSeal4SaveSignDataToLocal已经在一个过滤器链中时，这里考虑更好的是预先将指定的电子印章放入其中
	 * @param sealInfos  同一个批次号的电子印章信息
	 * @see {@link KGiWebPdfParser#parserSaveSignDataToLocal(String)}
	 */
	public PdfElecSeal4SaveSignDataToLocal(List<KGSealInfo> sealInfos){
		this.sealInfos = sealInfos;
	}
	@Override
	protected void before(PdfReader reader, PdfStamper stamper)throws DocumentException, IOException {
		// The parse is lazy: a list given to the other constructor or to setSealInfos takes
		// precedence over the raw string.
		if(sealInfos==null){
			sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(saveSignData);
		}
		if(sealInfos.size()>0){
			// Page IDs come from the first seal only and are split on '^', with the i-th ID going
			// to page i+1. For example, "p1^p2" sets ID p1 on page 1 and p2 on page 2; IDs past
			// the last page are skipped because their page dictionary is null.
			String pageID = sealInfos.get(0).getPageID();
			String[] pageIDs = pageID.split("\\^");
			for(int i=0;i<pageIDs.length;i++){
				PdfDictionary readerPageN = reader.getPageNRelease(i+1);
				if(readerPageN!=null){
					readerPageN.put(PdfName.ID,new PdfString(pageIDs[i]));
				}
			}
		}
		KGSealInfo kgSealInfo = sealInfos.get(0);
		// A BatchID or a StraddleType on the first seal turns on batch data mode. Straddle type
		// "1" is filled in when only a BatchID is given.
		if(kgSealInfo.getBatchID()!=null||kgSealInfo.getStraddleType()!=null){
			this.setQfzData(true);
			if(kgSealInfo.getStraddleType()==null){
				kgSealInfo.setStraddleType("1");
			}
			this.setStraddleType(kgSealInfo.getStraddleType());
			this.setQfzSigCertSetChildNode(true);
		}
		// Combine mode and the batch settings are set before super.before, so the parent sees them
		// during that call.
		this.setCombine(true);
		super.before(reader, stamper);
		// Without a BatchID, batch data mode stays on only for the parent's before step and is
		// switched off for the stamping that follows.
		if(kgSealInfo.getBatchID()==null){
			this.setQfzData(false);
		}
	}
	@Override
	public void execute(PdfReader reader, PdfStamper stamper, int pageNum) throws DocumentException, IOException{
		// The page is treated as unrotated while its seals are stamped, and its original Rotate
		// value is restored after the loop.
		if(sealInfos!=null&&sealInfos.size()>0){
			int rotation = reader.getPageRotation(pageNum);
			PdfDictionary pageN = reader.getPageN(pageNum);
			if(rotation!=0){
				pageN.put(PdfName.ROTATE, new PdfNumber(0));
			}
		for(int i=0;i<sealInfos.size();i++){
			KGSealInfo kgSealInfo = sealInfos.get(i);
			int page = kgSealInfo.getPage();
			// Only seals whose page equals the page being executed are handled in this call.
			if(pageNum!=page){
				continue;
			}
			// icon takes precedence over icon2018. When a seal has neither, the image set for an
			// earlier seal stays in place.
			if(kgSealInfo.getIcon()!=null){
				// The icon stream is written into the document body, and the ImgRaw refers to it
				// through its indirect reference while keeping the same compressed bytes as its
				// raw data.
				PdfStream img = KGiWebPdfParser.createImg(kgSealInfo,stamper);
				PdfIndirectObject addToBody = stamper.getWriter().addToBody(img);
		    	Image inst = new ImgRaw(kgSealInfo.getWidth(), kgSealInfo.getHeight(), 1, 1, null);
		    	inst.setDirectReference(addToBody.getIndirectReference());
		    	inst.setDeflated(true);
		    	inst.setRawData(new KGBase64().decode(kgSealInfo.getIcon()));
		    	this.setImage(inst);
			}
			else if(kgSealInfo.getIcon2018()!=null){
				KGBase64 kgBase64 = new KGBase64();
				// icon2018 holds PNG data encoded with the same custom alphabet as the seal data
				// string.
				kgBase64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
				this.setImage(kgBase64.decode(kgSealInfo.getIcon2018()), "png", kgSealInfo.getWidth(), kgSealInfo.getHeight());
			}
			
			//电子印章类型(电子印章服务器中电子印章类型)
			if(!""	.equals(kgSealInfo.getSealSource())&&kgSealInfo.getSealSource()!=null){
				this.setSealSource(kgSealInfo.getSealSource());
			}
			this.setSubVersion(0);
			// Rectangle takes the lower-left corner and then the upper-right corner, hence the
			// order left, bottom, right, top.
			Rectangle rectangle = new Rectangle(
					kgSealInfo.getLeft(),kgSealInfo.getBottom(),kgSealInfo.getRight(),kgSealInfo.getTop(),0);
			this.setRect(rectangle);
			if(reCalcHash){
				// Here BaseInfo is Base64 in a different alphabet and holds UTF-16LE text, which
				// KGPdfUtils.getBaseInfo turns into a map of named fields.
				KGBase64 kgBase64 = new KGBase64();
				kgBase64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
				byte[] base64Decode = kgBase64.decode(kgSealInfo.getBaseInfo());			
				Map baseInfo = KGPdfUtils.getBaseInfo(new String(base64Decode,"UTF-16LE"));
				this.setSealMsg(
						(String)baseInfo.get("KeySerial"),
						(String)baseInfo.get("CompName"),
						(String)baseInfo.get("UserName"),
						(String)baseInfo.get("SealSerial"),
						(String)baseInfo.get("KeyName")
				);
				this.setProtectDoc((String)baseInfo.get("bProtectDoc"));
				this.setProversion(6);
			}else{
				// A proVersion of 0 leaves the parent's proversion unchanged.
				if(kgSealInfo.getProVersion()!=0){
					this.setProversion(kgSealInfo.getProVersion());
				}
				if(isNotEmpty(kgSealInfo.getBaseInfo())){
					this.setSealMsg(kgSealInfo.getBaseInfo());
				}
				KGBase64 kgBase64 = new KGBase64();
				//签章信息类型(电子印章中使用的电子证书类型)
				if(kgSealInfo.getCertSignMsg()!=null&&kgSealInfo.getCertContext()!=null){
					sig.setRef(null, null);
					sig.setSig(new String(kgBase64.decode(kgSealInfo.getCertSignMsg()),"UTF-16LE"),new String(kgBase64.decode(kgSealInfo.getCertContext()),"UTF-16LE"));
					this.addExtraExecute(sig);
				}
			}
			if(kgSealInfo.getTsTime()!=null&&kgSealInfo.getTsCert()!=null){
				tsa.setRSA(kgSealInfo.getTsTime(), kgSealInfo.getTsCert());
				this.addExtraExecute(tsa);
			}
			// The parent stamps the page using the settings made above.
			super.execute(reader, stamper, pageNum);
			// Once the stamped seal is removed, a later call for the same page finds nothing left
			// to stamp.
			sealInfos.remove(kgSealInfo);
			// 已移除当前元素，下一个元素移到了同一下标
			i--;
		}
		if(rotation!=0){
			pageN.put(PdfName.ROTATE, new PdfNumber(rotation));
		}
		}
	}
	public boolean isReCalcHash() {
		return reCalcHash;
	}
	public void setReCalcHash(boolean reCalcHash) {
		this.reCalcHash = reCalcHash;
	}
	
	@Override
	public String getHash() {
		// The parent's hash is returned in upper case.
		return super.getHash().toUpperCase();
	}
	
	public List<KGSealInfo> getSealInfos() {
		return sealInfos;
	}

	public void setSealInfos(List<KGSealInfo> sealInfos) {
		this.sealInfos = sealInfos;
	}
	
	private boolean isNotEmpty(String str){
		return str!=null&&str.length()>0;
	}
}
