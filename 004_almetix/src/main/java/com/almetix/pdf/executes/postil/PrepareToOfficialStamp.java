/*
 * Stamps a PDF with electronic seals in one of two modes, both taking the seal image and owner
 * details from a seal service at serverAddress. In annotation mode, before() scans every page for
 * annotations of subtype prepareStamp, strips them all from the page and keeps those whose decoded
 * flag reads "false". execute() then places one seal inside each kept annotation's rectangle. In
 * riding-seal mode, chosen when stampParam is set to anything but "NoQFZ", execute() skips the
 * annotations and qfzSign() cuts the seal image into vertical slices placed at the right edge of
 * successive pages. Slice widths, the next page and the image offset live in fields across calls,
 * so the code expects one instance to receive the per-page calls in page order starting from page
 * 1.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.authorization.AuthorizationType;
import com.almetix.encrypt.KGBase64;
import com.almetix.img.CutImage;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.signinter.DigitalSignatureByServer;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * 根据文档中预置的签章注解自动签章，或按签印参数加盖骑缝章。
 */
@AuthorizationType(hasAuth = true)
public class PrepareToOfficialStamp extends PdfElectronicSeal {
    /**
     * Address passed to every seal lookup and to the server-side signer built when sigType is 1.
     */
    private String serverAddress;
    /**
     * 1 adds a server-side digital signature after each seal, 2 adds one built from certStream and
     * certPassword, and any other value adds none.
     */
    private int sigType = 0;
    private String certPassword;
    private InputStream certStream;
    // 用来保存页面包含的自定义签章注解字典
    private Map<Integer, List<PdfDictionary>> stampAnnotsByPage;
    // 电子印章服务
    private KGPdfElectronicSig electronicSig;
    /**
     * 骑缝章 每页电子印章显示宽度
     */
    private Map<Integer, Integer> perPageDisplayWidths;
    /**
     * 骑缝章 下一个电子印章将要添加的页码:开始页码，然后按step更新
     */
    private int nextSignPage = 1;
    /**
     * 骑缝章 电子印章添加页码更新步骤
     */
    private int step3 = 1;
    /**
     * 骑缝章 起始页码
     */
    private int startPage3 = 1;
    /**
     * 骑缝章 每页从电子印章图片中截取的宽度
     */
    private Map<Integer, Integer> perPageWidths;
    /**
     * 骑缝章 下一个电子印章在电子印章图片中的X坐标，每次添加一个电子印章，该值会增加，且为上一个添加电子印章的宽度
     */
    private int cutOffsetX;
    /**
     * 印章位置坐标
     */
    private Rectangle sealRect;
    /**
     * 骑缝章 签印信息
     */
    private String stampParam;
    /**
     * 骑缝章 电子印章图像值格式
     */
    private String imgFormat = "GIF";
    /**
     * 骑缝章 电子印章宽度
     */
    private int sealWidthPx;
    /**
     * 骑缝章 印章位置偏移Y
     */
    private int offsetY;
    /**
     * 骑缝章 电子印章图像部位
     */
    private int pieceIndex = 0;
    /**
     * 骑缝章 印章的显示宽度
     */
    private int imgWidth;
    /**
     * 骑缝章 印章的高度
     */
    private int sealHeight;
    /**
     * 骑缝章 截止页码
     */
    private int endPage2 = 0;
    /**
     * 骑缝章 签章方式：全部页面，奇数页面，偶数页面
     */
    private String pageMode;
    /**
     * 骑缝章 首页印章占比
     */
    private double ratio2 = 0.5;
    /**
     * 骑缝章 - 间隔
     */
    private int pageGap;

    /**
     * 骑缝章 电子印章图片
     */
    private Image sealImage;

