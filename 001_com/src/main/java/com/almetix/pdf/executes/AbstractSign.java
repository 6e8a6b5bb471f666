/*
 * Places a seal image onto PDF pages through a PdfStamper. It works out the target rectangle with
 * one of several placement modes and passes the image and rectangle to the abstract sign method
 * that subclasses implement. Setters such as setXY, setXYPercent, setLeftTopPercent, setText and
 * the qfz methods only record parameters and switch the position mode; execute, called per page,
 * then dispatches to xySign, textSign, qfzSign or straight to sign. Fields are shared across these
 * calls: textSign writes x and y before calling xySign, most modes overwrite rect, and the sliced
 * QFZ path keeps nextPage, increment and startX between pages, so it depends on pages arriving in
 * increasing order. after demands a text match in TEXT mode and then flushes the pending log
 * entry.
 */
package com.almetix.pdf.executes;

import com.BriviLin.awt.geom.AffineTransform;
import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfGState;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfTemplate;
import com.BriviLin.text.pdf.parser.PdfReaderContentParser;
import com.almetix.img.CutImage;
import com.almetix.img.ImageUtils;
import com.almetix.img.KGTextInfo;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.LogEntity;
import com.almetix.kgcore.SaveLogListener;
import com.almetix.kgcore.enmu.KGQueryByEnum;
import com.almetix.kgcore.enmu.KGSealTypeEnum;
import com.almetix.kgcore.enmu.LanguageEnum;
import com.almetix.pdf.KGExecute;
import com.almetix.pdf.core.Coordinate;
import com.almetix.pdf.core.KGTextMarginFinder;
import com.almetix.pdf.enmu.KGPoistionEnum;
import com.almetix.pdf.enmu.KGQfzModeEnum;
import com.almetix.pdf.enmu.XYType;
import com.almetix.pdf.executes.entity.QfzSealData;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Subclasses supply sign; the rest of the class decides where the seal goes and, in QFZ mode,
 * which slice of the image goes on which page.
 */
public abstract class AbstractSign extends KGExecute {
    /**
     * setAuthOrizeCode, getQueryBy, setQueryBy and the language and seal-type accessors call this
     * without a null check, so it must be set before them; forceValidatePwd and saveLog tolerate
     * null.
     */
    protected KGElectronicSeal kgElectronicSeal;
    /**
     * Defaults to RECT, in which execute stamps image into rect exactly as set; each placement
     * setter switches it.
     */
    protected KGPoistionEnum position = KGPoistionEnum.RECT; //盖章的定位方式
    /**
     * In RECT mode this is the caller's area; xySign and the sliced and two-sided QFZ paths
     * overwrite it on every stamp, so getRect then returns the last computed area.
     */
    private Rectangle rect;
    private Image image;
    private PdfName blendMode = PdfGState.BM_MULTIPLY; //印章的合并模式
    protected String text;   //盖章参考的文字
    private float offsetX; //坐标偏移x
    private float offsetY; //坐标偏移y
    /**
     * Set once textSign stamps a match and never cleared here; execute pairs it with
     * onceFindReturn to skip later pages, and after throws while it is still false.
     */
    private boolean hasFindText;
    protected boolean onceFindReturn;
    /**
     * When true, xySign swaps the image's width and height for pages rotated 90 or 270; when
     * false, the swap follows rotationAngle instead.
     */
    private boolean rotation;  //印章旋转的角度是否采用pdf页面的方向
    private int rotationAngle = 0;
    /**
     * Target point; in TEXT mode textSign overwrites these with each match, so a value set through
     * setXY does not survive text placement.
     */
    protected float x;
    protected float y;
    /**
     * Fractions of the rotated page width and height, shared by XYPERCENT and LEFTTOPPERCENT.
     */
    protected float xPercent;
    protected float yPercent;
    /**
     * Corner the x/y values are measured from; only LOWER_LEFT gets the crop-box correction in
     * xySign.
     */
    private XYType xyType = XYType.LOWER_LEFT;

    /**
     * Text waiting to be drawn into the seal image; addText2Img consumes it and sets it back to
     * null.
     */
    private List<KGTextInfo> textInfoList;
    private String batchID;
    private String SealSource;
    //骑缝章
    private int number; //骑缝章切分的份数
    private KGQfzModeEnum qfzMode;
    private int yDistanceOrigin; //印章距离页面下边距的距离
    /**
     * Slice widths keyed by slice index from 1, built once on the first sliced QFZ call:
     * orginalMap splits the image's unscaled width for cutting, rectMap splits qfzWidth for sizing
     * the stamped area.
     */
    private Map<Integer, Integer> orginalMap = null;
    private Map<Integer, Integer> rectMap = null;
    /**
     * Page stride between slices: stays 1 for ALLPAGE and the two-sided mode, set to 2 for the
     * other modes.
     */
    private int step = 1; //印章截图步长
    private int startPage = 1; //开始盖骑缝章的页码 默认从1开始
    private int endPage = 0;//结束盖骑缝章的页码
    /**
     * Only the page equal to this receives a slice; qfzSign advances it by step after stamping.
     */
    private int nextPage = 1; //初始化 下一次盖骑缝章的页码
    /**
     * 1-based key into orginalMap and rectMap for the next slice.
     */
    private int increment = 1;//当前要盖的骑缝章块的序号
    /**
     * Left edge, in image pixels, of the next slice to cut; grows by each slice width.
     */
    private int startX = 0;
    private String imgFormat = "GIF";
    /**
     * Recorded by setImage(byte[], ...) as the stamped size; QFZ rectangles are built from these
     * rather than from the Image's scaled size.
     */
    private int qfzWidth;
    private int qfzHeight;
    private boolean bilateralOff = false;//是否为双骑缝章
    /**
     * Cut on the first two-sided page and reused for every later page.
     */
    private byte[] leftImgb;  //双骑缝章的左半部分图片
    private byte[] rightImgb; //双骑缝章的右半部分图片
    private boolean qfzData = false;
    /**
     * When non-null, qfzSign stamps these prepared entries, keyed by page number, and skips
     * slicing entirely.
     */
    private Map<Integer, List<QfzSealData>> qfzSealMap;

