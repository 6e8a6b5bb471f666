/*
 * Draws a line of text near the top left of a page into a page-sized template. On pages that have
 * entries in the link map, it also adds images and link annotations with no border. The template
 * becomes a form XObject and is registered in the page's XObject resources under the first free
 * "X<n>" name. A small content stream that invokes it is added after the page's content, and a "q"
 * stream is inserted before the existing content. The font is created on first use and kept for
 * later pages.
 */
package com.almetix.pdf.executes.customize.yunqian;

import com.BriviLin.text.BaseColor;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.BaseFont;
import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PdfAction;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfTemplate;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * <p>云签印章系统专用</p>
 * <p>实现给PDF加水印，生成看得见签名的图片，并且有跳转连接</p>
 * <p>编码格式固定为STSongStd-Light,也可以通过{@link #setFont(BaseFont)}设置其他字体</p>
 */
public class PdfLinkAndText extends KGExecute {
    /**
     * Maps a page index, as passed to execute, to the links drawn on that page. It may be null, or
     * have no entry for a page.
     */
    private Map<Integer, List<KGLink>> linksByPage = null;
    private String overlayText;
    private BaseFont font = null;
    /**
     * textX is measured from the left edge. textY is measured down from the top edge, not up from
     * the bottom.
     */
    private float textX = 20, textY = 25;

    public PdfLinkAndText(String overlayText, Map<Integer, List<KGLink>> links) {
        this.overlayText = overlayText;
        this.linksByPage = links;
    }

    @Override
    protected void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pageIndex) throws DocumentException, IOException {
        PdfDictionary page = pdfReader.getPageN(pageIndex);

        Rectangle rectangle = pdfReader.getPageSize(pageIndex);
        // The font is created only on the first call with no font set, then reused. Calling
        // setFont first skips this step.
        if (font == null) {
            font = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        }

        // The template has the page's width and height, so coordinates used on it line up with the
        // page.
        PdfTemplate template = PdfTemplate.createTemplate(pdfStamper.getWriter(), rectangle.getWidth(), rectangle.getHeight());
        template.beginText();
        template.setFontAndSize(font, 10);
        // The baseline y is the page height minus textY. For an 842-high page with the default
        // textY of 25, the text sits at 817, and x is 20.
        template.setColorFill(BaseColor.BLACK);
        //参数定义：alignment 左右文本的对齐方式
        //          text 显示的文本
        //          x Y 显示的文本的起始位置
        //          字符轴的旋转角度
        template.showTextAligned(0, this.overlayText, this.textX, rectangle.getHeight() - this.textY, 0);
        template.endText();

        if (linksByPage != null) {
            List<KGLink> links = this.linksByPage.get(pageIndex);
            if (links != null) {
                // Links are added after any annotations the page already has. An Annots array is
                // created only when the page has none.
                PdfArray pdfArray = page.getAsArray(PdfName.ANNOTS);
                if (pdfArray == null) {
                    pdfArray = new PdfArray();
                    page.put(PdfName.ANNOTS, pdfArray);
                }
                for (KGLink link : links) {
                    //定义连接图片
                    Image image = link.getImage();
                    //定义连接位置
                    Rectangle rect = link.getRect();
                    // The image is stretched to the link rectangle's width and height, without
                    // keeping its aspect ratio.
                    image.scaleAbsolute(rect);
                    //定义图片出现的位置
                    image.setAbsolutePosition(rect.getLeft(), rect.getBottom());

                    // Multiply blending makes white parts of the image leave the content beneath
                    // unchanged. The state is set on the template before each image is added.
                    PdfGState state = new PdfGState();
                    state.setBlendMode(PdfGState.BM_MULTIPLY);
                    template.setGState(state);
                    template.addImage(image);

                    PdfAction action = new PdfAction(link.getUrl());
                    // The link's clickable area is the same rectangle as the image. The zero
                    // border array hides the annotation's outline.
                    PdfAnnotation annotation = PdfAnnotation.createLink(pdfStamper.getWriter(), rect, PdfAnnotation.HIGHLIGHT_INVERT, action);
                    annotation.put(PdfName.BORDER, new PdfArray(new int[]{0, 0, 0}));
                    pdfArray.add(annotation);
                }
            }
        }

        PdfStream overlayPdfStream = template.getFormXObject(0);
        PdfIndirectObject overlay = pdfStamper.getWriter().addToBody(overlayPdfStream);

        PdfDictionary resources = page.getAsDict(PdfName.RESOURCES);
        if (resources == null) {
            resources = new PdfDictionary();
            page.put(PdfName.RESOURCES, resources);
        }

        PdfDictionary xresources = resources.getAsDict(PdfName.XOBJECT);
        if (xresources == null) {
            xresources = new PdfDictionary();
            resources.put(PdfName.XOBJECT, xresources);
        }

        // Finds the first unused resource name. If X1 and X2 already exist, i stops at 3 and the
        // overlay is named "X3".
        int i = 1;
        while (xresources.get(new PdfName("X" + i)) != null) {
            i++;
        }

        String overlayName = "X" + i;
        xresources.put(new PdfName(overlayName), overlay.getIndirectReference());
        // The leading "Q" closes the "q" placed before the original content, which undoes graphics
        // state that content may have left changed. The "q ... Q" pair then keeps the overlay draw
        // separate.
        String strPage = "Q q /" + overlayName + " Do Q";
        PdfStream stream = new PdfStream(strPage.getBytes());
        PdfIndirectObject ps = pdfStamper.getWriter().addToBody(stream);

        // An array of contents gets the "q" stream at the front and the overlay stream at the end.
        // A single indirect stream is replaced by a new array holding [q, original, overlay].
        PdfObject content = page.get(PdfName.CONTENTS);
        //如果要在当前页上增加内容，将已有的文档内容放在saveState(q)和restoreState(Q)之间
        if (content.isArray()) {
            ((PdfArray) content).add(0, pdfStamper.getWriter().addToBody(new PdfStream("q".getBytes())).getIndirectReference());
            ((PdfArray) content).add(ps.getIndirectReference());
        } else if (content.isIndirect()) {
            PdfArray contents = new PdfArray();
            stream = new PdfStream("q".getBytes());
            contents.add(pdfStamper.getWriter().addToBody(stream).getIndirectReference());
            contents.add((PRIndirectReference) content);
            contents.add(ps.getIndirectReference());
            page.put(PdfName.CONTENTS, contents);
        }
        // Marks each changed dictionary so the stamper writes it back to the output.
        pdfStamper.markUsed(xresources);
        pdfStamper.markUsed(resources);
        pdfStamper.markUsed(page);
    }

    /**
     * 获取写水印的字体类
     *
     * @return {@code BaseFont}
     */
    public BaseFont getFont() {
        return font;
    }

    /**
     * 设置写水印的字体
     *
     * @param font {@code BaseFont}
     */
    public void setFont(BaseFont font) {
        this.font = font;
    }

    /**
     * 设置水印的位置
     * @param textX 横坐标
     * @param textY 纵坐标（距页面顶端的距离）
     */
    public void setXY(float textX, float textY) {
        // Takes effect on the next execute call. Pages already processed keep the earlier
        // position.
        this.textX = textX;
        this.textY = textY;
    }
}
