/*
 * Stamps the seal images recorded by an iWebPDF client onto a PDF. before reads the seal list from
 * signDataPath and then runs the parent's before. execute is called once per page. For each seal
 * whose page matches, it turns the seal into a raw image stream in the writer body, puts that
 * image and its rectangle into the inherited image and rect, and calls the parent's execute to
 * stamp it. The page rotation is set to zero for this work and put back at the end.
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
import com.almetix.pdf.executes.PdfSignature;

import java.io.IOException;
import java.util.List;

/**
 * <p>iWebPDF在线编辑控件专用</p>
 * <p>把iWebPDF控件保存的在线编辑印章数据中的印章图片加盖到PDF文档上</p>
 */
public class PdfSignature4SaveSignDataToLocal extends PdfSignature {
    private String signDataPath;
    private List<KGSealInfo> sealInfos;

    /**
     *
     * @param signDataPath iWebPDF客户端把编辑过程中用户盖过的印章图片另存为的保存路径
     */
    public PdfSignature4SaveSignDataToLocal(String signDataPath) {
        this.signDataPath = signDataPath;
    }

    /**
     * 在盖章之前加载签章数据文件
     *
     * @param pdfReader  {@code PdfReader}
     * @param pdfStamper {@code PdfStamper}
     * @throws DocumentException
     * @throws IOException
     */
    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        // The seal list is read here and not in the constructor, so the file is read for each
        // stamping run before any page is handled. If parsing throws, the parent's before does not
        // run.
        this.sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(signDataPath);
        super.before(pdfReader, pdfStamper);
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pageIndex) throws DocumentException, IOException {
        // With no seals the page is left as it is, rotation included.
        if (sealInfos == null || sealInfos.size() <= 0) {
            return;
        }

        int rotation = pdfReader.getPageRotation(pageIndex);
        PdfDictionary pageN = pdfReader.getPageN(pageIndex);

        //如果有旋转角度，把旋转角度置 0
        if (rotation != 0) {
            pageN.put(PdfName.ROTATE, new PdfNumber(0));
        }

        // The parent's execute runs once for each matching seal, and the image and rect are
        // overwritten each time. A page with three seals therefore stamps three times.
        for (KGSealInfo  sealInfo : sealInfos) {
            //如果跟当前页相等
            if (pageIndex == sealInfo.getPage()) {
                PdfStream imgStream = KGiWebPdfParser.createImg(sealInfo, pdfStamper);
                PdfIndirectObject ref = pdfStamper.getWriter().addToBody(imgStream);
                // This image only carries the width and height. Its data is taken from imgStream
                // through the direct reference set on the next line.
                Image seal = new ImgRaw(sealInfo.getWidth(), sealInfo.getHeight(), 1, 1, null);
                seal.setDirectReference(ref.getIndirectReference());

                // The Rectangle arguments are left, bottom, right, top, with a rotation of 0, all
                // taken straight from the seal info.
                Rectangle rect = new Rectangle(sealInfo.getLeft(), sealInfo.getBottom(), sealInfo.getRight(), sealInfo.getTop(), 0);
                this.setImage(seal);
                this.setRect(rect);

                super.execute(pdfReader, pdfStamper, pageIndex);
            }
        }
        //如果有旋转角度，重新把旋转角度赋值
        if (rotation != 0) {
            // Restores the value read before stamping (for example 90), so the saved page keeps
            // its rotation.
            pageN.put(PdfName.ROTATE, new PdfNumber(rotation));
        }
    }
}
