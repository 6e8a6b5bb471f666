/*
 * Holds an image together with the rectangle it is meant to occupy, as a plain mutable holder with
 * no checks on either value.
 */
package com.almetix.pdf.executes.entity;

import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;

public class QfzSealData {
	private Image image;//图片文件
    private Rectangle rect;//需要设置的rect 
	public Image getImage() {
		return image;
	}
	public void setImage(Image image) {
		this.image = image;
	}
	public Rectangle getRect() {
		return rect;
	}
	public void setRect(Rectangle rect) {
		this.rect = rect;
	}

}
