/*
 * Stamps one group of seals built by PdfElecSealMerge, each seal on its own page, as a
 * PdfElectronicSeal step. before() writes page IDs and sets up batch or straddle mode from the
 * first seal. execute() ignores the page it is called for: it converts each seal's box to its
 * page's rotation and sets the image, position, seal message, signature and timestamp extras. It
 * then calls the parent's execute for that seal's page and finally drops the list, so later calls
 * do nothing.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.ImgRaw;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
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

public class PdfElecSeal4SaveSignDataToLocal2 extends PdfElectronicSeal {
	private List<KGSealInfo> sealInfos;
	private boolean reCalcHash = false;
	private KGPdfElectronicTSA tsa = new KGPdfElectronicTSA();
	private KGPdfElectronicSig sig = new KGPdfElectronicSig();
	/**
	 * 0 when the most recent seal with an image used icon, 1 when it used icon2018. The value
	 * persists across seals and chooses between setting a full rectangle and setting only a centre
	 * point.
	 */
	private int iconType = 0;
	
	/**
	 * 做指定一次添加同一个批次号的电子印章。当PdfElecSeal4SaveSignDataToLocal已经在一个过滤器链中时，这里考虑更好的是预先将指定的电子印章放入其中
	 * @param sealInfos  同一个批次号的电子印章信息
	 * @see {@link KGiWebPdfParser#parserSaveSignDataToLocal(String)}
	 */
	protected PdfElecSeal4SaveSignDataToLocal2(List<KGSealInfo> sealInfos){
		// The constructor is protected, so instances come from this package, as PdfElecSealMerge
		// does, or from subclasses.
		this.sealInfos = sealInfos;
	}
	@Override
	protected void before(PdfReader reader, PdfStamper stamper)throws DocumentException, IOException {
		if(sealInfos.size()>0){
			String pageID = sealInfos.get(0).getPageID();
			// IDs from the first seal are split on '^' and assigned to pages 1, 2 and onward in
			// order; pages past the last page are skipped.
			String[] pageIDs = pageID.split("\\^");
			for(int i=0;i<pageIDs.length;i++){
				PdfDictionary readerPageN = reader.getPageNRelease(i+1);
				if(readerPageN!=null){
					readerPageN.put(PdfName.ID,new PdfString(pageIDs[i]));
				}
			}
		}
		KGSealInfo kgSealInfo = sealInfos.get(0);
		if(kgSealInfo.getBatchID()!=null||kgSealInfo.getStraddleType()!=null){
			this.setQfzData(true);
			if(kgSealInfo.getStraddleType()==null){
				kgSealInfo.setStraddleType("1");
			}
			this.setStraddleType(kgSealInfo.getStraddleType());
			this.setQfzSigCertSetChildNode(true);
		}
		this.setCombine(true);
		super.before(reader, stamper);
		// Without a BatchID, batch data mode is on only during the parent's before step.
		if(kgSealInfo.getBatchID()==null){
			this.setQfzData(false);
		}
	}
	@Override
	public void execute(PdfReader reader, PdfStamper stamper, int pageNum) throws DocumentException, IOException{
		// sealInfos is cleared at the end of the first run, so every later call returns here
		// without stamping again.
		if(sealInfos==null){
			return;
		}
		for(int i=0;i<sealInfos.size();i++){
			KGSealInfo kgSealInfo = sealInfos.get(i);
			int page = kgSealInfo.getPage();
			// Rotation is read from the seal's own page rather than from pageNum, because each
			// seal is stamped on its own page.
			int rotate = reader.getPageRotation(page);
			
			Rectangle rect = new Rectangle(kgSealInfo.getLeft(),kgSealInfo.getBottom(),kgSealInfo.getRight(),kgSealInfo.getTop(),0);
			// Normalising orders the corners, so width and height are positive even if left >
			// right or bottom > top.
			rect.normalize();
			float width = rect.getWidth();
			float height = rect.getHeight();
			// On a page turned 90 or 270 degrees the box's sides swap, so a box 150 wide and 80
			// high becomes 80 wide and 150 high.
			if(rotate==90||rotate==270){
				width = rect.getHeight();
				height = rect.getWidth();
			}
			
			// 印章中心点，按页面旋转换算坐标
			float x = (kgSealInfo.getLeft()+kgSealInfo.getRight())/2;
			float y = (kgSealInfo.getBottom()+kgSealInfo.getTop())/2;
			Rectangle PageSizeWithRotation = reader.getPageSizeWithRotation(page);
			// With rotation 90 and a rotated page size of 842 by 595, centre (100, 200) becomes x
			// = 200, y = 595 - 100 = 495.
			if(rotate==90){
				float temp=x;
				x = y;
				y = PageSizeWithRotation.getHeight()-temp;
			}else if(rotate==180){
				// At 180 degrees both axes are mirrored: centre (100, 200) on a rotated size of
				// 842 by 595 becomes (742, 395).
				x = PageSizeWithRotation.getWidth()-x;
				y = PageSizeWithRotation.getHeight()-y;
			}else if(rotate==270){
				float temp=x;
				// At 270 degrees, centre (100, 200) on a rotated size of 842 by 595 becomes x =
				// 842 - 200 = 642, y = 100.
				x = PageSizeWithRotation.getWidth()-y;
				y = temp;
			}
			
			if(kgSealInfo.getIcon()!=null){
				this.iconType = 0;
				PdfStream img = KGiWebPdfParser.createImg(kgSealInfo,stamper);
				PdfIndirectObject addToBody = stamper.getWriter().addToBody(img);
		    	// The ImgRaw gets the box size truncated to whole units, so 150.7 becomes 150,
		    	// while the image stream keeps the seal's own pixel width and height.
		    	Image inst = new ImgRaw((int)width, (int)height, 1, 1, null);
		    	inst.setDirectReference(addToBody.getIndirectReference());
		    	inst.setDeflated(true);
		    	inst.setRawData(new KGBase64().decode(kgSealInfo.getIcon()));
		    	this.setImage(inst);
			}
			else if(kgSealInfo.getIcon2018()!=null){
				this.iconType = 1;
				KGBase64 kgBase64 = new KGBase64();
				kgBase64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
				this.setImage(kgBase64.decode(kgSealInfo.getIcon2018()), "png", (int)width, (int)height);
			}
			
			// An icon seal gets a rectangle of the swapped size centred on the converted point:
			// centre (200, 495) with size 80 by 150 gives (160, 420) to (240, 570). An icon2018
			// seal gets only its centre point.
			if(this.iconType==0){
				Rectangle rectangle = new Rectangle(x-width/2,y-height/2,x+width/2,y+height/2,0);
				this.setRect(rectangle);
			}else if(this.iconType ==1){
				this.setXY(x, y);
			}
			
			//电子印章类型(电子印章服务器中电子印章类型)
			if(!""	.equals(kgSealInfo.getSealSource())&&kgSealInfo.getSealSource()!=null){
				this.setSealSource(kgSealInfo.getSealSource());
			}
			this.setSubVersion(0);
			if(reCalcHash){
				KGBase64 kgBase64 = new KGBase64();
				kgBase64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
				// In this branch BaseInfo uses the other Base64 alphabet and decodes to UTF-16LE
				// text, which is split into named fields.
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
				if(kgSealInfo.getProVersion()!=0){
					this.setProversion(kgSealInfo.getProVersion());
				}
				if(isNotEmpty(kgSealInfo.getBaseInfo())){
					this.setSealMsg(kgSealInfo.getBaseInfo());
				}
				KGBase64 kgBase64 = new KGBase64();
				//签章信息类型(电子印章中使用的电子证书类型)
				if(kgSealInfo.getCertSignMsg()!=null&&kgSealInfo.getCertContext()!=null){
					// The signature extra is added only when both certificate values are present.
					sig.setSig(new String(kgBase64.decode(kgSealInfo.getCertSignMsg()),"UTF-16LE"),new String(kgBase64.decode(kgSealInfo.getCertContext()),"UTF-16LE"));
					this.addExtraExecute(sig);
				}
			}
			if(kgSealInfo.getTsTime()!=null&&kgSealInfo.getTsCert()!=null){
				tsa.setTSA(kgSealInfo.getTsTime(), kgSealInfo.getTsCert());
				this.addExtraExecute(tsa);
			}
			// Stamps on the seal's own page, whatever page this call was made for.
			super.execute(reader, stamper, page);
		}
		// Dropping the list makes this executor stamp only once, and getSealInfos returns null
		// afterwards.
		sealInfos = null;
	}
	public boolean isReCalcHash() {
		return reCalcHash;
	}
	public void setReCalcHash(boolean reCalcHash) {
		this.reCalcHash = reCalcHash;
	}
	
	@Override
	public String getHash() {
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
