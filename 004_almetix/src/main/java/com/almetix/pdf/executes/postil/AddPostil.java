/*
 * Adds image stamp annotations to a PDF through a PdfStamper in one of two modes: a single seal
 * fitted into a given box on one page, or a paging seal whose image is cut into vertical slices
 * placed along the right edge of a run of pages. before() picks the mode from the JSON flag
 * isStampOfQfz. execute() is called with page numbers and stamps only the matching pages, and
 * after() completes the paging seal. In paging mode the instance keeps state across execute()
 * calls: the width tables, the next target page, the slice index and the cut offset, plus the
 * first slice's annotation, which parents the later slices.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.awt.geom.AffineTransform;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.PdfTemplate;
import com.alibaba.fastjson.JSONObject;
import com.almetix.authorization.AuthorizationType;
import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;
import com.almetix.img.CutImage;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * 印章批注及骑缝章的添加操作。
 */
@AuthorizationType(hasAuth = true)
public class AddPostil extends KGExecute {

    /**
     * JSON parameters read by before() and execute(): page, x, y, width, height, imgdata, type,
     * sealName and keysn, and for paging seals a nested pageAttr object.
     */
    private JSONObject annotsObj;

    // 下一次盖章的页码
    private int nextPage = 1;

    // 从首页开始骑缝每次递增的页数
    private int pageStep = 1;

    // 当前已盖印章的索引
    private int sealIndex = 0;

    // 下一次切图在原图上的横向起点
    private int offsetX = 0;
    /**
     * Slice widths keyed by slice index from 0. cutWidths is in source image pixels and is used to
     * cut the image; displayWidths is in the units of the requested seal width and is used for the
     * on-page rectangle. Both are built on the first paging call, and null means they are not
     * built yet.
     */
    private Map<Integer, Integer> cutWidths = null;
    private Map<Integer, Integer> displayWidths = null;

    /**
     * Rectangle of the current paging slice, rebuilt for each stamped page.
     */
    private Rectangle sealRect;
    /**
     * Format name handed to CutImage; detectImageType replaces it before any cut is made.
     */
    private String imageType = "GIF";

    /**
     * True selects paging-seal mode; it is set only through setQfz, which before() calls.
     */
    private boolean qfz = false;
    /**
     * Filled in pairs, a page reference then an annotation reference, for each slice after the
     * first; it is attached to the parent annotation in after().
     */
    private PdfArray childList;
    /**
     * First slice's annotation, page dictionary and page number; parentPage being null means no
     * slice has been stamped yet.
     */
    private PdfAnnotation parentAnnotation;
    private PdfDictionary parentPage;
    private int firstPageNumber;

    public void setAnnotsObj(JSONObject annotsObj) {
        this.annotsObj = annotsObj;
    }

    public JSONObject getAnnotsObj() {
        return annotsObj;
    }

    public boolean isQfz() {
        return qfz;
    }

    public void setQfz(boolean qfz) {
        this.qfz = qfz;
    }

    /**
     * Switches to paging mode only when the JSON string isStampOfQfz equals "true"; any other
     * value keeps single-seal mode.
     */
    @Override
    protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
        super.before(reader, stamper);

