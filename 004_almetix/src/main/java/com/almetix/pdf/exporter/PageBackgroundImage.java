/*
 * Page event handler that, as each page starts, loads an image from Base64 text after a "data:"
 * prefix or from a file path, stretches it over the whole page from the bottom-left corner and
 * adds it beneath the content. imagePath is reread on every page, so it must be set before the
 * first page opens.
 */
package com.almetix.pdf.exporter;

import com.BriviLin.text.BadElementException;
import com.BriviLin.text.Document;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.pdf.PdfPageEventHelper;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.encrypt.KGBase64;

import java.io.File;
import java.io.IOException;

/**
 * <p>Title: PageBackgroundImage</p>
 * <p>Description: 页面添加背景图片</p>
 */
public class PageBackgroundImage extends PdfPageEventHelper{

	private String imagePath;

	public PageBackgroundImage() {
		super();
	}

	public PageBackgroundImage(String imagePath) {
		super();
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * 在添加内容之前把图片作为背景放在页面底层.
	 */
	@Override
	public void onStartPage(PdfWriter writer, Document document) {
		try {
			Image image = null;
			// For "data:QUJD" only "QUJD" is decoded. Any other value is treated as a file path,
			// and a missing file leaves image null, so the next check throws.
			if(imagePath.startsWith("data:")){
				byte[] bytes = new KGBase64().decode(imagePath.substring(5));
				image = Image.getInstance(bytes);
			}else{
				if(new File(imagePath).exists()){
					image = Image.getInstance(imagePath);
				}
			}
			if(image==null){
				throw new RuntimeException("图片路径或者数据有问题："+"imagePath="+imagePath);
			}

			// 设置图片位于文字下方
			image.setAlignment(Image.UNDERLYING);
			// 图片放在页面左下角
			image.setAbsolutePosition(0, 0);
			// 图片宽度和高度设置为，页面宽度和高度
			image.scaleAbsolute(document.getPageSize());
			document.add(image);
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onStartPage(writer, document);
		
	}

}
