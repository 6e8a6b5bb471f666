/*
 * Stamps a seam seal whose image is cut into vertical slices, one slice per stamped page, each
 * placed flush against the right page edge. qfzSign is called once per page and moves shared state
 * between calls: the slice index increment, the cut offset startX, the current height yDistance
 * and the two width maps. Pages must therefore arrive in the order of pagens. After every
 * getNumber() pages, a new group of slices starts on that same page at a height shifted by one
 * seal height, so successive groups do not overlap.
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
 * 骑缝章，跳章
 *
 */
public class PdfElecQfzSkip extends PdfElectronicSeal4KG{
	
	/**
	 * @param keyPath 证书路径
	 * @param sealNumb 印章索引
	 * @param sealPwd 印章密码
	 */
	public PdfElecQfzSkip(String keyPath, int sealNumb, String sealPwd) {
		super(keyPath,sealNumb,sealPwd);
	}
	
	/**
	 * 使用签章服务器的印章来签章
	 * @param url 服务器的地址，如：127.0.0.1:8888
	 * @param type 服务器版本
	 * @param keySN 印章SN
	 * @param password 印章密码
	 * @param signName 印章名称 
	 */
	public PdfElecQfzSkip(String url,KGServerTypeEnum type,String keySN,String password,String signName){
		super(url,type,keySN,password,signName);
	}
	
	public PdfElecQfzSkip(String url,KGServerTypeEnum type,String keySN,String password,int index){
		super(url,type,keySN,password,index);
	}

	/**
	 * Slice widths in image pixels, keyed by the slice index increment. The map is built on the
	 * first qfzSign call and rebuilt when fewer pages remain than a full group.
	 */
	private Map<Integer, Integer> orginalMap = null;
	/**
	 * Slice widths in page units, keyed the same way as orginalMap and rebuilt at the same
	 * moments.
	 */
	private Map<Integer, Integer> rectMap = null;
	private int startPage = 1;
	private int increment = 1;
	private int startX = 0;
	private Rectangle rect;	
	private String imgFormat = "GIF";
	/**
	 * Zero means unset; the first qfzSign call copies getyDistanceOrigin() into it.
	 */
	private int yDistance = 0;
	/**
	 * Direction of the next group shift: true moves down by getQfzHeight(), false moves up.
	 */
	private boolean lower = true;
	

	@Override
	public Rectangle getRect() {
		return rect;
	}

	@Override
	public void setRect(Rectangle rect) {
		this.rect = rect;
	}


	@Override
	public int getStartPage() {
		return startPage;
	}

	



	@Override
	public void setStartPage(int startPage) {
		if (startPage < 1) 
			throw new IllegalArgumentException("startPage 不能小于1.");
		
		this.startPage = startPage;
	}

	


	@Override
	public void qfzSign(PdfReader pdfReader, PdfStamper pdfStamper,int pagen)
			throws IOException, DocumentException {
		//判断yDistanceOrigin是否小于getQfzHeight(),如果小于，抛出异常
		if(getyDistanceOrigin()<getQfzHeight()) throw new IllegalArgumentException("yDistanceOrigin 不能小于"+getQfzHeight()+",否则显示不全.");		
		if(yDistance==0) yDistance=getyDistanceOrigin();
				
		// pagens lists the pages that get a slice. Its last entry ends the sequence and stops any
		// further state update.
		int lastpage = pagens[pagens.length - 1];
		int totalpages = pagens.length;

		if (totalpages < 2) throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数："+totalpages);
		
		int originalWidth = (int) this.getImage().getWidth();
		if (orginalMap == null) {
			// With fewer pages than getNumber(), the image is divided over the pages available
			// instead of into getNumber() slices.
			if(totalpages < getNumber()){
				orginalMap = getPerPagePercent(totalpages, originalWidth,
						getNumber());
				rectMap = getPerPagePercent(totalpages, getQfzWidth(),getNumber());
			}else{
				orginalMap = getPerPagePercent(getNumber(), originalWidth,
						getNumber());
				rectMap = getPerPagePercent(getNumber(), getQfzWidth(),
						getNumber());
			}
		}
		int rotation = pdfReader.getPageRotation(pagen);
		int cutImgWidth = orginalMap.get(increment);
		int rectWidth = rectMap.get(increment);
		
		CutImage cutImage = new CutImage(this.getImage().getOriginalData(),
				imgFormat);

		// A slice that would run past the image's right edge restarts the cut at the left edge.
		if ((startX + cutImgWidth) > this.getImage().getWidth()) {
			startX = 0;
		}
		byte[] partImageData = cutImage.cut(startX, 0, cutImgWidth, (int) getImage().getHeight());

		Image partImage = Image.getInstance(partImageData);

		partImage.scaleToFit(rectWidth, getQfzHeight());
		Rectangle pageRect = pdfReader.getPageSize(pagen);
		
		// For pages turned 90 or 270 degrees, the page height is used as the horizontal extent, so
		// the slice still lands on the visible right edge.
		if ((rotation == 90) || (rotation == 270))
			rect = new Rectangle(pageRect.getHeight() - rectWidth, yDistance, pageRect.getHeight(), yDistance + getQfzHeight(), rotation);
		else
				rect = new Rectangle(pageRect.getWidth() - rectWidth, yDistance, pageRect.getWidth(), yDistance + getQfzHeight(), rotation);				
		
		
		sign(pdfReader, pdfStamper, pagen, partImage,
				rect);
		
		//不是最后一页时，更新increment和startX的值
		if(pagen != lastpage) {
			//更新increment和startX的值
			if(increment == getNumber()) {
				increment = 1;
				startX = 0;	
				
				int surplusPage = lastpage - pagen;
				
				if(surplusPage < getNumber() && surplusPage > 0) {
					orginalMap = getPerPagePercent(surplusPage+1, originalWidth,surplusPage+1);
					rectMap = getPerPagePercent(surplusPage+1, getQfzWidth(),surplusPage+1);
				}
				
				//重新计算完参数，重新为骑缝参数赋值
				cutImgWidth = orginalMap.get(increment);
				rectWidth = rectMap.get(increment);
				
				partImageData = cutImage.cut(startX, 0, cutImgWidth, (int) getImage().getHeight());

				partImage = Image.getInstance(partImageData);

				//判断yDistance是否小于骑缝章高度，小于就改为false		
				if(yDistance < getQfzHeight()) lower = false;
				
				//判断yDistance是否不小于yDistanceOrigin
				if(yDistance >= getyDistanceOrigin()) lower = true;
				
				if(lower) yDistance -= getQfzHeight();
				else {
					yDistance += getQfzHeight();
				}
				
				if ((rotation == 90) || (rotation == 270))
					rect = new Rectangle(pageRect.getHeight() - rectWidth, yDistance, pageRect.getHeight(), yDistance + getQfzHeight(), rotation);
				else
					rect = new Rectangle(pageRect.getWidth() - rectWidth, yDistance, pageRect.getWidth(), yDistance + getQfzHeight(), rotation);				
				
				sign(pdfReader, pdfStamper, pagen, partImage,
						rect);
				
				// The new group's first slice is already placed, so the index moves to 2 and the
				// cut offset moves past that slice.
				increment++;
				startX = startX + cutImgWidth;

			}else{
				increment++;
				startX = startX + cutImgWidth;
			}							
		}

		
	}

	

}