    public PrepareToOfficialStamp(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getStampParam() {
        return stampParam;
    }

    public void setStampParam(String stampParam) {
        this.stampParam = stampParam;
    }

    public void setSigType(int sigType) {
        this.sigType = sigType;
    }

    /**
     * Also switches sigType to 2, so a later setSigType call can override this choice.
     */
    public void setCertMsg(InputStream certStream, String certPassword) {
        this.sigType = 2;
        this.certStream = certStream;
        this.certPassword = certPassword;
    }

    @Override
    protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
        int pages = reader.getNumberOfPages(); // 获取pdf页数

        // 得到每一页上包含的自定义签章注解字典，相当于一个Map结构，key为页码，值是page中所有自定义注解字典集合
        stampAnnotsByPage = new HashMap<Integer, List<PdfDictionary>>();
        // Reader pages are 1-based, hence getPageN(i + 1) and the map key i + 1; a page with no
        // /Annots array gets no map entry at all.
        for (int i = 0; i < pages; i++) {
            // 用来保存某页待签章的注解
            List<PdfDictionary> sparateAnnots = new ArrayList<PdfDictionary>();
            PdfDictionary pageDic = reader.getPageN(i + 1);
            PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
            if (annots != null) {
                // Walks backwards so that annots.remove(j) only shifts entries already visited;
                // the kept list therefore holds annotations in reverse page order.
                for (int j = annots.size() - 1; j >= 0; j--) {
                    PdfDictionary annot = annots.getAsDict(j);
                    if (annot != null) {
                        PdfName subType = annot.getAsName(PdfName.SUBTYPE);
                        // Every annotation of this subtype is removed from the page whatever its
                        // flag, and only those whose flag reads exactly "false" are queued for
                        // signing.
                        if (subType != null && subType.equals(new PdfName("prepareStamp"))) {
                            PdfString string = annot.getAsString(new PdfName("AnnotExtParam"));
                            if (string != null) {
                                KGBase64 kgBase64 = new KGBase64();
                                // The decoded text is a semicolon-separated list of key:value
                                // pairs read by position, and getFlag takes the value of the first
                                // pair.
                                byte[] decode = kgBase64.decode(string.toString());
                                String s = new String(decode, "UTF-8");
                                String flag = getFlag(s);
                                if (flag.equals("false")) {// 未签章执行
                                    sparateAnnots.add(annot);
                                    annots.remove(j);// 删除页面上的自定义批注
                                } else {
                                    annots.remove(j);// 删除页面上的自定义批注
                                }
                            } else {
                                annots.remove(j);// 删除页面上的自定义批注
                            }
                        }
                    }
                }
                stampAnnotsByPage.put(i + 1, sparateAnnots);
            }
        }
        // The superclass runs only after the annotations are removed, so it sees the pages without
        // them.
        super.before(reader, stamper);
    }

