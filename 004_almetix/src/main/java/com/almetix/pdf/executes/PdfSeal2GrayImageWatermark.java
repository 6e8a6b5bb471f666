/*
 * Turns a stamped PDF's electronic seals and signature fields into plain image watermarks, and can
 * grey the page content first. execute walks the pages in order. If enabled, grayscalePage
 * rewrites red colour operators and image XObjects. Then each seal or signature annotation's
 * appearance image is pulled out, scaled to the annotation's rectangle and queued as a
 * PdfWatermark, and applyOverlays stamps them and runs the seal deleter for that page. The
 * deleters are created lazily and shared across pages; finish removes signatures once and then
 * closes the stamper, so execute must be the last call made on that stamper.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.img.ImageUtils;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.utils.KGPdfUtils;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfSeal2GrayImageWatermark {

    private PdfReader reader;
    private PdfStamper stamper;
    /**
     * Rebuilt for each page that has annotations, so applyOverlays only stamps images taken from
     * the current page.
     */
    private List<PdfWatermark> watermarks;
    /**
     * Created on the first seal annotation found and kept afterwards, so once set it also runs on
     * every later page that has annotations.
     */
    private DeleteElectronicSeal electronicSealDeleter;
    /**
     * Created on the first signature field found, but run only once, in finish, after all pages
     * are done.
     */
    private DeleteSignature signatureDeleter;

    /**
     * 内容转换为灰度
     */
    private boolean contentToGray;
    /**
     * 制作水印时，是否保留电子印章原有的颜色
     */
    private boolean keepImage;
    /**
     * 默认 印章颜色（灰度）
     */
    private Color color = new Color(105, 105, 105);

    public void setColor(Color color) {
        this.color = color;
    }

    public void setKeepImage(boolean keepImage) {
        this.keepImage = keepImage;
    }

    public void setContentToGray(boolean contentToGray) {
        this.contentToGray = contentToGray;
    }

    public PdfSeal2GrayImageWatermark(PdfReader reader, PdfStamper stamper) {
        super();
        this.reader = reader;
        this.stamper = stamper;
    }

    public void execute() throws DocumentException, IOException {
        // PdfReader page numbers are 1-based, hence the inclusive upper bound.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            PdfDictionary page = reader.getPageN(i);
            if (contentToGray) {
                grayscalePage(i, page);
            }

            PdfArray annots = page.getAsArray(PdfName.ANNOTS);
            if (annots == null || annots.size() == 0) {
                continue;
            }
            watermarks = new ArrayList<PdfWatermark>();
            for (int j = annots.size() - 1; j >= 0; j--) {
                PdfDictionary annot = annots.getAsDict(j);
                // An annotation is handled when its Subtype is the seal name or its field type is
                // Sig; one entry may match both checks and then creates both deleters.
                if (KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))
                        || PdfName.SIG.equals(annot.getAsName(PdfName.FT))) {
                    if (KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE)) && electronicSealDeleter == null) {
                        electronicSealDeleter = new DeleteElectronicSeal();
                    }
                    if (PdfName.SIG.equals(annot.getAsName(PdfName.FT)) && signatureDeleter == null) {
                        signatureDeleter = new DeleteSignature();
                    }
                    Rectangle rectangle = computeRectangle(reader, i, annot);
                    byte[] appearanceImage = getAppearanceImage(annot);
                    // Annotations without an AP normal appearance holding an image get no
                    // watermark, though any deleter created above stays set.
                    if (appearanceImage == null) {
                        continue;
                    }
                    Image image = Image.getInstance(appearanceImage);
                    // The image is stretched to the rectangle's width and height with no aspect
                    // ratio kept; rotation stays 0 because computeRectangle has already mapped the
                    // corners for the page rotation.
                    image.scaleAbsolute(rectangle.getWidth(), rectangle.getHeight());
                    PdfWatermark watermark = new PdfWatermark();
                    watermark.setImage(image);
                    watermark.setPosition(rectangle.getLeft(), rectangle.getBottom());
                    watermark.setRotation(0);
                    watermark.setImageTransparent();
                    watermark.setFillOpacity(1f);
                    watermarks.add(watermark);
                }
            }
            // Reached only for pages with at least one annotation; pages without any are neither
            // watermarked nor passed to the seal deleter.
            applyOverlays(i);
        }

        finish();
    }

    private void grayscalePage(final int i, final PdfDictionary page) throws IOException, DocumentException {
        final PdfWriter writer = stamper.getWriter();
        final byte[] content = reader.getPageContent(i);
        // Decoding as ISO-8859-1 maps each byte to exactly one char, so binary bytes survive the
        // round trip through getBytes("ISO-8859-1") below; every line ending comes back as a
        // single newline.
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content),
                "ISO-8859-1"));
        String line = null;
        final StringBuffer buffer = new StringBuffer();
        while ((line = bufferedReader.readLine()) != null) {
            // Cheap prefilter: only lines holding "1 0 0" and an rg or RG operator go through
            // replaceRedFill.
            if (line.contains("1 0 0") && line.toLowerCase().contains("rg")) {
                line = replaceRedFill(line);
            }
            buffer.append(line + "\n");
        }

        final String str = buffer.toString();
        final PdfStream pdfStream = new PdfStream(str.getBytes("ISO-8859-1"));
        pdfStream.flateCompress();
        final PdfObject contents = page.get(PdfName.CONTENTS);
        // When Contents is a single indirect reference, the new compressed stream is written under
        // that same reference and replaces the old object; any other form, such as a direct array,
        // goes through setPageContent instead.
        if (contents instanceof PRIndirectReference) {
            writer.addToBody(pdfStream, (PRIndirectReference) contents);
        } else {
            reader.setPageContent(i, str.getBytes("ISO-8859-1"));
        }

        final PdfDictionary dict = reader.getPageResources(page);
        final PdfDictionary xobjects = dict.getAsDict(PdfName.XOBJECT);
        if (xobjects != null) {
            for (final Map.Entry<PdfName, PdfObject> entry : xobjects.getKeyValSet()) {
                final PdfObject obj = entry.getValue();
                // Every XObject entry is cast to an indirect reference to a stream; only Image
                // subtypes are replaced, and form XObjects are left as they are.
                final PRStream stream = (PRStream) PdfReader.getPdfObject((PRIndirectReference) obj);

                if (stream.getAsName(PdfName.SUBTYPE).compareTo(PdfName.IMAGE) == 0) {
                    final Image image = Image.getInstance(ImageUtils.getGrayImage(stream, color));
                    // The grey image is added as a new object and the resource name is pointed at
                    // it, so content-stream uses of that name stay valid.
                    final PdfName key = writer.addDirectImageSimple(image);
                    xobjects.put(entry.getKey(), writer.getKGImageReference(key));
                }
            }
        }
        // Marks the page dictionary as changed so the stamper writes it out again with the new
        // resources.
        stamper.markUsed(page);
    }


    /**
     * Follows AP, then N, then Resources, then XObject; returns null when any level is missing or
     * no image is found, and the caller then skips the annotation.
     */
    private byte[] getAppearanceImage(PdfDictionary annot) throws IOException {
        PdfDictionary ap = annot.getAsDict(PdfName.AP);
        if (ap == null) {
            return null;
        }
        PdfDictionary n = ap.getAsStream(PdfName.N);
        if (n == null) {
            return null;
        }
        PdfDictionary resources = n.getAsDict(PdfName.RESOURCES);
        if (resources == null) {
            return null;
        }
        PdfDictionary xObjDict = resources.getAsDict(PdfName.XOBJECT);
        Map<PdfName, PRStream> sealImages = new HashMap<PdfName, PRStream>();
        if (xObjDict != null) {
            sealImages = collectImages(sealImages, xObjDict);
        }
        if (sealImages.containsKey(PdfName.IMAGE)) {
            PRStream stream = sealImages.get(PdfName.IMAGE);
            // keepImage decides whether ImageUtils keeps the seal's own colours or tints it with
            // color.
            return ImageUtils.getImage(stream, this.color, keepImage);
        }
        return null;
    }

    /**
     * Maps both corners of the annotation Rect through KGPdfUtils.RotationXY using the page size
     * and Rotate value; normalize then reorders them so left is at most right and bottom at most
     * top, whatever the rotation swapped.
     */
    private Rectangle computeRectangle(PdfReader reader, int i, PdfDictionary annot) {
        Rectangle box = reader.getPageSize(i);
        float width = box.getWidth();
        float height = box.getHeight();
        int rotate = reader.getPageRotation(i);
        PdfArray rect = annot.getAsArray(PdfName.RECT);
        Map<String, Float> map = KGPdfUtils.RotationXY(rect.getAsNumber(0).floatValue(), rect.getAsNumber(1).floatValue(),
                width, height, rotate);
        Map<String, Float> map1 = KGPdfUtils.RotationXY(rect.getAsNumber(2).floatValue(), rect.getAsNumber(3).floatValue(),
                width, height, rotate);
        Rectangle rectangle = null;
        rectangle = new Rectangle(map.get("x"), map.get("y"), map1.get("x"),
                map1.get("y"));
        rectangle.normalize();
        return rectangle;
    }



    /**
     * Formats an RGB colour as PDF operands between 0 and 1: the default (105,105,105) gives
     * 105/255 = 0.4117647 for each part, so "0.4117647 0.4117647 0.4117647".
     */
    private String colorToString(Color color) {

        StringBuilder cBuf = new StringBuilder();
        int r = (color.getRed() & 0xff);
        int g = (color.getGreen() & 0xff);
        int b = (color.getBlue() & 0xff);

        float rN = r / 255f;
        float gN = g / 255f;
        float bN = b / 255f;
        cBuf.append(rN).append(' ').append(gN).append(' ').append(bN);
        return cBuf.toString();
    }

    /**
     * Depth-first search for the first image XObject, descending into each nested XObject's own
     * resources; a hit is stored under the fixed key PdfName.IMAGE, so the map holds at most one
     * entry and the search stops as soon as it is filled.
     */
    private static Map<PdfName, PRStream> collectImages(Map<PdfName, PRStream> images, PdfDictionary xObjDict) {
        // loop over all the objects
        PdfDictionary res = null;
        for (Map.Entry<PdfName, PdfObject> pdf : xObjDict.getKeyValSet()) {
            res = (PRStream) PdfReader.getPdfObject((PRIndirectReference) pdf.getValue());
            PdfName sNameValue = res.getAsName(PdfName.SUBTYPE);
            PdfDictionary resources = res.getAsDict(PdfName.RESOURCES);
            if (sNameValue != null) {
                if("/Image".equals(sNameValue.toString())) {
                    images.put(PdfName.IMAGE, (PRStream) res);
                    break;
                }
            }
            if (resources != null && resources.size() != 0) {
                PdfDictionary xObj = resources.getAsDict(PdfName.XOBJECT);
                if (xObj != null) {
                    images = collectImages(images, resources.getAsDict(PdfName.XOBJECT));
                    if (images.size() != 0) {
                        break;
                    }
                }
            }
        }
        return images;
    }

    /**
     * Watermarks go on before the seal deleter runs for the page.
     */
    private void applyOverlays(int page) throws DocumentException, IOException {
        if (watermarks != null) {
            for (PdfWatermark watermark : watermarks) {
                watermark.execute(reader, stamper, page);
            }
        }
        if (electronicSealDeleter != null) {
            electronicSealDeleter.execute(reader, stamper, page);
        }
    }

    /**
     * 检查是否有签名，删除签名
     */
    private void finish() throws DocumentException, IOException {
        // The deleter gets a list holding only itself and runs once with page 0, after every page
        // has been processed.
        if (signatureDeleter != null) {
            List kgHummderExecutes = new ArrayList();
            kgHummderExecutes.add(signatureDeleter);
            signatureDeleter.setKGHummderExecutes(kgHummderExecutes);
            signatureDeleter.execute(reader, stamper, 0);
        }
        if (electronicSealDeleter != null) {
            // Marks the catalog for rewriting whenever a seal was found, before the stamper is
            // closed.
            stamper.markUsed(reader.getCatalog());
        }
        stamper.close();
    }

    /**
     * Replaces each "1 0 0 rg", matched case-insensitively so stroke RG counts too, with the
     * colour operands. Skipping index+5 drops only "1 0 0" and keeps the operator, so with the
     * default colour "1 0 0 rg" becomes "0.4117647 0.4117647 0.4117647 rg".
     */
    private String replaceRedFill(String string) {
        String contentStr = string;
        StringBuilder redColor = new StringBuilder();
        int index = contentStr.toLowerCase().indexOf("1 0 0 rg");
        while (index != -1) {
            redColor.append(contentStr.substring(0, index));
            redColor.append(colorToString(color));
            contentStr = contentStr.substring(index + 5);
            index = contentStr.toLowerCase().indexOf("1 0 0 rg");
        }
        index = index == -1 ? 0 : index;
        redColor.append(contentStr.substring(0, contentStr.length()));
        return redColor.toString();
    }
}
