/*
 * Stamps a seal image across consecutive sealed pages by cutting it into vertical slices and
 * placing one slice at the right edge of each page. qfzSign is called once per page, in page
 * order, and keeps its progress in instance fields: sealIndex and cutOffset pick the next slice,
 * cutWidths and scaleWidths hold each slice's source width and on-page width, and yOrigin with
 * upward set the height. Each run of getNumber() slices completes one copy of the seal. The next
 * copy begins on the same page, one seal height lower or higher, alternating between the two.
 */
package com.almetix.pdf.executes.customize;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.img.CutImage;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfElectronicSeal4KG;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PdfElecQfzSkip extends PdfElectronicSeal4KG {

    /**
     * 当前盖章的位置.
     */
    private Rectangle rect = null;

    /**
     * 每页切取的图片宽度
     */
    private Map<Integer, Integer> cutWidths = null;

    /**
     * 每页切图缩放后的宽度
     */
    private Map<Integer, Integer> scaleWidths = null;
    /**
     * 从哪一页开始盖骑缝章..
     */
    private int startPage = 1;

    /**
     * 应该截取第几个图片.
     */
    private int sealIndex = 1;

    /**
     * 当前切图的起始横坐标.
     */
    private int cutOffset = 0;

    /**
     * 切图使用的图片格式.
     */
    private String imageFormat = "GIF";

    /**
     * 开始骑缝章的高度.
     */
    private int yOrigin = -1;

    /**
     * Direction of the next height shift: false lowers yOrigin by one seal height when a copy ends
     * and flips to true, which raises it back next time, so copies alternate between two heights.
     */
    private boolean upward = false;


    public PdfElecQfzSkip(String keyFilePath, int sealIndex,String keyPwd) {
        super(keyFilePath, sealIndex,keyPwd);
    }

    /**
     * 构造函数.
     */
    public PdfElecQfzSkip(String serverUrl, KGServerTypeEnum sealType, String keySn, String password,String sealName) {
        super(serverUrl, sealType, keySn, password,sealName);
    }

    /**
     * 构造函数.
     */
    public PdfElecQfzSkip(String serverUrl, KGServerTypeEnum sealType, String keySn, String password, int serverSealIndex) {
        super(serverUrl, sealType, keySn, password, serverSealIndex);
    }

    @Override
    public Rectangle getRect() {
        return this.rect;
    }

    @Override
    public void setRect(Rectangle rect) {
        this.rect = rect;
    }

    @Override
    public int getStartPage() {
        return startPage;
    }

    @Override
    public void setStartPage(int startPage) {
        // Page numbers are 1-based, so anything below 1 is rejected.
        if (startPage < 1) {
            throw new IllegalArgumentException("startPage 不能小于1.");
        }
        this.startPage = startPage;
    }

    @Override
    public void qfzSign(PdfReader pdfReader, PdfStamper stp, int pageIndex) throws IOException, DocumentException {
        // Every other copy lowers yOrigin by one seal height, so requiring the start height to be
        // at least that height keeps the lowered box at or above zero.
        if (getyDistanceOrigin() < getQfzHeight()) {
            throw new IllegalArgumentException("yDistanceOrigin 不能小于" + getQfzHeight() + ",否则显示不全.");
        }
        // 初始化起始高度:
        if (yOrigin < 0) {
            // -1 marks yOrigin as unset; it takes the configured height only on the first call and
            // afterwards carries the shifts from call to call.
            yOrigin = getyDistanceOrigin();
        }

        // 获取最后一页的页码:
        final int lastPageN = pagens[pagens.length - 1];
        // pagens lists the pages to seal in order; its last entry is where slicing stops, and
        // fewer than two entries are rejected.
        final int indexN = pagens.length;
        if (indexN < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + indexN);
        }
        final int totalWidth = (int) getImage().getWidth();
        // 计算每页切图的宽度和缩放后的宽度:
        if (cutWidths == null) {// 还没计算切割的宽度
            // Widths are computed once. With fewer sealed pages than getNumber(), the image is
            // split into indexN slices. Example: 3 pages, number 4, width 100 gives keys 1, 2, 3
            // widths 33, 33, 34.
            if (indexN < getNumber()){
                cutWidths = getPerPagePercent(indexN, totalWidth, getNumber());
                scaleWidths = getPerPagePercent(indexN, getQfzWidth(), getNumber());
            }else {
                cutWidths = getPerPagePercent(getNumber(), totalWidth, getNumber());
                scaleWidths = getPerPagePercent(getNumber(), getQfzWidth(), getNumber());
            }
        }

        int rotation = pdfReader.getPageRotation(pageIndex);
        // sliceTotalWidth is the slice width in source image pixels; sliceWidth is the width it is
        // scaled to on the page.
        int sliceTotalWidth = cutWidths.get(sealIndex);
        int sliceWidth = scaleWidths.get(sealIndex);
        CutImage cut = new CutImage(getImage().getOriginalData(), imageFormat);
        // 超出图片宽度时从头开始切:
        if (cutOffset + sliceTotalWidth > getImage().getWidth()) {
            cutOffset = 0;
        }

        Image addImg = Image.getInstance(cut.cut(cutOffset, 0, sliceTotalWidth, (int)getImage().getHeight()));
        // scaleToFit keeps the aspect ratio, so the slice fits inside sliceWidth by the seal
        // height.
        addImg.scaleToFit(sliceWidth, getQfzHeight());

        Rectangle pageSize = pdfReader.getPageSize(pageIndex);
        // For pages rotated 90 or 270 degrees the page height is used as the horizontal extent;
        // the box always ends at the right edge and rises one seal height from yOrigin.
        if (rotation == 90 || rotation == 270) {
            rect = new Rectangle(pageSize.getHeight() - sliceWidth, yOrigin, pageSize.getHeight(), yOrigin + getQfzHeight(), rotation);
        } else {
            rect = new Rectangle(pageSize.getWidth() - sliceWidth, yOrigin, pageSize.getWidth(), yOrigin + getQfzHeight(), rotation);
        }

        // The counters advance only after this call, so an exception here leaves them unchanged.
        sign(pdfReader, stp, pageIndex, addImg, rect);

        // On the last sealed page nothing advances, so the seal ends with this slice.
        if (pageIndex != lastPageN) {
            // When this was the last slice of a copy, the same page also receives slice 1 of the
            // next copy at the shifted height. Example, number 3: pages 1 to 3 get slices 1 to 3,
            // page 3 also gets slice 1 of the next copy, and page 4 continues with slice 2.
            if (sealIndex == getNumber()) {
                // 之前的章已经盖完,更新开始盖章的位置.
                sealIndex = 1;
                cutOffset = 0;
                if (upward) {
                    yOrigin += getQfzHeight();
                    upward = false;
                } else {
                    yOrigin -= getQfzHeight();
                    upward = true;
                }

                // Pages left after this one, counted by page number; if fewer than a full copy
                // remain, the new copy is cut into remainingPages + 1 slices so it ends on the
                // last page. Example: number 5 on page 4 of 7 leaves 3, giving 4 slices for pages
                // 4 to 7.
                int remainingPages = lastPageN - pageIndex;
                if (remainingPages < getNumber() && remainingPages > 0) {
                    cutWidths = getPerPagePercent(remainingPages + 1, totalWidth, remainingPages + 1);
                    scaleWidths = getPerPagePercent(remainingPages + 1, getQfzWidth(), remainingPages + 1);
                }

                sliceTotalWidth = cutWidths.get(sealIndex);
                sliceWidth = scaleWidths.get(sealIndex);
                addImg = Image.getInstance(cut.cut(cutOffset, 0, sliceTotalWidth, (int)getImage().getHeight()));
                addImg.scaleToFit(sliceWidth, getQfzHeight());

                if (rotation == 90 || rotation == 270) {
                    rect = new Rectangle(pageSize.getHeight() - sliceWidth, yOrigin, pageSize.getHeight(), yOrigin + getQfzHeight(), rotation);
                } else {
                    rect = new Rectangle(pageSize.getWidth() - sliceWidth, yOrigin, pageSize.getWidth(), yOrigin + getQfzHeight(), rotation);

                }

                sign(pdfReader, stp, pageIndex, addImg, rect);

                // Slice 1 of the new copy was used here, so the next page continues with slice 2
                // starting after it.
                sealIndex++;
                cutOffset += sliceTotalWidth;
            } else {
                // Move to the next slice of the current copy; cutOffset advances by the source
                // width just cut.
                sealIndex++;
                cutOffset += sliceTotalWidth;
            }
        }
    }

    /*
     * 计算每个盖章页应分到的宽度, key 为页序号(从 1 开始).
     */
    protected Map<Integer, Integer> getPerPagePercent(int pagesWithSeal, int totalWidth, int number) {
        // Both counts must be at least 2, and number may not exceed 32.
        if (pagesWithSeal < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数：" + pagesWithSeal);
        }
        if (number < 2 || number > 32) {
            throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
        }

        // Pages are treated as portionSize full copies of number slices, plus a remainder that
        // decides how the tail is split.
        int portionSize = pagesWithSeal / number;
        int remainingPages = pagesWithSeal % number;
        Map<Integer, Integer> perPageWidth = new HashMap<>(pagesWithSeal);

        int page = 1;  // 控制当前页数不超过总数
        // 每一份(共number份)应该分配的宽度
        int[] is = distributePagesEvenly(totalWidth, number);
        if (remainingPages == 0) {
            // 页数正好是份数的整数倍:
            for (int i = 1; i <= pagesWithSeal; i++) {
                // i % number maps the last page of each copy to is[0], which carries the first
                // extra pixel. Example: width 10, number 3 gives is = [4, 3, 3], so pages 1, 2, 3
                // get 3, 3, 4.
                perPageWidth.put(i, is[i % number]);
            }
        } else if (remainingPages == 1) {
            // 多余整数份数的有一个页面:
            for (page = 1; page <= (portionSize - 1) * number; page++) {
                // A single leftover page is folded into the last full copy, which is re-split into
                // number + 1 slices. Example: 7 pages, number 3: pages 1 to 3 use thirds, pages 4
                // to 7 use quarters.
                perPageWidth.put(page, is[page % number]);
            }
            int[] distributedPages = distributePagesEvenly(totalWidth, number + 1);
            for (int i = 1; i <= distributedPages.length && page <= pagesWithSeal; i++) {
                perPageWidth.put(page++, distributedPages[i % distributedPages.length]);
            }
        } else {
            // Two or more leftover pages form a shorter copy of remainingPages slices after the
            // full copies. Example: 5 pages, number 3: pages 1 to 3 use thirds, pages 4 and 5 use
            // halves.
            for (page = 1; page <= portionSize * number; page++) {
                perPageWidth.put(page, is[page % number]);
            }
            int[] distributedPages = distributePagesEvenly(totalWidth, remainingPages);
            for (int i = 1; i <= distributedPages.length && page <= pagesWithSeal; i++) {
                perPageWidth.put(page++, distributedPages[i % distributedPages.length]);
            }
        }
        return perPageWidth;
    }

    /**
     * 按照指定的份数,把数平均分开; 余数分给第一组及从最后一组往前的各组.
     */
    private int[] distributePagesEvenly(int pageNumber, int distributionGroup) {
        // 计算平均分配的基础数量和余数
        int baseAmount = pageNumber / distributionGroup;
        // Example: 11 into 4 groups gives base 2, remainder 3, and [3, 2, 3, 3]; the groups always
        // sum to pageNumber.
        int remainder = pageNumber % distributionGroup;
        // 创建一个数组来存储每组的页次
        int[] basePages = new int[distributionGroup];
        // 初始化所有组为基础数量
        Arrays.fill(basePages, baseAmount);
        // 如果有余数，先给第一组加一，再从最后一组往前依次加一
        if (remainder != 0) {
            // 第一组加一
            basePages[0] += 1;
            // 从最后一组开始
            int currentIndex = distributionGroup - 1;
            // Group 0 has already taken one extra, so remainder - 1 extras remain for the groups
            // counted back from the end.
            int remainingExtras = remainder - 1;
            // 从最后一组开始往前依次加一，直到余数分完
            while (remainingExtras > 0) {
                basePages[currentIndex] += 1;
                currentIndex--; // 向前移动一个位置
                remainingExtras--;
            }
        }
        return basePages;
    }
}
