/*
 * Stamps seal images onto one page at a time from a save-sign data string. The string is parsed in
 * before(), ahead of the parent setup. execute() places every record whose page number equals the
 * given page, making one parent execute call per record. The page's rotation is set to 0 while
 * stamping and put back afterwards, so record rectangles apply in unrotated page coordinates.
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
 * 签章
 */
public class PdfSignature4SaveSignDataToLocal extends PdfSignature {

    private List<KGSealInfo> sealInfos;

    private String data;

    public PdfSignature4SaveSignDataToLocal(String data) {
        this.data = data;
    }

    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
    	// Parsing happens here, not in the constructor, so execute sees a null list and returns at
    	// once until before() has run.
    	sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(data);
        super.before(pdfReader, pdfStamper);
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
        if (sealInfos == null || sealInfos.size() <= 0)
            return;

        int rotation = pdfReader.getPageRotation(pagen);
        PdfDictionary page = pdfReader.getPageN(pagen);
        // Rotate is overwritten only on a rotated page, and the saved value is restored after the
        // loop.
        if (rotation != 0) {
            page.put(PdfName.ROTATE, new PdfNumber(0));
        }
        for (KGSealInfo sealInfo : sealInfos) {
            if (pagen == sealInfo.getPage()) {
                PdfStream icon = KGiWebPdfParser.createImg(sealInfo, pdfStamper);
                PdfIndirectObject pdfIndirectObject = pdfStamper.getWriter().addToBody(icon);
                // The raw image has no data of its own; it points at the stream from createImg by
                // indirect reference and takes its width and height from the record.
                Image image = new ImgRaw(sealInfo.getWidth(), sealInfo.getHeight(), 1, 1, null);
                //向相对引用对象中添加间接引用
                image.setDirectReference(pdfIndirectObject.getIndirectReference());
                Rectangle rect = new Rectangle(sealInfo.getLeft(), sealInfo.getBottom(), sealInfo.getRight(), sealInfo.getTop(), 0);
                setImage(image);
                setRect(rect);
                super.execute(pdfReader, pdfStamper, pagen);
            }
        }
        if (rotation != 0) {
            page.put(PdfName.ROTATE, new PdfNumber(rotation));
        }
    }

}
