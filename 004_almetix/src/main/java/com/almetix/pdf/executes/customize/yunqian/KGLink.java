package com.almetix.pdf.executes.customize.yunqian;

import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;

/**
 * 页面上的链接：显示的图片、位置和跳转地址
 */
public class KGLink {

    private Image image;
    private Rectangle rect;
    private String url;

    public KGLink(Image image, Rectangle rect, String url) {
        this.image = image;
        this.rect = rect;
        this.url = url;
    }

    public Image getImage() {
        return image;
    }

    public Rectangle getRect() {
        return rect;
    }

    public String getUrl() {
        return url;
    }
}
