/*
 * Base for operations applied page by page to a PDF opened with a PdfReader and PdfStamper.
 * doExecute takes one page number per call, runs a license check unless the subclass's
 * AuthorizationType says hasAuth or, with no such annotation, the class name contains
 * ".customize.", and then calls the subclass's execute only for selected pages. Selection is
 * either a single page, with 0 meaning all, or a sorted page list walked by a cursor; before and
 * after are hooks meant to run once around the page loop.
 */
package com.almetix.pdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.authorization.AuthorizationType;
import com.almetix.authorization.KGLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public abstract class KGExecute {
    protected static final int PAGEN_TYPE_DEFAULT = -1;
    protected static final int PAGEN_TYPE_ARRAY = 1;
    protected int pagenType = PAGEN_TYPE_DEFAULT;
    private int pagen; //默认页码，0表示全部，>0表示特定页码
    protected int[] pagens; //要指定的页码数组

    /**
     * Cursor into pagens kept across doExecute calls; it only moves forward, so array mode expects
     * pages in ascending order and one pass per instance.
     */
    private int pagenIndex = 0;

    protected abstract void execute(PdfReader reader, PdfStamper stamper, int i) throws DocumentException, IOException;

    /**
     * 会在刚开始就执行，且一次性执行。
     */
    protected void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
    }

    /**
     * 会在刚结束就执行，且一次性执行。
     */
    protected void after(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
    }

    protected void doExecute(PdfReader reader, PdfStamper stamper, int i) throws DocumentException, IOException {
        Class<?> aClass = this.getClass();
        String name = aClass.getName();
        AuthorizationType authorizationType = aClass.getAnnotation(AuthorizationType.class);
        if (authorizationType != null) {
            if (!authorizationType.hasAuth()) {
                KGLicense.authorization(name, "doExecute");
            }
        } else {
            //判断是否为 实施方的扩展代码
            boolean notCustomized = name.indexOf(".customize.") == -1;
            if (notCustomized) {
                KGLicense.authorization(name, "doExecute");
            }
        }
        Boolean ret;
        if (pagenType == PAGEN_TYPE_DEFAULT) {
            // In single-page mode, 0 selects every page and any other value only the page equal to
            // it.
            if (getPagen() == 0) {
                ret = Boolean.TRUE;
            } else if (getPagen() == i) {
                ret = Boolean.TRUE;
            } else {
                ret = Boolean.FALSE;
            }
            if (ret) {
                execute(reader, stamper, i);
            }
        } else if (pagenType == PAGEN_TYPE_ARRAY) {
            if (pagens == null || pagenIndex >= pagens.length) {
                //结束
            } else {
                // Skips list entries below the current page, passing over duplicates and pages
                // never visited; with pagens [2,5] and pages 1 to 6, page 2 matches and moves the
                // cursor to 1, pages 3 and 4 do not, and page 5 matches and ends the list.
                while (pagenIndex < pagens.length && pagens[pagenIndex] < i) {
                    pagenIndex++;
                }
                if (pagenIndex < pagens.length && pagens[pagenIndex] == i) {
                    ret = Boolean.TRUE;
                    pagenIndex++;
                } else {
                    ret = Boolean.FALSE;
                }
                if (ret) {
                    execute(reader, stamper, i);
                }
            }
        } else {
            throw new IllegalArgumentException("pagenType 参数有误！");
        }
    }

    public void setKGHummderExecutes(List<KGExecute> kgExecutes) {
    }

    public int getPagen() {
        return pagen;
    }

    public int getPagenType() {
        return pagenType;
    }

    public int[] getPagens() {
        return pagens;
    }

    //设置当前页码类型为单页指定
    public void setPagen(int pagen) {
        pagenType = PAGEN_TYPE_DEFAULT;
        this.pagen = pagen;
    }

    //设置当前页码类型为数组指定
    public void setPagen(int[] pagens) {
        pagenType = PAGEN_TYPE_ARRAY;
        // Sorts the caller's array in place and keeps a reference to it, since the cursor walk
        // needs ascending order.
        Arrays.sort(pagens);
        this.pagens = pagens;
    }

    //设置当前页码类型为String指定
    public void setPagen(String pagen) {
        pagenType = PAGEN_TYPE_ARRAY;
        // A null expression switches to array mode but keeps the previous pagens.
        if (pagen != null) {
            String regex = "[[\\d\\-\\d,]*[\\d,]*[\\d\\-\\d,]*[\\d,]*]*[\\d\\-\\d]*[\\d]+";
            // Expressions not matching the pattern are rejected with an IllegalArgumentException
            // before any parsing.
            if (!Pattern.compile(regex).matcher(pagen).matches()) {
                throw new IllegalArgumentException("设置页码表达式不正确：" + pagen);
            }

            String[] split = pagen.split(",");
            List<Integer> pageList = new ArrayList<Integer>();
            for (String s : split) {
                int i = -1;
                if ((i = s.indexOf('-')) == -1) {
                    pageList.add(Integer.parseInt(s));
                } else {
                    int s1 = Integer.parseInt(s.substring(0, i));
                    int e1 = Integer.parseInt(s.substring(i + 1));
                    int s2;
                    int e2;
                    // Range bounds may come in either order; "5-3" expands to 3, 4 and 5
                    // inclusive.
                    if (s1 > e1) {
                        s2 = e1;
                        e2 = s1;
                    } else {
                        s2 = s1;
                        e2 = e1;
                    }
                    for (int j = s2; j <= e2; j++) {
                        pageList.add(j);
                    }
                }
            }
            pagens = new int[pageList.size()];
            for (int i = 0; i < pageList.size(); i++) {
                pagens[i] = pageList.get(i);
            }
            // Overlapping parts leave duplicates, so "2" and "1-3" together give [1,2,2,3]; the
            // cursor in doExecute skips the repeat.
            Arrays.sort(pagens);
        }
    }

}