        if (getAnnotsObj().getString("isStampOfQfz").equals("true")) {
            setQfz(true);
            return;
        }
    }

    /**
     * Runs after the base class step and links the paging seal. The first slice's annotation
     * receives the child list and is only now added to its page, which is also marked as changed.
     */
    @Override
    public void after(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
        super.after(reader, stamper);

        // 构建整个骑缝章的链表结构
        if (isQfz()) {
            parentAnnotation.put(KGElectronicSealName.CHILDLIST, childList);
            stamper.addAnnotation(parentAnnotation, firstPageNumber);
            stamper.markUsed(parentPage);
        }

        // Marks the catalog as changed so the stamper writes it out as well.
        stamper.markUsed(reader.getCatalog());

    }

    /**
     * Sends one page to the mode chosen in before(); pages is the number of the page being
     * processed.
     */
    @Override
    protected void execute(PdfReader reader, PdfStamper stamper, int pages) throws DocumentException, IOException {

        JSONObject annotsObj = getAnnotsObj();
        if (isQfz()) {
            qfzAnnotation(reader, stamper, pages, annotsObj);
        } else {
            annotation(reader, stamper, pages, annotsObj);
        }

    }

    /**
     * Places one seal image on the page named by the JSON key page, and does nothing on other
     * pages or when type is not prepareStamp. The annotation box runs from (x, y) to (x + width, y
     * + height) in page units. Its appearance template holds the image scaled to fit, centered and
     * drawn with multiply blending.
     */
    protected void annotation(PdfReader reader, PdfStamper stamper, int pages, JSONObject pageObj) throws IOException, DocumentException {

        int page = pageObj.getIntValue("page");
        if (page != pages) {
            return;
        }

        float x = pageObj.getFloatValue("x");
        float y = pageObj.getFloatValue("y");
        float width = pageObj.getFloatValue("width");
        float height = pageObj.getFloatValue("height");
        String sealName = pageObj.getString("sealName");
        String imgData = pageObj.getString("imgdata");
        String keysn = pageObj.getString("keysn");
        String type = pageObj.getString("type");
        if (type.equals("prepareStamp")) {
            int pageRotation = reader.getPageRotation(pages);
            reader.getPageN(pages);

            PdfAnnotation anno = null;

            // Strips dashes, colons and spaces from the formatted current time and wraps the
            // result as a PDF date string with a fixed +08'00' offset.
            String date = KGDateUtils.dateTime(new Date()).replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
            String dateStr = "D:" + date + "+08'00'";

            KGBase64 kgBase64 = new KGBase64();
            byte[] imgbyte = kgBase64.decode(imgData);
            Image img = Image.getInstance(imgbyte);
            Rectangle size = new Rectangle(x, y, x + width, y + height);
            anno = PdfAnnotation.createStamp(stamper.getWriter(), size, "", "");
            float imgWidth = img.getWidth();
            float imgHeight = img.getHeight();

            PdfTemplate t = PdfTemplate.createTemplate(stamper.getWriter(), size.getWidth(), size.getHeight());
            PdfGState gS = new PdfGState();
            gS.setBlendMode(PdfGState.BM_MULTIPLY);
            t.setGState(gS);
            anno.setAppearance(PdfName.N, t);
            anno.put(PdfName.TYPE, PdfName.ANNOT);
            // The subtype is the JSON type value, which here is always prepareStamp because only
            // that value reaches this branch.
            anno.put(PdfName.SUBTYPE, new PdfName(type));
            anno.put(PdfName.T, new PdfString("Almetix"));
            anno.put(PdfName.CREATIONDATE, new PdfString(dateStr));

            // Marker text made of isQfz:false, the seal name and keysn, stored Base64-encoded from
            // UTF-8 under the custom AnnotExtParam key.
            String iqznfo = "isQfz:false;" + "sealName:" + sealName + ";" + "keysn:" + keysn;
            anno.put(new PdfName("AnnotExtParam"), new PdfString(kgBase64.encode(iqznfo.getBytes("utf-8"))));

            float rectWidth = size.getWidth();
            float rectHeight = size.getHeight();

            // The fit scale is the smaller of the two box-to-image ratios, so the whole image fits
            // inside the box. Example: a 100 x 50 box and a 200 x 200 image give ratios 0.5 and
            // 0.25, so the scale is 0.25 and the drawn size is 50 x 50.
            float xcenter = rectWidth / imgWidth;
            float ycenter = rectHeight / imgHeight;

            float scall = minFloat(xcenter, ycenter);

            float xbig = imgWidth * scall;
            float ybig = imgHeight * scall;
            // The centering offsets are half the spare space, clamped at zero. In the example this
            // gives (100 − 50) / 2 = 25 across and 0 up.
            float xcenter2 = rectWidth - xbig;
            float ycenter2 = rectHeight - ybig;
            xcenter2 /= 2.0f;
            ycenter2 /= 2.0f;
            xcenter2 = maxFloat(xcenter2, 0.0f);
            ycenter2 = maxFloat(ycenter2, 0.0f);

            // Draws the image xbig wide and ybig high, with its lower left corner at the centering
            // offsets.
            t.addImage(img, xbig, 0.0f, 0.0f, ybig, xcenter2, ycenter2);

            // Turns the template content to follow the page rotation.
            rotationApp(t, pageRotation);
            // 打印标志
            anno.put(PdfName.F, new PdfNumber(4));

            stamper.addAnnotation(anno, page);
        }
    }

    /**
     * Stamps one slice of a paging seal when pages equals the next target page. The first call
     * fixes the target pages from startPage, endPage and model, and builds the width tables. Each
     * stamped page then cuts the next slice from the source image, scales it to its display width
     * and places it flush with the page's right edge at height bottom. Targets are matched only in
     * ascending page order, since nextPage only moves forward.
     */
    protected void qfzAnnotation(PdfReader reader, PdfStamper stamper, int pages, JSONObject pageObj) throws MalformedURLException, IOException, DocumentException {

        JSONObject qzfAttrs = pageObj.getJSONObject("pageAttr");
        String imgData = pageObj.getString("imgdata");
        float width = pageObj.getFloatValue("width");
        float height = pageObj.getFloatValue("height");
        String type = pageObj.getString("type");
        String keysn = pageObj.getString("keysn");
        String sealName = pageObj.getString("sealName");

        // 骑缝章的起止页码
        int startPage = Integer.valueOf(qzfAttrs.getString("startPage"));
        int endPage = Integer.valueOf(qzfAttrs.getString("endPage"));
        String model = qzfAttrs.getString("model");
        // 一个印章平均分到的页数
        int number = Integer.valueOf(qzfAttrs.getString("number"));
        // 印章底边的纵坐标，原点在左下角。
        int bottom = Integer.valueOf((int) Math.round(qzfAttrs.getDoubleValue("bottom")));
        // precent is the share of the image width given to the first slice of each group when
        // qfzModel is 2.
        double precent = Double.valueOf(qzfAttrs.getString("precent"));
        // 骑缝章模式，1-平均切分；2-首页按比例切分
        int qfzModel = Integer.valueOf(qzfAttrs.getString("qfzModel"));
        KGBase64 kgBase64 = new KGBase64();
        byte[] imgbyte = kgBase64.decode(imgData);
        imageType = detectImageType(imgbyte);
        com.BriviLin.text.Image img = com.BriviLin.text.Image.getInstance(imgbyte);

        // The share must lie between 0.04 and 0.97 inclusive, or an IllegalArgumentException is
        // thrown.
        double percent = precent;
        if ((percent < 0.04) || (percent > 0.97)) {
            throw new IllegalArgumentException("\u8bf7\u8c03\u6574\u8bbe\u7f6e\u7684\u5370\u7ae0\u9996\u9875\u5360\u6bd4\u8303\u56f4\u57280.04\u52300.97\u4e4b\u95f4\uff01");
        }

        // endPage may not exceed the document's page count; 0 means the run goes to the last page.
        if (endPage > reader.getNumberOfPages()) {
            throw new java.lang.IllegalArgumentException("\u8bbe\u7f6e\u7684\u622a\u6b62\u9875\u8d85\u51fa\u6587\u6863\u7684\u603b\u9875\u6570\uff0c\u6587\u6863\u7684\u603b\u9875\u6570\u4e3a\uff1a" + reader.getNumberOfPages());
        }

        //获取从首页开始骑缝的页数
        int pageCount;
        // Example: startPage 3 and endPage 9 give 7 pages, while endPage 0 in a 10-page document
        // gives 8 pages. A count below 2 is rejected.
        if (endPage != 0) {
            pageCount = endPage - startPage + 1;
        } else {
            pageCount = reader.getNumberOfPages() - startPage + 1;
        }
        if (pageCount < 2) {
            throw new java.lang.IllegalArgumentException("\u9a91\u7f1d\u7ae0\uff0cPDF\u6587\u6863\u81f3\u5c11\u9700\u8981\u4e24\u9875\u76d6\u7ae0\u9875\u3002\u5f53\u524d\u76d6\u7ae0\u9875\u6570\uff1a" + pageCount);
        }

        float imgWidth = 0;
        float imgHeight = 0;
        imgWidth = img.getWidth();
        imgHeight = img.getHeight();

        int imageWidth = (int) width;
        int imageHeight = (int) height;
        // Runs only on the first paging call; later calls reuse the tables and counters.
        if (cutWidths == null) {
            nextPage = startPage;
            // Any model other than allPage steps two pages at a time. oddPage keeps startPage and
            // rounds the count up, so 7 pages give 4 targets. Other models start one page later
            // and round down, so 7 pages give 3 targets.
            if (!model.equals("allPage")) {
                pageStep = 2;
                if (model.equals("oddPage")) {
                    pageCount = (pageCount % 2 == 1) ? (pageCount / 2) + 1 : pageCount / 2;
                } else {
                    nextPage += 1;
                    pageCount = pageCount / 2;
                }
            }

            //计算每页骑缝印章所占宽度
            cutWidths = getPerPagePercent(pageCount, (int) imgWidth, number, precent, qfzModel);
            displayWidths = getPerPagePercent(pageCount, imageWidth, number, precent, qfzModel);
        }

        int pageRotation = reader.getPageRotation(pages);
        // A page beyond endPage is skipped even when it is the next target.
        if (pages == nextPage) {
            if (endPage != 0) {
                if (pages > endPage) {
                    return;
                }
            }
            // sealIndex counts stamped slices and selects this slice's entries in both tables.
            int cutWidth = cutWidths.get(sealIndex);
            int displayWidth = displayWidths.get(sealIndex);
            CutImage cutImage = new CutImage(img.getOriginalData(), imageType);
            // When the next slice would run past the image's right edge, cutting restarts at x 0,
            // so the image starts over for the next group of pages.
            if ((offsetX + cutWidth) > imgWidth) {
                offsetX = 0;
            }

            // 从原图切出本页对应的一段，再缩放到显示宽度
            Image img2 = Image.getInstance(cutImage.cut(offsetX, 0, cutWidth, (int) imgHeight));

            // Scales the slice to fit within the display width and the requested height while
            // keeping its aspect ratio.
            img2.scaleToFit(displayWidth, imageHeight);

            Rectangle pagerect = reader.getPageSize(pages);
            // On pages rotated 90 or 270 degrees, the page height serves as the horizontal extent.
            // The rectangle's left side is displayWidth in from that edge, and its bottom is at
            // bottom.
            if (pageRotation == 90 || pageRotation == 270) {
                sealRect = new Rectangle((pagerect.getHeight() - displayWidth), (float) bottom, pagerect.getHeight(), (float) (bottom + imageHeight), pageRotation);
            } else {
                sealRect = new Rectangle((pagerect.getWidth() - displayWidth), (float) bottom, pagerect.getWidth(), (float) (bottom + imageHeight), pageRotation);
            }
            PdfDictionary page = reader.getPageN(pages);

            PdfAnnotation anno = null;

            String date = KGDateUtils.dateTime(new Date()).replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
            String dateStr = "D:" + date + "+08'00'";

            anno = PdfAnnotation.createStamp(stamper.getWriter(), sealRect, "", "");
            PdfTemplate t = PdfTemplate.createTemplate(stamper.getWriter(), sealRect.getWidth(), sealRect.getHeight());

            PdfGState gS = new PdfGState();
            gS.setBlendMode(PdfGState.BM_MULTIPLY);
            t.setGState(gS);
            anno.setAppearance(PdfName.N, t);
            anno.put(PdfName.TYPE, PdfName.ANNOT);
            anno.put(PdfName.SUBTYPE, new PdfName(type));
            anno.put(PdfName.T, new PdfString("Almetix"));
            anno.put(PdfName.CREATIONDATE, new PdfString(dateStr));

            // Only the first slice carries the AnnotExtParam marker, which holds all the paging
            // parameters.
            if (parentPage == null) {
                String iqznfo = "isQfz:true;" + "sealName:" + sealName + ";" + "keysn:" + keysn + ";"
                        + "startPage:" + qzfAttrs.getString("startPage") + ";" + "endPage:" + qzfAttrs.getString("endPage") + ";"
                        + "model:" + model + ";" + "number:" + qzfAttrs.getString("number") + ";" + "bottom:" + bottom + ";" + "qfzprecent:" + qzfAttrs.getString("precent") + ";" + "width:" + pageObj.getFloatValue("width") + ";"
                        + "height:" + pageObj.getFloatValue("height") + ";" + "qfzModel:" + qfzModel;
                anno.put(new PdfName("AnnotExtParam"), new PdfString(kgBase64.encode(iqznfo.getBytes("utf-8"))));
            }

            // Draws the slice stretched to the full width and height of the rectangle.
            t.addImage(img2, sealRect.getWidth(), 0, 0, sealRect.getHeight(), 0, 0);
            rotationApp(t, pageRotation);
            // 打印标志
            anno.put(PdfName.F, new PdfNumber(4));

            // The first slice becomes the parent and is not added here; after() adds it. Later
            // slices point to the parent's page and annotation and are added to their own page at
            // once.
            if (parentPage == null) {
                parentPage = page;
                firstPageNumber = pages;
                parentAnnotation = anno;
                childList = new PdfArray();
            } else {
                anno.put(PdfName.P, parentPage.getIndRef());
                anno.put(PdfName.PARENT, parentAnnotation.getIndirectReference());

                childList.add(page.getIndRef());
                childList.add(anno.getIndirectReference());

                stamper.addAnnotation(anno, page);
            }
            // Advances the cut offset, slice index and target page for the next call. With a
            // pageStep of 2, the pages in between are left unstamped.
            offsetX += cutWidth;
            sealIndex++;
            nextPage += pageStep;
        }
    }

    /**
     * Builds the slice width table for pageCount target pages, keyed 0 to pageCount − 1, where
     * each group of number pages shares one full image width. number must be 2 to 32, and
     * pageCount must be at least 2. qfzModel 2 gives each group's first slice the precent share,
     * and qfzModel 1 splits each group evenly.
     */
    protected Map<Integer, Integer> getPerPagePercent(int pageCount, int imageWidth, int number, double precent, int qfzModel) {
        if (pageCount < 2) {
            throw new java.lang.IllegalArgumentException("\u9a91\u7f1d\u7ae0\uff0cPDF\u6587\u6863\u81f3\u5c11\u9700\u8981\u6709\u4e24\u4e2a\u76d6\u7ae0\u9875\u3002\u5f53\u524d\u76d6\u7ae0\u9875\u6570\uff1a" + pageCount);
        }
        if (number < 2 || number > 32) {
            throw new java.lang.IllegalArgumentException("\u81f3\u5c112\u9875\u3001\u6700\u591a32\u9875\u5e73\u5747\u5206\u4e00\u4e2a\u7ae0.");
        }

        //按页序号计算每页对应的印章宽度
        int count = pageCount / number;
        int yushu = pageCount % number;
        Map<Integer, Integer> cutWidths = new HashMap(pageCount);
        int idx;
        int[] perImageWidth = null;
        if (qfzModel == 2) {
            perImageWidth = splitWithFirstPage(imageWidth, number, precent);
        } else if (qfzModel == 1) {
            perImageWidth = splitEvenly(imageWidth, number);
        }
        // With no leftover pages, the group pattern simply repeats.
        if (yushu == 0) {
            for (int i = 0; i < pageCount; i++) {
                idx = i % number;
                cutWidths.put(i, perImageWidth[idx]);
            }
        } else if (yushu == 1) {
            // With one leftover page, the last full group is merged with it and split number + 1
            // ways, so no group has a single page.
            int i;
            for (i = 0; i < (count - 1) * number; i++) {
                idx = i % number;
                cutWidths.put(i, perImageWidth[idx]);
            }
            if (qfzModel == 2) {
                perImageWidth = splitWithFirstPage(imageWidth, number + 1, precent);
            } else if (qfzModel == 1) {
                perImageWidth = splitEvenly(imageWidth, number + 1);
            }
            for (int j = 0; j < perImageWidth.length; j++) {
                if (i <= pageCount) {
                    idx = j % perImageWidth.length;
                    cutWidths.put(i++, perImageWidth[idx]);
                } else {
                    break;
                }
            }
        } else {
            // With two or more leftover pages, they form their own final group, split yushu ways.
            int i;
            for (i = 0; i < count * number; i++) {
                idx = i % number;
                cutWidths.put(i, perImageWidth[idx]);
            }
            if (qfzModel == 2) {
                perImageWidth = splitWithFirstPage(imageWidth, yushu, precent);
            } else if (qfzModel == 1) {
                perImageWidth = splitEvenly(imageWidth, yushu);

            }
            for (int j = 0; j < perImageWidth.length; j++) {
                if (i <= pageCount) {
                    idx = j % perImageWidth.length;
                    cutWidths.put(i++, perImageWidth[idx]);
                } else {
                    break;
                }
            }
        }
        return cutWidths;
    }

    /**
     * Splits the width into number parts. The first part is imageWidth × precent, rounded, and the
     * others share the rest, with the leftover pixels added one each to parts 1, 2 and onward.
     * Example: 100 px, 4 parts and 0.3 give 30, then 70 / 3 = 23 remainder 1, so the result is
     * [30, 24, 23, 23], which sums to 100.
     */
    private int[] splitWithFirstPage(int imageWidth, int number, double precent) {
        int firstPageWidth = (int) Math.round(imageWidth * precent);
        int restImgWidth = imageWidth - firstPageWidth;
        int itemWidth = restImgWidth / (number - 1);
        int yushu = restImgWidth % (number - 1);
        int[] perImageWidth = null;
        perImageWidth = new int[number];
        Arrays.fill(perImageWidth, 0, 1, firstPageWidth);
        Arrays.fill(perImageWidth, 1, perImageWidth.length, itemWidth);
        if (yushu == 0) {
        } else {
            perImageWidth[1] += 1;
            int k = 2;
            for (int l = yushu - 1; l > 0; l--) {
                perImageWidth[k] += 1;
                k++;
            }
        }
        return perImageWidth;

    }

    /**
     * Splits the width into number integer parts, where the first yushu parts get one extra pixel,
     * so the parts sum to imageWidth. Example: 101 px in 3 parts gives 33 remainder 2, so the
     * result is [34, 34, 33].
     */
    private int[] splitEvenly(int imageWidth, int number) {
        int itemWidth = imageWidth / number;
        int yushu = imageWidth % number;
        int[] perImageWidth = new int[number];
        Arrays.fill(perImageWidth, itemWidth);
        if (yushu != 0) {
            perImageWidth[0] += 1;
            int k = 1;
            for (int l = yushu - 1; l > 0; l--) {
                perImageWidth[k] += 1;
                k++;
            }
        }
        return perImageWidth;
    }

    private float minFloat(float p, float q) {
        return p < q ? p : q;
    }

    private float maxFloat(float p, float q) {
        return p > q ? p : q;
    }

    /**
     * Names the image format from the ImageIO readers that accept the bytes: GIF, JPG, PNG or BMP.
     * If more than one reader matches, the last one checked decides. If none matches, the finally
     * block throws IllegalArgumentException.
     */
    private String detectImageType(byte[] imageBytes) throws IOException {
        String type = "";
        ByteArrayInputStream byteInput = null;
        MemoryCacheImageInputStream iImageStream = null;
        try {
            byteInput = new ByteArrayInputStream(imageBytes);
            iImageStream = new MemoryCacheImageInputStream(byteInput);
            Iterator<ImageReader> iterator = ImageIO.getImageReaders(iImageStream);
            while (iterator.hasNext()) {
                ImageReader reader = iterator.next();
                if (reader instanceof GIFImageReader) {
                    type = "GIF";
                } else if (reader instanceof JPEGImageReader) {
                    type = "JPG";
                } else if (reader instanceof PNGImageReader) {
                    type = "PNG";
                } else if (reader instanceof BMPImageReader) {
                    type = "BMP";
                }
            }

        } finally {
            if (type.equals("")) {
                throw new java.lang.IllegalArgumentException("\u56fe\u7247\u89e3\u6790\u51fa\u9519\uff0c\u4e0d\u652f\u6301\u9664GIF,JPG,PNG,BMP\u4ee5\u5916\u7684\u56fe\u7247\uff01");
            }

            // Failures while closing the streams are ignored.
            if (byteInput != null) {
                try {
                    byteInput.close();
                } catch (IOException e) {

                }
            }
            if (iImageStream != null) {
                try {
                    iImageStream.close();
                } catch (IOException e) {

                }
            }
        }
        return type;
    }

    /**
     * Sets the template matrix to a pure rotation for 90, 180 or 270 degrees after reducing the
     * value mod 360. A result of 0 leaves the matrix unchanged, and any other value throws. The
     * matrix has no translation, so it turns content about the template origin.
     */
    protected void rotationApp(PdfTemplate t, int rotation) {
        if (rotation != 0) {
            AffineTransform tf = null;
            switch (rotation % 360) {
                case 0:
                    break;
                case 90:
                    tf = new AffineTransform(0.0f, 1f, -1f, 0.0f, 0.0f, 0.0f);
                    break;
                case 180:
                    tf = new AffineTransform(-1f, 0.0f, 0.0f, -1f, 0.0f, 0.0f);
                    break;
                case 270:
                    tf = new AffineTransform(0.0f, -1f, 1f, 0.0f, 0.0f, 0.0f);
                    break;
                default:
                    throw new IllegalArgumentException("not suport the rotation : " + rotation);
            }

            if (tf != null) {
                double[] matrix = new double[6];
                tf.getMatrix(matrix);
                t.setMatrix((float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4], (float) matrix[5]);
            }
        }
    }
}
