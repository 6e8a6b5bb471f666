/*
 * Stamps a cross-page seal by cutting the seal image into vertical slices, then placing and
 * signing one slice per qfzSign call at the right edge of the given page. The slice index, source
 * offset, vertical position and both width maps are fields that advance on each call, so one
 * instance follows one run over the pages in pagens. When a round of getNumber() slices ends
 * before the last page, that page is stamped again with the first slice of a new round. The new
 * round sits one seal height down, then up, in turn.
 */
package com.almetix.pdf.executes.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.img.CutImage;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfElectronicSeal4KG;

import java.io.IOException;
import java.util.Map;

/**
 * <b>单个图片截取为多个图片进行骑缝签章</b>
 * <li>骑缝章位置位于页面右侧，距页面底部 yDistance<p/>
 * <li>每拆分一轮后，骑缝章在上下方向交替移动一个骑缝章高度<p/>
 * @see PdfElectronicSeal4KG
 */
public class PdfElecQfzSkip extends PdfElectronicSeal4KG {

	public PdfElecQfzSkip(String keyPath, int sealNumb, String sealPwd) {
		super(keyPath, sealNumb, sealPwd);
	}
	
	public PdfElecQfzSkip(String url, KGServerTypeEnum type, String keySN, String password, int index) {
		super(url, type, keySN, password, index);
	}

	public PdfElecQfzSkip(String url, KGServerTypeEnum type, String keySN, String password, String signName) {
		super(url, type, keySN, password, signName);
	}

	private Rectangle rect;
	/**
	 * Maps slice index, from 1, to slice width in source-image pixels, and rectMap maps it to the
	 * matching on-page width. Both are built on the first call and rebuilt only when a round ends
	 * with fewer pages left than getNumber().
	 */
	private Map<Integer, Integer> orginalMap = null;
	private Map<Integer, Integer> rectMap = null;

	private int startPage = 1;
	private int increment = 1;
	private int startX = 0;// 图片截取开始坐标x
	private String imgFormat = "GIF"; // 图片格式

	/**
	 * Negative until the first qfzSign call copies getyDistanceOrigin() into it.
	 */
	private int yDistance = -1;
	private boolean upward = false;

	public Rectangle getRect() {
		return rect;
	}

	public void setRect(Rectangle rect) {
		this.rect = rect;
	}

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		if (startPage < 1) {
			throw new IllegalArgumentException("startPage 不能小于1.");
		}
		this.startPage = startPage;
	}
 
	public void qfzSign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
			throws IOException, DocumentException {  
		// The first round end moves the seal down by getQfzHeight(), so a smaller origin would put
		// yDistance below zero.
		if (getyDistanceOrigin() < getQfzHeight()) {
			throw new IllegalArgumentException("yDistanceOrigin 不能小于" + getQfzHeight() + ",否则显示不全.");
		}
		if (yDistance < 0) {
			yDistance = getyDistanceOrigin();
		}
		int lastpage= this.pagens[this.pagens.length - 1];
		int totalpages = this.pagens.length;
		if (totalpages < 2) {
			throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + totalpages);
		}
		
		int originalWidth = (int) getImage().getWidth();
		if (orginalMap == null) {
			if (totalpages < getNumber()) {
				orginalMap = getPerPagePercent(totalpages, originalWidth, getNumber());  
				rectMap = getPerPagePercent(totalpages, getQfzWidth(), getNumber());
			} else {
				orginalMap = getPerPagePercent(getNumber(), originalWidth, getNumber());  
				rectMap = getPerPagePercent(getNumber(), getQfzWidth(), getNumber());
			}
		}

		int rotation = pdfReader.getPageRotation(pagen);

		int cutImgWidth = orginalMap.get(increment);
		int rectWidth = rectMap.get(increment);

		CutImage cutImage = new CutImage(getImage().getOriginalData(), imgFormat);
 

		// Restarts the cut at x 0 rather than reading past the image's right edge.
		if (startX + cutImgWidth > getImage().getWidth()) {
			startX = 0;
		}
		byte partImageData[] = cutImage.cut(startX, 0, cutImgWidth, (int) getImage().getHeight());;

		Image partImage = Image.getInstance(partImageData);  

		partImage.scaleToFit(rectWidth, getQfzHeight());
		
		Rectangle pageRect = pdfReader.getPageSize(pagen);
		if(rotation == 90 || rotation == 270){ //横向页面，按页面高度计算右侧位置
			 rect = new Rectangle(pageRect.getHeight() - rectWidth, yDistance, pageRect.getHeight(), yDistance + getQfzHeight(),rotation); 
		}else{
			 rect = new Rectangle(pageRect.getWidth() - rectWidth, yDistance, pageRect.getWidth(), yDistance + getQfzHeight(),rotation); 
		}   
		sign(pdfReader, pdfStamper, pagen, partImage, rect);  

		if (pagen != lastpage) {
			// Take getNumber() 3 and pagens 1 to 5. Pages 1 to 3 get slices 1 to 3. At page 3 the
			// round ends, yDistance drops one height, and 2 pages remain, so the maps are rebuilt
			// for 3 parts. Page 3 is then stamped again with slice 1, and pages 4 and 5 get slices
			// 2 and 3.
			if (increment == getNumber()) {
				// 拼图循环一次了
				increment = 1;
				startX = 0;// 图片截取重置
				if (upward) {
					// 向上
					yDistance = yDistance + getQfzHeight();
					upward = false;
				} else {
					// 向下
					yDistance = yDistance - getQfzHeight();
					upward = true;
				}
				// 剩余页数不足一轮时，按剩余页数重新拆分
				int surplusPage = lastpage-pagen;
				// The current page is counted too, since it takes the first slice of the new
				// round.
				if (surplusPage < getNumber() && surplusPage > 0) {
					 orginalMap = getPerPagePercent(surplusPage+1, originalWidth,surplusPage+1);	
					 rectMap = getPerPagePercent(surplusPage+1,  getQfzWidth(),surplusPage+1);
				} 

				cutImgWidth = orginalMap.get(increment);
				rectWidth = rectMap.get(increment);
				
				  partImageData = cutImage.cut(startX, 0, cutImgWidth, (int) getImage().getHeight());

				 partImage = Image.getInstance(partImageData);	

				partImage.scaleToFit(rectWidth, getQfzHeight());
				if(rotation == 90 || rotation == 270){ //横向页面，按页面高度计算右侧位置
					 rect = new Rectangle(pageRect.getHeight() - rectWidth, yDistance, pageRect.getHeight(), yDistance + getQfzHeight(),rotation); 
				}else{
					 rect = new Rectangle(pageRect.getWidth() - rectWidth, yDistance, pageRect.getWidth(), yDistance + getQfzHeight(),rotation); 
					} 
				sign(pdfReader, pdfStamper, pagen, partImage, rect);

				++increment;
				startX += cutImgWidth;
			} else {

				// 非换行
				++increment;
				startX += cutImgWidth;
			} 
		}
	}
}
