package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;

import java.io.IOException;

/**
 * 删除文档中的电子印章，支持删除所有印章或只删除最后一个印章
 *
 */
public class DeleteElectronicSeal extends KGExecute {

    private boolean deleteLastOneSeal;
    private boolean sealsDeleted;
    private int straddleCache = -1;//表示没有初始化过

    @Override
    public void execute(PdfReader kgReader, PdfStamper kgStamper, int pageNum)
            throws DocumentException, IOException {
        PdfDictionary page;
        PdfArray annots;
        int removedCount = 0;
        int removedStraddleCount = 0;

        int sealNum = getSealNum(kgReader);
        // Filled once per instance, on the first page call, from the catalog straddle count.
        if (straddleCache == -1) {
            straddleCache = getStraddle(kgReader);
        }

        //如果是删除最后一个印章 且 印章已经删了，则跳过所有页
        if(sealsDeleted)return;

        page = kgReader.getPageN(pageNum);

        annots = page.getAsArray(PdfName.ANNOTS);

        if (annots == null || annots.size() == 0)
            return;

        // Walks backwards so removing index i does not shift entries not yet visited.
        for (int i = annots.size() - 1; i >= 0; i--) {
            PdfDictionary annot = annots.getAsDict(i);
            if (KGElectronicSealName.SEAL.equals(annot
                    .getAsName(PdfName.SUBTYPE))) {//删除普通和骑缝印章
                // A non-null straddle type marks a straddle seal; only those lower the catalog
                // straddle count.
                PdfObject straddleType=readStraddleType(annot);
                if (!deleteLastOneSeal) {//删除所有印章
                    annots.remove(i);
                    removedCount++;//记录删除的印章数
                    if(straddleType!=null){
                        removedStraddleCount++;
                    }
                } else {//删除最后一个印章
                    /**
                     * 只删除编号与文档中最后一个印章（子印章取其父印章）相同的印章，
                     * 如果为骑缝章，还需要删除其他页上的子印章
                     */
                    int fisrtSealNumber= findFirstSealNumber(kgReader);
                    // Matches by object number, so every part of the last straddle seal matches.
                    // The annotation must be an indirect object.
                    if(annot.getIndRef().getNumber() == fisrtSealNumber){
                        annots.remove(i);
                        removedCount++;  //记录删除的印章数
                        if(straddleType!=null){
                            removedStraddleCount++;
                            //删除骑缝章在各页上的子印章
                            parseItemList(kgReader, kgStamper,annot.getAsArray(KGElectronicSealName.CHILDLIST));
                        }
                        sealsDeleted=true;//设置true，表示已经删除印章，将不再处理删除操作
                        // Stops at the first match; nothing else on this page is touched.
                        break;
                    }

                }
            }
        }
        if (removedCount > 0) {
            PdfDictionary root = kgReader.getCatalog();
            // Keeps the count from going negative. For example, a stored count of 1 with 3 seals
            // removed stays 1.
            if (sealNum >= removedCount)
                sealNum = sealNum - removedCount;
            //没印章也需要设置
            root.put(KGElectronicSealName.SEALNUM,
                    new PdfNumber(sealNum));
            // The straddle count changes only when the catalog already holds a nonzero value. For
            // example, 2 with one straddle seal removed becomes 1.
            if(getStraddle(kgReader)!=0)
                if(removedStraddleCount>0)
                    root.put(KGElectronicSealName.STRADDLE,
                            new PdfNumber(getStraddle(kgReader)-removedStraddleCount));

            // Marks the changed array and page so the stamper writes them out.
            kgStamper.markUsed(annots);
            kgStamper.markUsed(page);
        }
    }

    @Override
    public void after(PdfReader kgReader, PdfStamper kgStamper)
            throws DocumentException, IOException {
        // The catalog is marked once after all pages, since execute may have rewritten the seal
        // and straddle counts.
        kgStamper.markUsed(kgReader.getCatalog());
    }

