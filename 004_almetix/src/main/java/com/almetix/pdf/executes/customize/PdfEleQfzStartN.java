/*
 * Places a seam seal whose image is cut into vertical strips, one strip per signing page,
 * alternating between the right and left page edges. qfzSign is called for each page; on the first
 * call it fixes how wide each strip is, both in the image and on the page. Each time the page
 * equals getNextPage(), it cuts the next strip from cutX, scales it, signs it onto the page and
 * advances cutX, sliceIndex and the next page. These fields carry state between calls, so one
 * instance serves one pass over a document. Once the strips reach the image's right edge, cutting
 * restarts at 0 and the seal repeats.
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

/**
 * 自定义N倍切换骑缝章.
 */
public class PdfEleQfzStartN extends PdfElectronicSeal4KG {


    /**
     * Both maps are keyed by 1-based slice index and are built once, on the first qfzSign call.
     * The first holds strip widths in image pixels and the second the matching widths on the page.
     */
    private Map<Integer, Integer> imageWidthPercents = null;
    private Map<Integer, Integer> qfzWidthPercents2 = null;
    private String imageFormat2 = "GIF";

    /**
     * 每页盖章的分片序号
     */
    private int sliceIndex = 1;

    /**
     * 开始切分X坐标
     */
    private int cutX = 0;

    private Rectangle signRectangle;

    /**
     * 页面步进索引，2时代表 0-2-4-6-8的方式下标
     */
    private int pageStep2 = 1;

    public PdfEleQfzStartN(String keyFilePath, int sealIndex, String keyPwd) {
        super(keyFilePath, sealIndex, keyPwd);
    }

    public PdfEleQfzStartN(String serverUrl, KGServerTypeEnum type, String keySn, String password, String sealName) {
        super(serverUrl, type, keySn, password, sealName);
    }

    public PdfEleQfzStartN(String serverUrl, KGServerTypeEnum type, String keySn, String password, int serverSealIndex) {
        super(serverUrl, type, keySn, password, serverSealIndex);
    }

    @Override
    public void qfzSign(PdfReader reader, PdfStamper stamper, int i) throws IOException, DocumentException {
        // Counts pages from the start page and drops one when the count is odd; for example, 7
        // pages from page 1 gives 6 slices, and the last page gets none.
        int pages = reader.getNumberOfPages() - getStartPage() + 1;
        if ((pages % 2) != 0) {
            pages -= 1;
        }
        if (pages < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + pages);
        }
        if (imageWidthPercents == null) {
            imageWidthPercents = getPerPagePercent(pages, (int) getImage().getWidth(), getNumber());
            qfzWidthPercents2 = getPerPagePercent(pages, getQfzWidth(), getNumber());
        }
        if (i == getNextPage() && sliceIndex <= pages) {
            int sliceWidth = imageWidthPercents.get(sliceIndex);
            int perWidth2 = qfzWidthPercents2.get(sliceIndex);
            CutImage cutImageUtil = new CutImage(getImage().getOriginalData(), imageFormat2);
            // 宽度不足的情况下，置为0
            if ((cutX + sliceWidth) > getImage().getWidth()) {
                cutX = 0;
            }
            Image imageBlock = Image.getInstance(cutImageUtil.cut(cutX, 0, sliceWidth, (int) getImage().getHeight()));
            // scaleToFit keeps the strip's aspect ratio within this slice's page width and the
            // seal height.
            imageBlock.scaleToFit(perWidth2, getQfzHeight());
            Rectangle rect = reader.getPageSize(i);
            // Pages that are odd relative to the start page get the strip flush with the right
            // edge, and even ones flush with the left. Both start at getyDistanceOrigin() and are
            // getQfzHeight() high.
            if ((i - getStartPage() + 1) % 2 != 0) {
                signRectangle = new Rectangle(rect.getWidth() - perWidth2, getyDistanceOrigin(), rect.getWidth(), getyDistanceOrigin() + getQfzHeight());
            } else {
                signRectangle = new Rectangle(0f, getyDistanceOrigin(), perWidth2, getyDistanceOrigin() + getQfzHeight());
            }
            sign(reader, stamper, i, imageBlock, signRectangle);
            cutX = cutX + sliceWidth;
            sliceIndex++;
            setNextPage(getNextPage() + pageStep2);
        }
    }

    /**
     * Maps each page to a strip width so that every group of average pages shares the full width.
     * With 6 pages, average 3 and width 100, the parts are [34,33,33] and pages 1 to 6 get
     * 33,33,34,33,33,34. When one page is left over, the last full group and that page share
     * average+1 parts. When two or more are left, they form their own group of mod parts.
     */
    protected Map<Integer, Integer> getPerPagePercent(int pageCount, int picWidth, int average) { // 按百分比切分
        if (pageCount < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数：" + pageCount);
        }
        if (average < 2 || average > 32) {
            throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
        }
        int percent = pageCount / average;
        int mod = pageCount % average;
        Map<Integer, Integer> map = new HashMap<Integer, Integer>(pageCount);
        int tempIndex = 0;
        int[] perPercent = distributePagesEvenly(picWidth, average);
        if (mod == 0) { // 整除的情况
            for (int i = 1; i <= pageCount; i++) {
                map.put(i, perPercent[i % average]);
            }
        } else if (mod == 1) { // 余1页的情况
            for (int i = 1; i <= (percent - 1) * average; i++) { // 1~被平均后的页数
                map.put(i, perPercent[i % average]);
                tempIndex = i;
            }
            int[] perPercent2 = distributePagesEvenly(picWidth, average + 1);
            for (int j = 1; j <= perPercent2.length; j++) { // 前面切分后剩下的页数处理，这些页数都是从1开始处理
                if (tempIndex + 1 <= pageCount) {
                    tempIndex++;
                } else {
                    break;
                }
                map.put(tempIndex, perPercent2[j % perPercent2.length]);
            }
        } else { // 余数为2到N-1页的情况
            for (int i = 1; i <= percent * average; i++) { // 1~被平均后的页数
                map.put(i,perPercent[i % average]);
                tempIndex = i;
            }
            int[] perPercent2 = distributePagesEvenly(picWidth, mod);
            for (int j = 1; j <= perPercent2.length; j++) { // 前面切分后剩下的页数处理，这些页数都是从1开始处理
                if (tempIndex + 1 <= pageCount) {
                    tempIndex++;
                } else {
                    break;
                }
                map.put(tempIndex, perPercent2[j % perPercent2.length]);
            }
        }
        return map;
    }

    /**
     * Splits a total into average whole parts that add up to it. The first part takes one unit of
     * the remainder, and the rest go to the last parts counting down; for example, 100 into 6
     * gives [17,16,16,17,17,17].
     */
    private int[] distributePagesEvenly(int numPages, int average) {
        int basePages = numPages / average; // 每组基础页数
        int remainder = numPages % average; // 剩余页数

        int[] groups = new int[average];
        Arrays.fill(groups, basePages);
        if (remainder != 0) {
            groups[0]++;
            int remainder2 = remainder - 1;
            int offset = average - 1;
            for (int i = remainder2; i > 0; i--) {
                groups[offset] = groups[offset] + 1;
                offset--;
            }
        }
        return groups;
    }
}
