/*
 * Stamps a riding seal across consecutive pages from the start page, cutting the seal image into
 * one vertical slice per page. On the first call it fixes the number of sealed pages and two width
 * tables, one in image pixels and one in seal-box width. Each call for the page that equals
 * getNextPage cuts the next slice, scales it, and signs it at the right edge or the left edge. It
 * then advances the slice offset, the counter and the next page, and these fields carry state
 * between calls.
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
 * <p>定制骑缝章，从起始页开始盖骑缝章，此类实现了自动裁剪章图 </p>
 */
public class PdfEleQfzStartN extends PdfElectronicSeal4KG{
	private Map<Integer,Integer> orginalMap = null;
	private Map<Integer,Integer> rectMap = null;
	private String imgFormat = "GIF";
	private int increment = 1;
	private int startX = 0;
	private Rectangle rect;
	private int	step = 1;			//间隔，默认页页盖

	public PdfEleQfzStartN(String keyPath, int sealNumb, String sealPwd) {
		super(keyPath, sealNumb, sealPwd);
	}

	public PdfEleQfzStartN(String url, KGServerTypeEnum type, String keySN, String password, String signName) {
		super(url, type, keySN, password, signName);
	}

	public PdfEleQfzStartN(String url, KGServerTypeEnum type, String keySN, String password, int index) {
		super(url, type, keySN, password, index);
	}
	
	@Override
	public void qfzSign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws IOException, DocumentException {
		// This counts pages from the start page inclusive and rounds down to an even number. For
		// example, 7 pages from page 1 gives 6, so page 7 gets no slice.
		int pageNumber = pdfReader.getNumberOfPages()-getStartPage()+1;
		if(pageNumber % 2 != 0) {
			pageNumber--;
		}
		if(pageNumber<2) {
			throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数："+pageNumber);
		}
		
		// The tables are computed once and then reused, so later calls keep the first call's page
		// count.
		if(orginalMap == null) {
			int originalWidth = (int)getImage().getWidth();
			orginalMap = getPerPagePercent(pageNumber, originalWidth, getNumber());
			rectMap = getPerPagePercent(pageNumber, getQfzWidth(), getNumber());
		}
		
		if (pagen==getNextPage() && increment<=pageNumber) {
			int cutImgWidth = orginalMap.get(increment);
			int rectWidth = rectMap.get(increment);
			CutImage cutImage = new CutImage(getImage().getOriginalData(), imgFormat);
			// If the next slice would run past the image width, cutting starts again from x 0.
			if ((startX+cutImgWidth) > getImage().getWidth()) {
				startX = 0;
			}
			byte[] partImageData = cutImage.cut(startX, 0, cutImgWidth, (int)getImage().getHeight());
			Image partImage = Image.getInstance(partImageData);
			partImage.scaleToFit(rectWidth, getQfzHeight());
			Rectangle pageRect = pdfReader.getPageSize(pagen);
			//奇数页盖在右侧，偶数页盖在左侧
			if ((pagen-getStartPage()+1)%2 != 0) {
				rect = new Rectangle(pageRect.getWidth()-rectWidth, getyDistanceOrigin(), pageRect.getWidth(), getyDistanceOrigin()+getQfzHeight());
			} else {
				rect = new Rectangle(0, getyDistanceOrigin(), rectWidth, getyDistanceOrigin()+getQfzHeight());
			}
			sign(pdfReader, pdfStamper, pagen, partImage, rect);
			startX += cutImgWidth;
			increment++;
			setNextPage(getNextPage()+step);
		}
	}
}