    @Override
    public void execute(PdfReader reader, PdfStamper stamper, int pageNum) throws DocumentException, IOException {
        // A riding-seal parameter takes over the whole call, so annotation seals are never applied
        // in the same run.
        if (stampParam != null && !stampParam.equals("NoQFZ")) {
            qfzSign(reader, stamper, pageNum, stampParam);
            return;
        }
        List<PdfDictionary> annots = stampAnnotsByPage.get(pageNum);
        // Pages that had no annotation array in before() have no entry and get no seal.
        if (annots == null) {
            return;
        }
        for (int i = 0; i < annots.size(); i++) {
            PdfDictionary pd = annots.get(i);
            PdfString string = pd.getAsString(new PdfName("AnnotExtParam"));
            // Only annotations that carried AnnotExtParam were kept in before(), so the string is
            // present here.
            String paramStr = string.toString();
            KGBase64 kgBase64 = new KGBase64();
            String s = new String(kgBase64.decode(paramStr), "UTF-8");
            String certSN = getCertSn(s);
            String sealKeySN = getSealKeyId(s);
            int pageRotation = reader.getPageRotation(pageNum);
            com.BriviLin.text.Rectangle pageSize = reader.getPageSize(pageNum);
            float pageH = pageSize.getHeight();
            float pageW = pageSize.getWidth();
            PdfArray arrays = pd.getAsArray(PdfName.RECT);
            float recLeft = arrays.getAsNumber(0).floatValue();
            float recBottom = arrays.getAsNumber(1).floatValue();
            float recRight = arrays.getAsNumber(2).floatValue();
            float recTop = arrays.getAsNumber(3).floatValue();
            float x = 0;
            float y = 0;
            float x2 = 0;
            float y2 = 0;

            // Maps the annotation rectangle into the rotated page's frame using the page size
            // pageW by pageH as read. Example with rotation 90, pageW 600 and /Rect [100 200 150
            // 260]: x = 200, y = 600 - 150 = 450, x2 = 260, y2 = 600 - 100 = 500. A rotation other
            // than 0, 90, 180 or 270 leaves all four at 0.
            if (pageRotation == 0) {
                x = recLeft;
                y = recBottom;
                x2 = recRight;
                y2 = recTop;
            } else if (pageRotation == 90) {
                x = recBottom;
                y = pageW - recRight;
                x2 = recTop;
                y2 = pageW - recLeft;
            } else if (pageRotation == 180) {
                x = pageW - recRight;
                y = pageH - recTop;
                x2 = pageW - recLeft;
                y2 = pageH - recBottom;
            } else if (pageRotation == 270) {
                x = pageH - recTop;
                y = recLeft;
                x2 = pageH - recBottom;
                y2 = recRight;
            }
            sealRect = new com.BriviLin.text.Rectangle(x, y, x2, y2, pageRotation);

            SealInformation sealInformation = new KGElectronicSeal(serverAddress, KGServerTypeEnum.AUTO,
                    certSN, null, sealKeySN).getSeal();
            // Drops the first character of the extension string before passing it on as the image
            // type.
            String picType = sealInformation.getImgFileExt().substring(1);
            setSealMsg(sealInformation.getKeySN(), sealInformation.getImgUnitName(),
                    sealInformation.getImgUserName(), sealInformation.getSignSN(), sealInformation.getImgSignName());
            // The seal image is sized to the rectangle, with fractional points truncated to whole
            // units.
            super.setImage(sealInformation.getImgValue(), picType, (int) sealRect.getWidth(),
                    (int) sealRect.getHeight());
            super.setRect(sealRect);
            // Marks this placement as an ordinary seal rather than a riding-seal slice before the
            // superclass places it.
            super.setQfzData(false);
            // A new server signer is built for each seal, while sigType 2 reuses one electronicSig
            // instance and loads the same certStream into it each time.
            if (sigType == 1) {// 数字签名
                KGPdfElectronicSig pdfElectronicSig = new KGPdfElectronicSig();
                pdfElectronicSig.setCertMsg(new DigitalSignatureByServer(serverAddress, certSN));
                addExtraExecute(pdfElectronicSig);
            } else if (sigType == 2) {
                if (electronicSig == null) {
                    electronicSig = new KGPdfElectronicSig();
                }
                electronicSig.setCertMsg(certStream, certPassword);
                addExtraExecute(electronicSig);
            }
            // Runs the superclass placement once per annotation, so a page with three kept
            // annotations is stamped three times.
            super.execute(reader, stamper, pageNum);
        }
    }

    @Override
    public void after(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
        super.after(reader, stamper);
    }

    /**
     * An entry without a colon makes the [1] lookup throw ArrayIndexOutOfBoundsException, and a
     * missing field does the same in every getter below.
     */
    private String getFlag(String property) {
        String[] s1 = property.split(";");
        String[] flag = s1[0].split(":");
        return flag[1];
    }

    private String getSealKeyId(String property) {
        String[] s1 = property.split(";");
        String[] SealId = s1[1].split(":");
        return SealId[1];
    }

    private String getCertSn(String property) {
        String[] s1 = property.split(";");
        String[] CertSn = s1[2].split(":");
        return CertSn[1];
    }

    /**
     * Fields four to twelve of the same list are read only by the riding-seal path: start page,
     * end page, page mode, seal width, offset Y, ratio, image width, seal height and page gap.
     */
    private String getStartPage2(String property) {
        String[] s1 = property.split(";");
        String[] StartPage2 = s1[3].split(":");
        return StartPage2[1];
    }

    private String getEndPage2(String property) {
        String[] s1 = property.split(";");
        String[] EndPage2 = s1[4].split(":");
        return EndPage2[1];
    }

    private String getPageMode(String property) {
        String[] s1 = property.split(";");
        String[] pageMode = s1[5].split(":");
        return pageMode[1];
    }

    private String getSealWidth(String property) {
        String[] s1 = property.split(";");
        String[] sealWidth = s1[6].split(":");
        return sealWidth[1];
    }

    private String getOffsetY(String property) {
        String[] s1 = property.split(";");
        String[] offsetY = s1[7].split(":");
        return offsetY[1];
    }

