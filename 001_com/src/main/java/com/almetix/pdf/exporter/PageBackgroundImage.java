/*
 * Paints a full-page background image at the start of every page of the PDF it is registered on.
 * The image comes from imagePath. That is either a string beginning "data:" whose remainder is
 * Base64-decoded into image bytes, or a file path that is used only when the file exists.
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

public class PageBackgroundImage extends PdfPageEventHelper {

    private String imagePath;

    public PageBackgroundImage() {
    }

    public PageBackgroundImage(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * When neither source yields an image, the RuntimeException propagates, since only the library
     * and I/O exceptions are caught and printed. The image is pinned at the origin and scaled to
     * the page size before the default handler runs.
     */
    @Override
    public void onStartPage(PdfWriter pdfWriter, Document document) {
        try {
            Image image = null;
            if (imagePath.startsWith("data:")) {
                KGBase64 base64 = new KGBase64();

                image = Image.getInstance(base64.decode(imagePath.substring(5)));
            } else {
                File file = new File(imagePath);
                if (file.exists()) {
                    image = Image.getInstance(imagePath);
                }
            }

            if (image != null) {
                // 置于文字下方
                image.setAlignment(8);
                image.setAbsolutePosition(0, 0);
                image.scaleAbsolute(document.getPageSize());
                document.add(image);
            } else {
                throw new RuntimeException("图片路径或者数据有问题：imagePath=" + imagePath);
            }
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStartPage(pdfWriter, document);
    }

}