    private List<SaveLogListener> saveLogListeners = new ArrayList<>();
    /**
     * The two-sided path sets "2" before stamping a left half and "3" before a right half; other
     * modes leave it as set.
     */
    private String straddleType = "1";
    private String StraddleEnd;

    protected LogEntity logEntity;

    public Rectangle getRect() {
        return rect;
    }

    public KGQfzModeEnum getQfzMode() {
        return qfzMode;
    }

    public void setQfzMode(KGQfzModeEnum qfzMode) {
        this.qfzMode = qfzMode;
    }

    public KGPoistionEnum getPosition() {
        return position;
    }

    public void setRect(Rectangle rect) {
        this.rect = rect;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public PdfName getBlendMode() {
        return blendMode;
    }

    public void setBlendMode(PdfName blendMode) {
        this.blendMode = blendMode;
    }

    public boolean isRotation() {
        return rotation;
    }

    public void setRotation(boolean rotation) {
        this.rotation = rotation;
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public int getyDistanceOrigin() {
        return yDistanceOrigin;
    }

    public int getQfzHeight() {
        return qfzHeight;
    }

    public int getQfzWidth() {
        return qfzWidth;
    }

    public int getNumber() {
        return number;
    }

    public void setRotationAngle(int rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        // Values below 1 are rejected, and nextPage moves with it; call this before the first
        // qfzSign, because that first call bumps nextPage for the even mode.
        if (startPage < 1) {
            throw new IllegalArgumentException("startPage 不能小于1.");
        }
        this.startPage = startPage;
        this.nextPage = this.startPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        // 0 means through the last page; qfzSign throws if this exceeds the document's page count.
        this.endPage = endPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public String getBatchID() {
        return batchID;
    }

    public void setBatchID(String batchID) {
        this.batchID = batchID;
    }

    public String getStraddleType() {
        return straddleType;
    }

    public void setStraddleType(String straddleType) {
        this.straddleType = straddleType;
    }

    public String getStraddleEnd() {
        return StraddleEnd;
    }

    public void setStraddleEnd(String straddleEnd) {
        StraddleEnd = straddleEnd;
    }

    public void setXY(float x, float y) {
        // Keeps the current xyType, which defaults to LOWER_LEFT; xySign treats the point as the
        // seal's centre.
        this.position = KGPoistionEnum.XY;
        this.x = x;
        this.y = y;
    }

    public void setXY(XYType xyType, float x, float y) {
        this.xyType = xyType;
        this.setXY(x, y);
    }

    /**
     * 参数为相对页面宽高的比例
     *
     * @param xPercent
     * @param yPercent
     */
    public void setXYPercent(XYType xyType, float xPercent, float yPercent) {
        // For example 0.5 and 0.5 on a rotated page size of 600 by 800 give the centre point 300,
        // 400.
        this.xyType = xyType;
        this.position = KGPoistionEnum.XYPERCENT;
        this.xPercent = xPercent;
        this.yPercent = yPercent;
    }

    /**
     * 参数为相对页面宽高的比例
     *
     * @param leftPercent
     * @param topPercent
     */
    public void setLeftTopPercent(XYType xyType, float leftPercent, float topPercent) {
        // Reuses xPercent/yPercent; xySign adds half the image size so the point becomes a corner
        // of the seal instead of its centre.
        this.xyType = xyType;
        this.position = KGPoistionEnum.LEFTTOPPERCENT;
        this.xPercent = leftPercent;
        this.yPercent = topPercent;
    }


    public void setText(String text) {
        this.setText(text, false);
    }

    public void setText(String text, boolean onceFindReturn) {
        // With onceFindReturn true, execute stops searching further pages once a match has been
        // stamped.
        this.position = KGPoistionEnum.TEXT;
        this.text = text;
        this.onceFindReturn = onceFindReturn;
    }

    public void setTextOffset(float offsetX, float offsetY) {
        // Added to every match's coordinates after they are converted for page rotation.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void qfz(int number, KGQfzModeEnum qfzMode, int yDistanceOrigin) throws DocumentException, IOException {
        // Only records parameters; number is the slice count that getPerPagePercent later requires
        // to lie between 2 and 32, and yDistanceOrigin is the slice's bottom edge above the page
        // bottom.
        this.position = KGPoistionEnum.QFZ;
        this.number = number;
        this.qfzMode = qfzMode;
        this.yDistanceOrigin = yDistanceOrigin;
    }

    /**
     * 传入骑缝章数据集合进行骑缝章盖章
     *
     * @param qfzSealMap
     */
    public void qfz(Map<Integer, List<QfzSealData>> qfzSealMap) {
        // Keys are page numbers; each entry's rectangle is read with its top measured down from
        // the page top, as converted in qfzSign.
        this.position = KGPoistionEnum.QFZ;
        this.qfzSealMap = qfzSealMap;
    }

    public void qfzBilateralOff(int yDistanceOrigin) throws DocumentException, IOException {
        // The -1 slice count is never checked, because the two-sided path in qfzSign never builds
        // slice maps.
        this.bilateralOff = true;
        qfz(-1, KGQfzModeEnum.ALLPAGE, yDistanceOrigin);
    }

    /**
     * 设置印章的图片信息
     *
     * @param imgb
     * @param imgFormat : 取值：GIF,PNG
     * @throws DocumentException
     * @throws IOException
     */
    public void setImage(byte[] imgb, String imgFormat, int width, int height) throws DocumentException, IOException {
        try {
            // An IOException from parsing is rethrown as IllegalArgumentException with the cause
            // text appended.
            this.image = Image.getInstance(imgb);
        } catch (IOException e) {
            throw new IllegalArgumentException("印章图片信息解析出错，原因：对接签章服务器版本错误【NET、CA0、CA2、CA3、GA】\r\n" + e.toString());
        }
        // The scaled size is also kept as qfzWidth/qfzHeight; the Image's unscaled width stays the
        // pixel width that QFZ slicing cuts against.
        this.image.scaleAbsolute(width, height);
        this.imgFormat = imgFormat;
        this.qfzWidth = width;
        this.qfzHeight = height;
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen)
            throws DocumentException, IOException {
        if (this.position == KGPoistionEnum.TEXT) {
            // Once a match has been stamped with onceFindReturn set, later pages return here
            // without being parsed.
            if (this.onceFindReturn && this.hasFindText) {
                return;
            }
            textSign(pdfReader, pdfStamper, pagen);
        } else if (this.position == KGPoistionEnum.QFZ) {
            qfzSign(pdfReader, pdfStamper, pagen);
        } else if (this.position == KGPoistionEnum.XY) {
            // XY, XYPERCENT and LEFTTOPPERCENT all go through xySign, which branches on position
            // itself.
            xySign(pdfReader, pdfStamper, pagen);
        } else if (this.position == KGPoistionEnum.XYPERCENT) {
            xySign(pdfReader, pdfStamper, pagen);
        } else if (this.position == KGPoistionEnum.LEFTTOPPERCENT) {
            xySign(pdfReader, pdfStamper, pagen);
        } else if (this.position == KGPoistionEnum.RECT) {
            sign(pdfReader, pdfStamper, pagen, this.image, this.rect);
        } else {
            throw new RuntimeException("not suport this positon: " + this.position.name());
        }
    }

    @Override
    public void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        // A TEXT run that never matched throws before saveLog, so no log entry is flushed in that
        // case.
        if (this.position == KGPoistionEnum.TEXT && !this.hasFindText) {
            throw new DocumentException("Not find the text ：" + this.text);
        }
        saveLog();
    }

    public void xySign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException {
        // Turns the stored point into a rectangle centred on it, sized from the image's scaled
        // size, then calls sign; the percentage modes work from the rotated page size before the
        // corner type adjusts the point.
        int rotation = pdfReader.getPageRotation(pagen);

        PdfDictionary pageNRelease = pdfReader.getPageNRelease(pagen);
        // 获取页面的cropBox，用于修正cropBox与页面大小不一致时的坐标偏移
        PdfArray cropbox = pageNRelease.getAsArray(PdfName.CROPBOX);

        float x = this.x;
        float y = this.y;
        Rectangle pageSizeWithRotation = pdfReader.getPageSizeWithRotation(pagen);
        //如果是按照百分比盖章，计算x,y值
        if (this.position == KGPoistionEnum.XYPERCENT) {
            // Example: a rotated page of 595 by 842 with percents 0.5 and 0.25 gives x 297.5 and y
            // 210.5.
            x = pageSizeWithRotation.getWidth() * this.xPercent;
            y = pageSizeWithRotation.getHeight() * this.yPercent;
        }
        //如果按照置顶左角按照百分比计算
        if (this.position == KGPoistionEnum.LEFTTOPPERCENT) {
            // Example with TOP_LEFT: a 600 by 800 page, a 100 by 50 seal and percents 0.1 and 0.2
            // give x 110 and y 185, flipped to 615; the rectangle spans 60 to 160 across and 590
            // to 640 up, so its top-left corner sits 60 from the left and 160 from the top.
            x = pageSizeWithRotation.getWidth() * this.xPercent + image.getScaledWidth() / 2;
            y = pageSizeWithRotation.getHeight() * this.yPercent + image.getScaledHeight() / 2;
        }
        //判断是否是x,y动态定位方式
        if (this.position == KGPoistionEnum.XY || this.position == KGPoistionEnum.XYPERCENT ||
                this.position == KGPoistionEnum.LEFTTOPPERCENT) {
            if (xyType == XYType.LOWER_LEFT) {
                Rectangle pageSize = pdfReader.getPageSize(pagen);
                if (cropbox != null) {
                    Rectangle cropboxRect = new Rectangle(cropbox.getAsNumber(0).floatValue(),
                            cropbox.getAsNumber(1).floatValue(), cropbox.getAsNumber(2).floatValue(),
                            cropbox.getAsNumber(3).floatValue());
                    cropboxRect.normalize();

                    // Only a crop box whose width or height differs from the page size triggers
                    // the shift; one of the same size but a different origin does not.
                    if (pageSize.getWidth() != cropboxRect.getWidth()
                            || pageSize.getHeight() != cropboxRect.getHeight()) {
                        //page距离cropbox的距离
                        float lxDis = cropboxRect.getLeft() - pageSize.getLeft();
                        float rxDis = pageSize.getRight() - cropboxRect.getRight();
                        float byDis = cropboxRect.getBottom() - pageSize.getBottom();
                        float tyDis = pageSize.getTop() - cropboxRect.getTop();
                        // The page-space margin that ends up under the rotated view's left and
                        // bottom edges is chosen by rotation; for page 0,0,600,800 with crop box
                        // 50,60,550,740 at rotation 0, x shifts by 50 and y by 60.
                        if (rotation == 0) {
                            x += lxDis;
                            y += byDis;
                        } else if (rotation == 90) {
                            x += byDis;
                            y += rxDis;
                        } else if (rotation == 180) {
                            x += rxDis;
                            y += tyDis;
                        } else if (rotation == 270) {
                            x += tyDis;
                            y += lxDis;
                        }
                    }
                }
            } else if (this.xyType == XYType.LOWER_RIGHT) {
                // Mirrors only x, so y is still measured from the bottom.
                x = pageSizeWithRotation.getWidth() - x;
            } else if (this.xyType == XYType.TOP_LEFT) {
                // Mirrors only y, so x is still measured from the left.
                y = pageSizeWithRotation.getHeight() - y;
            } else if (this.xyType == XYType.UPPER_RIGHT) {
                x = pageSizeWithRotation.getWidth() - x;
                y = pageSizeWithRotation.getHeight() - y;
            }
        }
        // Under isRotation the width/height swap follows the page rotation, otherwise
        // rotationAngle; either way the Rectangle carries the page rotation. Example: a 100 by 50
        // seal centred at 200, 300 with the swap spans 175 to 225 across and 250 to 350 up.
        if (isRotation()) {
            if (rotation == 90 || rotation == 270) {
                this.rect = new Rectangle(x - image.getScaledHeight() / 2, y - image.getScaledWidth() / 2,
                        x + image.getScaledHeight() / 2, y + image.getScaledWidth() / 2, rotation);
            } else {
                this.rect = new Rectangle(x - image.getScaledWidth() / 2, y - image.getScaledHeight() / 2,
                        x + image.getScaledWidth() / 2, y + image.getScaledHeight() / 2, rotation);
            }
        } else {
            if (getRotationAngle() == 90 || getRotationAngle() == 270) {
                this.rect = new Rectangle(x - image.getScaledHeight() / 2, y - image.getScaledWidth() / 2,
                        x + image.getScaledHeight() / 2, y + image.getScaledWidth() / 2, rotation);
            } else {
                this.rect = new Rectangle(x - image.getScaledWidth() / 2, y - image.getScaledHeight() / 2,
                        x + image.getScaledWidth() / 2, y + image.getScaledHeight() / 2, rotation);
            }
        }

        sign(pdfReader, pdfStamper, pagen, this.image, this.rect);
    }

    private void textSign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws IOException, DocumentException {

        int rotation = pdfReader.getPageRotation(pagen);
        Rectangle pageRect = pdfReader.getPageSize(pagen);
        float width = pageRect.getWidth();
        float height = pageRect.getHeight();

        // Parses the page content with KGTextMarginFinder and stamps once per returned coordinate.
        PdfReaderContentParser pdfReaderContentParser = new PdfReaderContentParser(pdfReader);
        KGTextMarginFinder textMarginFinder = new KGTextMarginFinder();
        if (this.onceFindReturn) { //如果只取第一个
            textMarginFinder.setTextsOnceFind(this.text);
        } else {
            textMarginFinder.setTexts(this.text);
        }
        pdfReaderContentParser.processContent(pagen, textMarginFinder);
        List<Coordinate> positions = textMarginFinder.getPositions();
        for (Coordinate coordinate : positions) {
            this.x = coordinate.getX();
            this.y = coordinate.getY();

            // 按页面旋转方向换算文字坐标
            float tmp = x;
            // x and y here are the fields, so the converted values are what xySign reads; the
            // unrotated page size is used. At 90 degrees on a 600-wide page, a match at 100, 200
            // becomes 200, 500; at 180 on a 600 by 800 page it becomes 500, 600.
            if (rotation == 90) {
                x = y;
                y = width - tmp;
            } else if (rotation == 180) {
                x = width - x;
                y = height - y;
            } else if (rotation == 270) {
                // Reads y before reassigning it and y takes the saved x, so 100, 200 on an
                // 800-high page becomes 600, 100.
                x = height - y;
                y = tmp;
            }
            this.x += this.offsetX;
            this.y += this.offsetY;

            // With position TEXT, xySign skips the percentage, corner and crop-box adjustments and
            // only builds the centred rectangle.
            xySign(pdfReader, pdfStamper, pagen);

            // Set after each stamp, so an exception from xySign leaves it unchanged.
            this.hasFindText = true;
        }
    }

    public void qfzSign(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws IOException, DocumentException {
        // A prepared map short-circuits slicing: pages without entries get nothing, and the method
        // returns before the page-range checks.
        if (qfzSealMap != null) {
            List<QfzSealData> sealDatas = qfzSealMap.get(pagen);
            if (sealDatas == null || sealDatas.size() == 0) {
                return;
            }

            for (QfzSealData qfzSealData : sealDatas) {
                Rectangle oldRect = qfzSealData.getRect();
                float pagesizeTop = pdfReader.getPageSizeWithRotation(pagen).getTop();
                int pageRotation = pdfReader.getPageRotation(pagen);
                // Converts a top-down rectangle: bottom is the page top minus the entry's top
                // minus its height. Example: page top 842, entry top 100 and height 50 give 692 to
                // 742; x is kept as given.
                Rectangle rect = new Rectangle(oldRect.getLeft(), pagesizeTop - oldRect.getTop() - oldRect.getHeight(),
                        oldRect.getRight(), pagesizeTop - oldRect.getTop(), pageRotation);

                sign(pdfReader, pdfStamper, pagen, qfzSealData.getImage(), rect);
            }
            return;
        }


        int pageNumber = 0;
        // These checks run on every call, not only the first.
        if (this.endPage > pdfReader.getNumberOfPages()) {
            throw new IllegalArgumentException("设置的截止页超出文档的总页数，文档的总页数为：" + pdfReader.getNumberOfPages());
        }
        // Counts pages in the stamping range; 10 pages from startPage 3 with endPage 0 gives 8.
        if (this.endPage != 0) {
            pageNumber = this.endPage - this.startPage + 1;
        } else {
            pageNumber = pdfReader.getNumberOfPages() - this.startPage + 1;
        }
        if (pageNumber < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + pageNumber);
        }
        // Runs once per instance in the one-sided mode; the maps stay fixed afterwards.
        if (this.orginalMap == null && !this.bilateralOff) {
            if (this.qfzMode != KGQfzModeEnum.ALLPAGE) {
                this.step = 2;
                // ODDPAGE keeps startPage, startPage+2 and so on, so 7 pages become 4; the other
                // non-ALLPAGE modes take the pages in between, 7 become 3 and the first slice
                // moves to startPage+1. Parity is relative to startPage. A 3-page range in the
                // latter mode leaves 1 and getPerPagePercent throws.
                if (this.qfzMode == KGQfzModeEnum.ODDPAGE) {   //奇数
                    int numb = pageNumber % 2;
                    pageNumber = numb == 1 ? (pageNumber / 2) + 1 : pageNumber / 2;
                } else {
                    pageNumber = pageNumber / 2;
                    ++this.nextPage;
                }
            }
            // getWidth gives the unscaled width that CutImage cuts in, while qfzWidth is the width
            // slices are stamped at; both maps split their width in the same pattern.
            int originalWidth = (int) this.image.getWidth();
            this.orginalMap = getPerPagePercent(pageNumber, originalWidth, this.number);
            this.rectMap = getPerPagePercent(pageNumber, this.qfzWidth, this.number);
        }

        int rotation = pdfReader.getPageRotation(pagen);
        // Pages other than nextPage are ignored; a nextPage beyond endPage returns without
        // advancing.
        if (pagen == this.nextPage) {
            if (this.endPage != 0 && pagen > this.endPage) {
                return;
            }

            if (!this.bilateralOff) {
                int cutImgWidth = orginalMap.get(increment);
                int rectWidth = rectMap.get(increment);

                CutImage cutImage = new CutImage(this.image.getOriginalData(), this.imgFormat);
                // If the next slice would overrun the image's right edge, cutting starts over from
                // the left edge.
                if (startX + cutImgWidth > this.image.getWidth()) {
                    this.startX = 0;
                }
                byte[] partImageData = cutImage.cut(startX, 0, cutImgWidth, (int) this.image.getHeight());
                Image partImage = Image.getInstance(partImageData);
                // scaleToFit keeps the slice's proportions inside rectWidth by qfzHeight.
                partImage.scaleToFit(rectWidth, this.qfzHeight);

                Rectangle pageRect = pdfReader.getPageSize(pagen);
                // The slice sits flush with the right edge, with the page height as the visible
                // width on pages rotated 90 or 270. Example: page width 595, rectWidth 20,
                // yDistanceOrigin 300 and qfzHeight 120 give 575 to 595 across and 300 to 420 up.
                if (rotation == 90 || rotation == 270) {
                    this.rect = new Rectangle(pageRect.getHeight() - rectWidth, yDistanceOrigin, pageRect.getHeight(),
                            yDistanceOrigin + this.qfzHeight, rotation);
                } else {
                    this.rect = new Rectangle(pageRect.getWidth() - rectWidth, yDistanceOrigin, pageRect.getWidth(),
                            yDistanceOrigin + this.qfzHeight, rotation);
                }

                this.sign(pdfReader, pdfStamper, pagen, partImage, this.rect);

                // The cut position and map key advance only after sign returns.
                startX = startX + cutImgWidth;
                increment++;
            } else { //双缝章
                if (leftImgb == null) {
                    // The left half is the image width divided by 2, rounded down.
                    int leftImgWidth = (int) this.image.getWidth() / 2;
                    CutImage cutImage = new CutImage(this.image.getOriginalData(), this.imgFormat);
                    leftImgb = cutImage.cut(0, 0, leftImgWidth, (int) this.image.getHeight());

                    rightImgb = cutImage.cut(leftImgWidth, 0, (int) this.image.getWidth(), (int) this.image.getHeight());
                }
                // The extra unit of an odd width goes to the right half, so 121 splits into 60 and
                // 61.
                int rectLeftWidth = this.qfzWidth / 2, rectRightWidth = this.qfzWidth - rectLeftWidth;
                // Tests page 1 itself, not startPage; only the left half goes on, at the right
                // edge.
                if (pagen == 1) {//首页只盖左半部分，位于页面右侧
                    Image partImage = Image.getInstance(leftImgb);
                    partImage.scaleToFit(rectLeftWidth, this.qfzHeight);
                    Rectangle pageRect = pdfReader.getPageSize(pagen);
                    if (rotation == 90 || rotation == 270) {
                        this.rect = new Rectangle(pageRect.getHeight() - rectLeftWidth, yDistanceOrigin,
                                pageRect.getHeight(), yDistanceOrigin + this.qfzHeight, rotation);
                    } else {
                        this.rect = new Rectangle(pageRect.getWidth() - rectLeftWidth, yDistanceOrigin,
                                pageRect.getWidth(), yDistanceOrigin + this.qfzHeight, rotation);
                    }
                    this.straddleType = "2";
                    this.sign(pdfReader, pdfStamper, pagen, partImage, this.rect);
                } else if ((this.endPage == 0 && pagen == pdfReader.getNumberOfPages())
                        || (this.endPage != 0 && pagen == this.endPage)) {
                    // The last page of the range gets only the right half, at the left edge, whose
                    // x range does not depend on rotation.
                    Image partImage = Image.getInstance(rightImgb);
                    partImage.scaleToFit(rectRightWidth, this.qfzHeight);
                    this.rect = new Rectangle(0, yDistanceOrigin, rectRightWidth, yDistanceOrigin + this.qfzHeight, rotation);
                    this.straddleType = "3";
                    this.sign(pdfReader, pdfStamper, pagen, partImage, this.rect);
                } else {
                    // Middle pages get the right half at the left edge, except on startPage, and
                    // then the left half at the right edge, so one page's left half and the next
                    // page's right half together make up the full image.
                    if (pagen != this.startPage) {
                        Image partImage = Image.getInstance(rightImgb);
                        partImage.scaleToFit(rectRightWidth, this.qfzHeight);
                        this.rect = new Rectangle(0, yDistanceOrigin, rectRightWidth, yDistanceOrigin + this.qfzHeight, rotation);
                        this.straddleType = "3";
                        this.sign(pdfReader, pdfStamper, pagen, partImage, this.rect);
                    }

                    Image partImage = Image.getInstance(leftImgb);
                    partImage.scaleToFit(rectLeftWidth, this.qfzHeight);
                    Rectangle pageRect = pdfReader.getPageSize(pagen);
                    if (rotation == 90 || rotation == 270) {
                        this.rect = new Rectangle(pageRect.getHeight() - rectLeftWidth, yDistanceOrigin,
                                pageRect.getHeight(), yDistanceOrigin + this.qfzHeight, rotation);
                    } else {
                        this.rect = new Rectangle(pageRect.getWidth() - rectLeftWidth, yDistanceOrigin,
                                pageRect.getWidth(), yDistanceOrigin + this.qfzHeight, rotation);
                    }
                    this.straddleType = "2";
                    this.sign(pdfReader, pdfStamper, pagen, partImage, this.rect);
                }
            }
            // In the two-sided mode step is still 1, because the initialisation that changes it is
            // skipped.
            this.nextPage += this.step;
        }
    }

    /**
     * 对盖章的块进行旋转
     *
     * @param app
     * @param rotation
     */
    protected void rotationApp(PdfTemplate app, int rotation) {
        // Sets a pure rotation matrix with no translation, so content turns about the template
        // origin. The switch uses rotation modulo 360: 450 acts like 90, 360 leaves the matrix
        // unchanged, and -90 or 45 throw.
        if (rotation == 0) {
            return;
        }
        AffineTransform transform = null;
        switch (rotation % 360) {
            case 0:
                break;
            case 90:
                // Maps a point (x, y) to (-y, x).
                transform = new AffineTransform(0, 1, -1, 0, 0, 0);
                break;
            case 180:
                transform = new AffineTransform(-1, 0, 0, -1, 0, 0);
                break;
            case 270:
                transform = new AffineTransform(0, -1, 1, 0, 0, 0);
                break;
            default:
                throw new IllegalArgumentException("not suport the rotation : " + rotation);
        }
        if (transform != null) {
            double[] matrix = new double[6];
            // getMatrix fills m00, m10, m01, m11, m02, m12 in the order setMatrix takes a, b, c,
            // d, e, f.
            transform.getMatrix(matrix);
            app.setMatrix((float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3],
                    (float) matrix[4], (float) matrix[5]);
        }
    }

    /**
     * 盖章区域计算好之后，盖章的操作
     *
     * @param pdfReader
     * @param pdfStamper
     * @param pagen
     * @param image
     * @param rect
     * @throws DocumentException
     */
    protected abstract void sign(PdfReader pdfReader, PdfStamper pdfStamper,
                                 int pagen, Image image, Rectangle rect) throws DocumentException;

    public void addImgText(KGTextInfo textInfo) {
        // Entries accumulate until addText2Img draws them and clears the list.
        if (this.textInfoList == null) {
            this.textInfoList = new ArrayList<KGTextInfo>();
        }
        this.textInfoList.add(textInfo);
    }

    /**
     * 印章图片上添加文字信息，生成新的印章图片，会导致印章尺寸大小改变，
     * 特别是骑缝章盖章定位根据印章图片尺寸改变，而发生盖章错误。
     *
     * @throws IOException
     * @throws DocumentException
     */
    protected void addText2Img() throws IOException, DocumentException {
        if (this.textInfoList != null) {
            //获取原来印章图片信息
            byte[] imgb = this.getImage().getOriginalData();
            ImageIcon imageIcon = new ImageIcon(imgb);
            // TYPE_INT_RGB has no alpha, so transparent parts of the seal turn white once drawn
            // over the white fill.
            BufferedImage bufferedImage = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2D = (Graphics2D) bufferedImage.getGraphics();
            // 加上对本地图片的渲染
            g2D.setBackground(Color.WHITE);
            g2D.fillRect(0, 0, imageIcon.getIconWidth(), imageIcon.getIconHeight());
            g2D.drawImage(imageIcon.getImage(), 0, 0, imageIcon.getImageObserver());
            g2D.dispose();

            float imgWidth = bufferedImage.getWidth();
            float imgHeight = bufferedImage.getHeight();
            // addText may return a different size; the ratios carry that change onto the seal's
            // scaled size. Example: a 200 by 200 image shown at 100 by 100 that grows to 200 by
            // 260 gives ratios 1 and 1.3 and a new size of 100 by 130.
            BufferedImage buffImg = ImageUtils.addText(bufferedImage, this.textInfoList);
            //计算生成的印章图片与原始图片的比例
            float percentW = buffImg.getWidth() / imgWidth;
            float percentH = buffImg.getHeight() / imgHeight;

            //新印章图片的大小
            float width = this.getImage().getScaledWidth() * percentW;
            float height = this.getImage().getScaledHeight() * percentH;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(buffImg, "PNG", byteArrayOutputStream);
            //这样图片是原来比例的，大小通过percentW，percentH记录
            this.setImage(byteArrayOutputStream.toByteArray(), "PNG", (int) width, (int) height);
            //清除掉当前设置的文字,如果继续重复使用此印章会多次添加同样的文字
            this.textInfoList = null;
        }
    }

    public void setAuthOrizeCode(String authOrizeCode) {
        kgElectronicSeal.setAuthOrizeCode(authOrizeCode);
    }

    public void forceValidatePwd() {
        if (kgElectronicSeal != null) {
            kgElectronicSeal.forceValidatePwd();
        }
    }

    public KGQueryByEnum getQueryBy() {
        return kgElectronicSeal.getQueryBy();
    }

    public void setQueryBy(KGQueryByEnum queryBy) {
        kgElectronicSeal.setQueryBy(queryBy);
    }

    /**
     * @param pagesOfNumber PDF页数
     * @param image_width   印章图片的宽度，接口盖章的宽度
     * @param numb          骑缝范围  2<=numb<=32 ，numb取值范围在2到32之间
     * @return
     */
    protected Map<Integer, Integer> getPerPagePercent(int pagesOfNumber, int image_width, int numb) {
        // Returns, for each page index 1..pagesOfNumber, the width of the slice it carries. Pages
        // go in groups of numb, each group splitting the whole width once; because of i % numb,
        // the last page of each group takes element 0.
        if (pagesOfNumber < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数：" + pagesOfNumber);
        }
        if (numb < 2 || numb > 32) {
            throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
        }
        int cow = pagesOfNumber / numb;           //能整除numb的商
        int mod = pagesOfNumber % numb;           //模
        Map<Integer, Integer> map = new HashMap<>(pagesOfNumber);
        int i = 1;//页数
        int k = 1;//第几行元素
        int[] row_width = getRowWidth(image_width, numb);
        //完全整除
        if (mod == 0) {
            for (i = 1; i <= pagesOfNumber; i++) {
                // Example: 6 pages, numb 3 and width 100 give parts [34,33,33], so pages 1 to 6
                // get 33, 33, 34, 33, 33, 34.
                map.put(i, row_width[i % numb]);
            }
        } else if (mod == 1) {
            // A single leftover page would carry a whole seal, so it and the last full group share
            // a numb+1 split: 7 pages with numb 3 give pages 1 to 3 a three-way split and pages 4
            // to 7 a four-way split.
            for (i = 1; i <= ((cow - 1) * numb); i++) {
                map.put(i, row_width[i % numb]);
            }
            //最后多余的1页，与前一组合并按numb+1份切分
            row_width = getRowWidth(image_width, numb + 1);
            k = 1;

            // k modulo the array length makes the tail's last page take element 0, matching the
            // pattern above.
            while (k <= row_width.length && i <= pagesOfNumber) {
                map.put(i, row_width[k % row_width.length]);
                ++i;
                ++k;
            }
        } else {
            //1.将能被numb整除的部分分配到每一页
            for (i = 1; i <= (cow * numb); i++) {
                map.put(i, row_width[i % numb]);
            }
            //将剩余的部分分配剩余的页
            row_width = getRowWidth(image_width, mod);
            k = 1;
            while (k <= row_width.length && i <= pagesOfNumber) {
                map.put(i, row_width[k % row_width.length]);
                ++i;
                ++k;
            }
        }
        return map;
    }

    /**
     * 根据图片宽度，平均切分rowNumber份
     *
     * @param width     被切分的所有区间总长度
     * @param rowNumber 切分的个数
     * @return
     */
    private int[] getRowWidth(int width, int rowNumber) {
        // Splits width into rowNumber integer parts that sum to width: remainder units go to
        // element 0 and then to the last mod-1 elements, so 10 into 4 gives [3,2,2,3] and 100 into
        // 3 gives [34,33,33].
        int per_page_width = width / rowNumber;
        int mod_width = width % rowNumber;
        int[] row_width = new int[rowNumber];
        Arrays.fill(row_width, per_page_width);

        if (mod_width != 0) {
            row_width[0] = row_width[0] + 1;
            int i = rowNumber - 1;
            int j = mod_width - 1;
            while (j > 0) {
                row_width[i] = row_width[i] + 1;
                i--;
                j--;
            }
            return row_width;
        }
        return row_width;
    }

    protected float cm2px() {
        // The constant equals 72 / 2.54 to the precision shown.
        return 28.346456693F;
    }

    protected void saveLog() {
        // Listeners take precedence: with an entity present they all receive it and it is cleared.
        // Otherwise, for a seal whose isSealFromServer is true, the entity is posted to the seal's
        // URL and cleared only in QFZ mode, so in other modes it stays set for any later saveLog
        // call.
        if (this.saveLogListeners.size() > 0 && this.logEntity != null) {
            for (SaveLogListener listener : this.saveLogListeners) {
                listener.saveLog(logEntity);
            }
            this.logEntity = null;
        } else if (kgElectronicSeal != null && kgElectronicSeal.isSealFromServer()) {
            if (this.logEntity != null) {
                KGHttpUtils http = new KGHttpUtils();
                http.setLanguage(getLanguage());
                http.saveLog(kgElectronicSeal.getUrl(), this.logEntity);
                if (this.position == KGPoistionEnum.QFZ) {
                    this.logEntity = null;
                }
            }
        }
    }

    /**
     * 设置日志对象
     *
     * @param documentID
     * @param documentName
     * @param logMemo
     * @param extparam1
     * @param extparam2
     */
    public void saveLog(String documentID, String documentName, String logMemo, String extparam1, String extparam2) {
        // Replaces any pending entity; saveLog(), which after calls, sends it.
        this.logEntity = new LogEntity();
        this.logEntity.setDocumentID(documentID);
        this.logEntity.setDocumentName(documentName);
        this.logEntity.setLogMemo(logMemo);
        this.logEntity.setExtparam1(extparam1);
        this.logEntity.setExtparam2(extparam2);
    }

    public void addSaveLogListener(SaveLogListener listener) {
        // Each registered listener receives the same entity, in registration order.
        this.saveLogListeners.add(listener);
    }

    public void removeSaveLogListener(SaveLogListener listener) {
        this.saveLogListeners.remove(listener);
    }

    public boolean isQfzData() {
        return qfzData;
    }

    public void setQfzData(boolean qfzData) {
        this.qfzData = qfzData;
    }

    public LanguageEnum getLanguage() {
        return kgElectronicSeal.getLanguage();
    }

    public void setLanguage(LanguageEnum language) {
        kgElectronicSeal.setLanguage(language);
    }

    public String getSealSource() {
        return SealSource;
    }

    public void setSealSource(String sealSource) {
        SealSource = sealSource;
    }

    public KGSealTypeEnum getSealType() {
        return kgElectronicSeal.getSealType();
    }

    public void setSealType(KGSealTypeEnum sealType) {
        kgElectronicSeal.setSealType(sealType);
    }

    public Map<Integer, List<QfzSealData>> getQfzSealMap() {
        return qfzSealMap;
    }

    public void setQfzSealMap(Map<Integer, List<QfzSealData>> qfzSealMap) {
        this.qfzSealMap = qfzSealMap;
    }
}