    private String getRatio(String property) {
        String[] s1 = property.split(";");
        String[] ratio = s1[8].split(":");
        return ratio[1];
    }

    private String getImgWidth(String property) {
        String[] s1 = property.split(";");
        String[] imgWidth = s1[9].split(":");
        return imgWidth[1];
    }

    private String getSealHeight(String property) {
        String[] s1 = property.split(";");
        String[] sealHeight = s1[10].split(":");
        return sealHeight[1];
    }

    private String getPageGap(String property) {
        String[] s1 = property.split(";");
        String[] pageGap = s1[11].split(":");
        return pageGap[1];
    }

    /**
     * 按签印参数加盖骑缝章
     */
    public void qfzSign(PdfReader reader, PdfStamper stamper, int pageNum, String s)
            throws IOException, DocumentException {
        // Each call re-parses every setting and fetches the seal again, so the values stay the
        // same only as long as stampParam does.
        String certSN = getCertSn(s);
        String sealKeySN = getSealKeyId(s);
        startPage3 = Integer.valueOf(getStartPage2(s));
        endPage2 = Integer.valueOf(getEndPage2(s));
        pageMode = getPageMode(s);
        ratio2 = Double.valueOf(getRatio(s));
        offsetY = Integer.valueOf(getOffsetY(s));
        sealWidthPx = Integer.valueOf(getSealWidth(s));
        // Image width and seal height accept decimal text and are truncated, so "120.9" gives 120.
        imgWidth = (Double.valueOf(getImgWidth(s))).intValue();
        sealHeight = (Double.valueOf(getSealHeight(s))).intValue();
        pageGap = Integer.valueOf(getPageGap(s));
        SealInformation sealInformation = new KGElectronicSeal(serverAddress, KGServerTypeEnum.AUTO, certSN, null, sealKeySN)
                .getSeal();
        setSealMsg(sealInformation.getKeySN(), sealInformation.getImgUnitName(),
                sealInformation.getImgUserName(), sealInformation.getSignSN(), sealInformation.getImgSignName());

        sealImage = Image.getInstance(sealInformation.getImgValue());
        imgFormat = detectImageType(sealInformation.getImgValue());
        // Page 1 resets the slice schedule to the start page, and calls for later pages rely on
        // that reset having happened.
        if (pageNum == 1) {// 骑缝章起始页
            nextSignPage = startPage3;
        }

        // The first-page share must lie between 0.04 and 0.97 inclusive; otherwise every call
        // fails before anything is placed.
        if(ratio2 < 0.04 || ratio2 > 0.97 ) {
            throw new IllegalArgumentException("请调整设置的印章首页占比范围在0.04到0.97之间！");
        } 

        // An end page of 0 means the last page of the document.
        if (endPage2 > reader.getNumberOfPages()) {
            throw new IllegalArgumentException("设置的截止页超出文档的总页数，文档的总页数为：" + reader.getNumberOfPages());
        }
        // Example: a 7-page document with start 2 and end 0 gives coverPages = 7 - 2 + 1 = 6.
        int coverPages = 0;
        if (endPage2 != 0)
            coverPages = endPage2 - startPage3 + 1;
        else
            coverPages = reader.getNumberOfPages() - startPage3 + 1;

        // Fewer than two pages cannot split the seal, so this throws, including when the start
        // page lies past the end.
        if (coverPages < 2)
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + coverPages);

        // 盖章页数，即分份数
        if (perPageWidths == null) {
            if (!pageMode.equals("allPage")) {
                step3 = 2;
                if (pageMode.equals("oddPage")) {
                    if (coverPages % 2 == 1)
                        coverPages = coverPages / 2 + 1;
                    else
                        coverPages = coverPages / 2;
                } else {
                    coverPages = coverPages / 2;
                    nextSignPage = nextSignPage + 1;
                }
            }
            // The first list slices the source image in pixels and the second gives each slice's
            // displayed width from imgWidth; both are indexed by pieceIndex.
            perPageWidths = getPerPagePercent(coverPages, (int) sealImage.getWidth(), sealWidthPx, ratio2, pageGap);
            perPageDisplayWidths = getPerPagePercent(coverPages, imgWidth, sealWidthPx, ratio2, pageGap);
        }

