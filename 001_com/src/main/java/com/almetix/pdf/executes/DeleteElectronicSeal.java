/*
 * Removes electronic seal annotations (those whose Subtype equals KGElectronicSealName.SEAL) from
 * pages, and keeps the catalog's seal count and straddle count entries in step. execute runs once
 * per page. By default it strips every seal on that page. With deleteLastOneSeal set, it removes
 * only the annotation whose reference number getLastOneSealRefNum reports. For a straddle seal it
 * also removes the child annotations named in that seal's child list on other pages. hasDeleteLast
 * and straddleNum persist across the page calls of one instance, and after marks the catalog used
 * so the stamper writes out the updated counts.
 */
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

public class DeleteElectronicSeal extends KGExecute {

    /**
     * When false, execute clears all seals on each page it is called for; when true, only the
     * document's last seal is removed, and only once.
     */
    private boolean deleteLastOneSeal;
    /**
     * Set after the last seal has been removed and never cleared here, so every later execute call
     * on this instance returns before touching its page.
     */
    private boolean hasDeleteLast;
    /**
     * -1 means the catalog's straddle count has not been read yet; it is read on the first execute
     * call only.
     */
    private int straddleNum=-1;

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {

        // Read fresh from the catalog on each call, so it already reflects counts written back by
        // earlier page calls.
        int numb = getSealNum(pdfReader);
        if(straddleNum == -1){
         straddleNum = getStraddleNum(pdfReader);
        }
        if(hasDeleteLast)return;
        PdfDictionary page = pdfReader.getPageN(pagen);
        PdfArray annots = page.getAsArray(PdfName.ANNOTS);
        if(annots == null || annots.size()==0){
            return;
        }

        int delSealNumb = 0;
        int delStraddleNum = 0;
        // Walks backwards so that removing index i leaves the indexes still to be visited
        // unchanged.
        for(int i = annots.size() - 1;i >= 0;i--){
            PdfDictionary annot = annots.getAsDict(i);
            if(KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))){
                // The straddle marker may be stored as a number or as a string; null marks an
                // ordinary seal.
                PdfObject straddletype =  getStraddleType(annot);
                if(!deleteLastOneSeal){
                    //清除指定页所有印章
                    annots.remove(i);
                    delSealNumb++;
                    if(straddletype!=null){
                        delStraddleNum++;
                    }
                }else{
                    //根据文本模式唯一标记删除文档最后一个印章
                    int lastOneSealRefNum = getLastOneSealRefNum(pdfReader);
                    if(annot.getIndRef().getNumber() == lastOneSealRefNum){
                        annots.remove(i);
                        delSealNumb++;
                        if(straddletype!=null){
                            //骑缝章需同时删除其他页上的子印章
                            PdfArray childlist = annot.getAsArray(KGElectronicSealName.CHILDLIST);
                            deleteChildlist(pdfReader,pdfStamper,childlist);
                        }
                        hasDeleteLast = true;
                        break;
                    }
                }

            }
        }


        if(delSealNumb>0){
            PdfDictionary root = pdfReader.getCatalog();
            // Keeps the count from going negative: with 5 recorded and 2 removed the entry becomes
            // 3, but with 1 recorded and 3 removed it is written back unchanged as 1.
            if(numb>=delSealNumb){
                numb -= delSealNumb;
            }

            root.put(KGElectronicSealName.SEALNUM, new PdfNumber(numb));

            // delStraddleNum only grows in delete-all mode, so the straddle entry changes only
            // there; for example, 4 recorded and 1 removed gives 3.
            if(getStraddleNum(pdfReader)!=0 && delStraddleNum>0){
                root.put(KGElectronicSealName.STRADDLE, new PdfNumber((getStraddleNum(pdfReader)-delStraddleNum)));
            }

            // Marks the edited array and page so the stamper writes them out again.
            pdfStamper.markUsed(annots);
            pdfStamper.markUsed(page);

        }


    }

    @Override
    public void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        pdfStamper.markUsed(pdfReader.getCatalog());
    }

    private PdfObject getStraddleType(PdfDictionary annot){
        //骑缝章标记
        PdfObject straddletype = annot.getAsNumber(KGElectronicSealName.STRADDLETYPE);
        if(straddletype == null){
            straddletype = annot.getAsString(KGElectronicSealName.STRADDLETYPE);
        }
        return straddletype;
    }

    /**
     * Scans pages from last to first, and each page's annotations from last to first, returning at
     * the first seal found; the last seal in page and array order wins, and -1 means the document
     * has no seal.
     */
    private int getLastOneSealRefNum(PdfReader pdfReader){
        for(int i = pdfReader.getNumberOfPages();i>0;i--){
            PdfDictionary page = pdfReader.getPageN(i);

            PdfArray annots = page.getAsArray(PdfName.ANNOTS);
            if(annots == null || annots.size()==0){
                continue;
            }

            for(int j = annots.size() - 1;j >= 0;j--){
                PdfDictionary annot = annots.getAsDict(j);
                if(KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))){
                    int lastOneSealRefNum = -1;
                    if(annot.getAsIndirectObject(PdfName.PARENT) == null){
                        lastOneSealRefNum = annot.getIndRef().getNumber();
                    }else{
                        lastOneSealRefNum = annot.getAsIndirectObject(PdfName.PARENT).getNumber();
                    }
                    return lastOneSealRefNum;
                }
            }
        }
        return -1;
    }
    /**
     * childlist holds pairs: an even index is a page reference and the next odd index is the child
     * annotation's reference. On each listed page, the first annotation with that reference number
     * is removed.
     */
    private void deleteChildlist(PdfReader pdfReader,PdfStamper pdfStamper,PdfArray childlist){
        for(int i=0;i<childlist.size();i = i + 2){
            PdfIndirectReference pageRef = childlist.getAsIndirectObject(i);
            PdfIndirectReference annotRef = childlist.getAsIndirectObject(i + 1);
            PdfDictionary pageDic = (PdfDictionary)PdfReader.getPdfObject(pageRef);
            PdfArray annots = pageDic.getAsArray(PdfName.ANNOTS);
            for(int idx = 0;idx < annots.size();idx++){
                PdfDictionary _annot = annots.getAsDict(idx);
                if(_annot.getIndRef().getNumber() == annotRef.getNumber()){
                    annots.remove(idx);
                    break;
                }
            }

            pdfStamper.markUsed(annots);
            pdfStamper.markUsed(pageDic);
        }
    }

    public boolean isDeleteLastOneSeal() {
        return deleteLastOneSeal;
    }

    public void setDeleteLastOneSeal(boolean deleteLastOneSeal) {
        this.deleteLastOneSeal = deleteLastOneSeal;
    }

    /**
     * 印章数量
     */
    private int getSealNum(PdfReader pdfReader){
        return getStraddleNum(pdfReader,KGElectronicSealName.SEALNUM);
    }

    /**
     * 骑缝章数量
     */
    private int getStraddleNum(PdfReader pdfReader){
        return getStraddleNum(pdfReader,KGElectronicSealName.STRADDLE);
    }

    /**
     * Reads an integer entry from the catalog, giving 0 when the entry is absent or is not a
     * number.
     */
    private int getStraddleNum(PdfReader pdfReader,PdfName name){
        PdfNumber pdfNumber = pdfReader.getCatalog().getAsNumber(name);
        if(pdfNumber!=null){
            return pdfNumber.intValue();
        }
        return 0;
    }


}