    /**
     * 区分骑缝章类型
     * @param annot
     * @return
     */
    private PdfObject readStraddleType(PdfDictionary annot) {
        // The straddle type may be stored as a number or a string; the number is checked first.
        // Null means an ordinary seal.
        PdfObject pdfObject=annot.getAsNumber(KGElectronicSealName.STRADDLETYPE);
        if(pdfObject==null){
            pdfObject=annot.getAsString(KGElectronicSealName.STRADDLETYPE);
        }
        return pdfObject;
    }

    /**
     * 从最后一页向前查找，返回找到的第一个印章的编号；子印章返回其父印章编号，没有印章返回-1
     * @param kgReader
     * @return
     */
    private int findFirstSealNumber(PdfReader kgReader) {
        int number = -1;
        PdfDictionary page;
        PdfDictionary annot;
        PdfArray annot_s;
        for (int i = kgReader.getNumberOfPages(); i > 0; i--) {//从后向前扫描
            page = kgReader.getPageN(i);
            annot_s = page.getAsArray(PdfName.ANNOTS);
            if (annot_s == null || annot_s.size() == 0)
                continue;
            for (int j = annot_s.size() - 1; j >= 0; j--) {
                annot = annot_s.getAsDict(j);
                if (KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))){
                    // A seal without Parent returns its own number; a child returns its parent's.
                    // All parts of a straddle seal therefore map to one number.
                    if(annot.getAsIndirectObject(PdfName.PARENT)==null){
                        number=annot.getIndRef().getNumber();//普通印章，返回本身
                    }else {
                        number = annot.getAsIndirectObject(PdfName.PARENT).getNumber();//子印章，返回父印章，即根印章
                    }
                    return number;
                }
            }
        }
        return number;
    }

    /**
     * 骑缝章删除子印章处理
     *  子印章列表中成对存放页引用和子印章引用，从对应页的注释中删除该子印章
     * @param kgReader
     * @param kgStamper
     * @param va 子印章列表：页引用, 子印章引用, 页引用, 子印章引用...
     */
    private void parseItemList(PdfReader kgReader, PdfStamper kgStamper,PdfArray va) {

        // Entries come in pairs (page reference, child reference), so the list must have even
        // length.
        for (int i = 0; i < va.size(); i += 2) {
            PdfIndirectReference pa = va.getAsIndirectObject(i);
            PdfIndirectReference ba = va.getAsIndirectObject(i+1);//获取子印章引用
            //获取页及页内印章列表
            PdfDictionary page = (PdfDictionary)PdfReader.getPdfObject(pa);
            PdfArray annots=page.getAsArray(PdfName.ANNOTS);
            PdfDictionary subitem;
            //遍历页中印章列表，删除编号与子印章引用相同的印章
            for (int j = 0; j < annots.size(); j++) {
                subitem=annots.getAsDict(j);
                // Only the first annotation whose object number matches is removed from each page.
                if(subitem.getIndRef().getNumber() == ba.getNumber()){
                    annots.remove(j);
                    break;
                }
            }
            kgStamper.markUsed(annots);
            kgStamper.markUsed(page);

        }
    }

    public boolean isDeleteLastOneSeal() {
        return deleteLastOneSeal;
    }

    public void setDeleteLastOneSeal(boolean deleteLastOneSeal) {
        this.deleteLastOneSeal = deleteLastOneSeal;
    }

    /**
     * Reads a numeric catalog entry; a missing entry reads as 0.
     */
    private int getSealNum(PdfReader reader) {
        PdfName sealNum = KGElectronicSealName.SEALNUM;
        return getCatalogNumber(reader, sealNum);
    }

    private int getStraddle(PdfReader reader) {
        PdfName straddle = KGElectronicSealName.STRADDLE;
        return getCatalogNumber(reader, straddle);
    }

    private int getCatalogNumber(PdfReader reader, PdfName name) {
        PdfDictionary root = reader.getCatalog();
        PdfNumber number = root.getAsNumber(name);
        if (number != null)
            return number.intValue();
        return 0;
    }

}