        int rotation = reader.getPageRotation(pageNum);
        // Pages between scheduled ones fall through without a seal.
        if (pageNum == nextSignPage) {
            // Past the end page nothing is placed and the schedule stops advancing.
            if (endPage2 != 0 && pageNum > endPage2) {
                return;
            }
            // 截取宽度
            int ww = perPageWidths.get(pieceIndex);
            int showWidth = perPageDisplayWidths.get(pieceIndex);
            // 剪切图片操作对象
            CutImage cutImage = new CutImage(sealImage.getOriginalData(), imgFormat);
            // Wraps back to the image's left edge when the next slice would run past its right
            // edge. Example: image width 200, offset 160 and slice 60 restart at 0.
            if (cutOffsetX + ww > sealImage.getWidth()) {
                cutOffsetX = 0;
            }
            Image img1 = Image.getInstance(cutImage.cut(cutOffsetX, 0, ww, (int) sealImage.getHeight()));
            // Scales the slice to fit within showWidth by sealHeight while keeping its
            // proportions.
            img1.scaleToFit(showWidth, sealHeight);

            Rectangle pageSize = reader.getPageSize(pageNum);
            // The seal rectangle sits against the page's right edge, and for rotation 90 or 270
            // the page height serves as the visible width. Example: width 595, showWidth 40,
            // offsetY 300 and sealHeight 120 give (555, 300) to (595, 420).
            if (rotation != 90 && rotation != 270) {
                sealRect = new Rectangle(pageSize.getWidth() - showWidth, offsetY, pageSize.getWidth(),
                        offsetY + sealHeight, rotation);
            } else {
                sealRect = new Rectangle(pageSize.getHeight() - showWidth, offsetY, pageSize.getHeight(),
                        offsetY + sealHeight, rotation);
            }
            sign(reader, stamper, pageNum, img1, sealRect);

            // The signing options match those in execute and are attached after each slice.
            if (sigType == 1) {// 数字签名
                KGPdfElectronicSig pdfElectronicSig = new KGPdfElectronicSig();
                pdfElectronicSig.setCertMsg(new DigitalSignatureByServer(serverAddress, certSN));
                addExtraExecute(pdfElectronicSig);
            } else if (sigType == 2) {
                if (electronicSig == null) {
                    electronicSig = new KGPdfElectronicSig();
                }
                electronicSig.setCertMsg(certStream, certPassword);
                addExtraExecute(electronicSig);
            }
            // The slice offset, slice index and next scheduled page advance only after a slice has
            // been placed.
            cutOffsetX += ww;
            pieceIndex++;
            nextSignPage = nextSignPage + step3;
        }
    }

    /**
     * Asks ImageIO for every reader that recognises the bytes and maps the JDK's GIF, JPEG, PNG
     * and BMP readers to a format name; if several match, the last one in iteration order wins.
     */
    private String detectImageType(byte[] imgData) throws IOException {
        ByteArrayInputStream bais = null;
        MemoryCacheImageInputStream mcis = null;
        String format = "";
        try {
            bais = new ByteArrayInputStream(imgData);
            mcis = new MemoryCacheImageInputStream(bais);

            Iterator<ImageReader> itr = ImageIO.getImageReaders(mcis);
            while (itr.hasNext()) {
                ImageReader reader = itr.next();
                if (reader instanceof GIFImageReader) {
                    format = "GIF";
                } else if (reader instanceof JPEGImageReader) {
                    format = "JPG";
                } else if (reader instanceof PNGImageReader) {
                    format = "PNG";
                } else if (reader instanceof BMPImageReader) {
                    format = "BMP";
                }
            }
        } finally {
            // With no match, this throws IllegalArgumentException from the finally block, which
            // also replaces any exception raised in the try block.
            if (format.equals("")) {
                throw new IllegalArgumentException("图片解析出错，不支持除GIF,JPG,PNG,BMP以外的图片！");
            } else {
                if (bais != null) {
                    try {
                        // Close failures are ignored, so they never hide a detected format.
                        bais.close();
                    } catch (IOException ix) {
                    }
                }
                if (mcis != null) {
                    try {
                        mcis.close();
                    } catch (IOException ix) {
                    }

                }
            }
        }
        return format;
    }
}
