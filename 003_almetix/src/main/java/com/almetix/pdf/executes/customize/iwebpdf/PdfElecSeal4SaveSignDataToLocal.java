/*
 * Re-stamps seals recorded by iWebPDF onto a PDF through the PdfElectronicSeal pipeline. before
 * parses the data string once and restores the page IDs. execute then runs for each page, turning
 * every seal recorded for that page into the parent's image, rectangle, seal message, signature
 * and time-stamp settings before calling super.execute. Placed seals are removed from sealInfos,
 * so the list shrinks as pages are stamped.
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

public class PdfElecSeal4SaveSignDataToLocal extends PdfElectronicSeal {
	
	private String data;

	/**
	 * Null until before() parses data or setSealInfos supplies a list; entries are removed once
	 * placed.
	 */
	private List<KGSealInfo> sealInfos;
	
	/**
	 * 是否用印章base64重新计算出印章Hash值
	 * 默认是false，不进行计算；如果设置为true，则进行重新计算
	 */
	private boolean reCalcHash = false;
	
	/**
	 * One instance of each is shared by all seals, refilled per seal and then registered as an
	 * extra execute.
	 */
	private KGPdfElectronicTSA electronicTSA = new KGPdfElectronicTSA();
	private KGPdfElectronicSig electronicSig = new KGPdfElectronicSig();
	
	public PdfElecSeal4SaveSignDataToLocal(String data) {
		this.data = data;
	}
	
	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper)
			throws DocumentException, IOException {
		// A list given through setSealInfos takes precedence over parsing data.
		if(sealInfos == null) {
			sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(data);
		}
		if(sealInfos.size() > 0) {
			KGSealInfo sealInfo = sealInfos.get(0);
			//还原页字段的ID
			String[] pageids = sealInfo.getPageID().split("\\^");
			for(int k=0; k<pageids.length; k++) {
				// The k-th ID goes to page k+1; a null page dictionary is skipped.
				PdfDictionary dict = pdfReader.getPageNRelease(k+1);
				if(dict != null) {
					dict.put(PdfName.ID, new PdfString(pageids[k]));
				}
			}			   
		}
		// Page IDs must be in place before the parent's preparation runs.
		super.before(pdfReader, pdfStamper);
	}
	
	public void setSig(String certSignMsg, String certContext){
		electronicSig.setSig(certSignMsg, certContext);
	}
	
	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
			throws DocumentException, IOException {
		if (sealInfos == null || sealInfos.size() <= 0) {
			return;
		}
		int rotation = pdfReader.getPageRotation(pagen);
		PdfDictionary page = pdfReader.getPageN(pagen);
		// Rotation is cleared while seals are placed, since their rectangles are built with
		// rotation 0 from stored coordinates. It is restored after the loop.
		if (rotation != 0) {
			page.put(PdfName.ROTATE, new PdfNumber(0));
		}
		for(int i=0; i<sealInfos.size(); i++) {
			KGSealInfo sealInfo = sealInfos.get(i);
			
			if(pagen != sealInfo.getPage()) continue;
			
			// The seam flag is reset for each seal and set again only when a straddle type is
			// present.
			setQfzData(false);
			
			if(sealInfo.getIcon() != null) {
				PdfStream icon = KGiWebPdfParser.createImg(sealInfo, pdfStamper);
				
				// The icon stream is written as its own object and the ImgRaw only points at it,
				// so the stored pixels are drawn without re-encoding.
				PdfIndirectObject obj = pdfStamper.getWriter().addToBody(icon);

				Image image = new ImgRaw(sealInfo.getWidth(), sealInfo.getHeight(), 1, 1, null);
				image.setDirectReference(obj.getIndirectReference());
				setImage(image);
			} else {
				KGBase64 base64 = new KGBase64();
				base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
				byte[] imgdata = base64.decode(sealInfo.getIcon2018());
				
				setImage(imgdata, "png", sealInfo.getWidth(), sealInfo.getHeight());
			}
			
			// A seal whose BatchID differs from the current one, or any seal when no batch is set,
			// clears electronicSig's reference pair. Seals of the same batch keep it.
			if(getBatchID() == null || !getBatchID().equals(sealInfo.getBatchID())) {
				electronicSig.setRef(null, null);
			}		
			
			if(!"".equals(sealInfo.getBatchID()) && sealInfo.getBatchID() != null){
				setBatchID(sealInfo.getBatchID());
			}else{
				setBatchID(null);
			}
			
			//印章来源
			if(!"".equals(sealInfo.getSealSource()) && sealInfo.getSealSource() != null)
				setSealSource(sealInfo.getSealSource());
			
			//跨页式印章类型
			if(!"".equals(sealInfo.getStraddleType()) && sealInfo.getStraddleType() != null) {
				setStraddleType(sealInfo.getStraddleType());
				setQfzData(true);
			}
			
			Rectangle rect = new Rectangle(sealInfo.getLeft(), sealInfo.getBottom(), sealInfo.getRight(), sealInfo.getTop(), 0);
			setRect(rect);
			
			// With reCalcHash, BaseInfo is decoded with a different alphabet to UTF-16LE text and
			// split into fields by KGPdfUtils.getBaseInfo, and the version is fixed at 6.
			// Otherwise the stored version and raw BaseInfo are passed on unchanged.
			if (reCalcHash) {
				KGBase64 base64 = new KGBase64();
				base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
				String baseInfo = new String(base64.decode(sealInfo.getBaseInfo()),"UTF-16LE");
				
				Map<String,String> map = KGPdfUtils.getBaseInfo(baseInfo);
				setSealMsg(map.get("KeySerial"),map.get("CompName"),map.get("UserName"),map.get("SealSerial"), map.get("KeyName"));
				setProtectDoc(map.get("bProtectDoc"));
				setProversion(6);
			} else {
				setProversion(sealInfo.getProVersion());
				setSealMsg(sealInfo.getBaseInfo());
				
				KGBase64 base64 = new KGBase64();
				
				// The signature is attached only when both certificate fields are present.
				if(sealInfo.getCertSignMsg() != null && sealInfo.getCertContext() != null) {
					electronicSig.setSig(new String(base64.decode(sealInfo.getCertSignMsg()),"UTF-16LE"),
							new String(base64.decode(sealInfo.getCertContext()),"UTF-16LE"));
					this.addExtraExecute(electronicSig);
				}
			}
			
			electronicTSA.setRSA(sealInfo.getTsTime(), sealInfo.getTsCert());

			this.addExtraExecute(electronicTSA);
			super.execute(pdfReader, pdfStamper, pagen);
			// electronicSig stays registered only for straddle seals, so a seal without a straddle
			// type does not pass its certificate data on to the next seal.
			if (this.getExtraExecute().contains(electronicSig)) {
				// 没有跨页标签的，需要清空证书数据
				if("".equals(sealInfo.getStraddleType()) || sealInfo.getStraddleType() == null) {
					this.getExtraExecute().remove(electronicSig);
				}
			}
			// 已处理的印章移除后，下标不前进
			sealInfos.remove(sealInfo);
			i--;
		}
		if (rotation != 0) {
			page.put(PdfName.ROTATE, new PdfNumber(rotation));
		}
	}

	public boolean isReCalcHash() {
		return reCalcHash;
	}

	public void setReCalcHash(boolean reCalcHash) {
		this.reCalcHash = reCalcHash;
	}

	@Override
	public String getHash(){
		// Returns the parent's hash in upper case.
		return super.getHash().toUpperCase();
	}

	public List<KGSealInfo> getSealInfos() {
		return sealInfos;
	}

	public void setSealInfos(List<KGSealInfo> sealInfos) {
		this.sealInfos = sealInfos;
	}
}
