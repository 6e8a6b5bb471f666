/*
 * Places seals described by KGSealInfo entries onto PDF pages by configuring and calling the
 * PdfElectronicSeal base class. Entries come either from a raw payload, which before parses on
 * first use, or from a list given up front. before runs once: it tags pages with IDs and sets the
 * straddle and combine flags, then calls the base setup. execute then runs per page. For each
 * matching entry it configures the base, calls super.execute and removes the entry, so the list
 * shrinks as pages are processed.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.ImgRaw;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicTSA;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * @Class PdfElecSeal4SaveSignDataToLocal
 * @description 本地端盖章
 */
@Deprecated
public class PdfElecSeal4SaveSignDataToLocal extends PdfElectronicSeal {

    /**
     * The raw payload, used only when no list was given.
     */
    private String            data;
    /**
     * Shared work list. execute removes each entry after sealing it, so a caller-supplied list
     * shrinks in place.
     */
    private List<KGSealInfo>  sealInfos;
    /**
     * When true, seal details come from the decoded BaseInfo and the protection version is set to
     * 6.
     */
    private boolean           reCalcHash    = false;
    /**
     * Timestamp and signature helpers shared across entries. Each helper is given an entry's data
     * before being added as an extra step.
     */
    private KGPdfElectronicTSA      electronicTSA = new KGPdfElectronicTSA();
    private KGPdfElectronicSig electronicSig = new KGPdfElectronicSig();

    public PdfElecSeal4SaveSignDataToLocal(String data){
        this.data = data;

    }
    public PdfElecSeal4SaveSignDataToLocal(List<KGSealInfo> sealInfos){
        this.sealInfos = sealInfos;
    }
    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {

        // Parsing happens here rather than in the constructor, and it is skipped when a list was
        // supplied.
        if(sealInfos==null){
            sealInfos = KGiWebPdfParser.parserSaveSignDataToLocal(data);
        }
        if(sealInfos.size()>0){
            KGSealInfo sealInfo = sealInfos.get(0);
            // Only the first entry's page IDs are written, with ID k going to page k+1: for
            // example, "a^b" tags page 1 with a and page 2 with b. A null page dictionary is
            // skipped.
            String[] pageids = sealInfo.getPageID().split("\\^");
            for(int k=0;k<pageids.length;k++) {
                PdfDictionary dict = pdfReader.getPageNRelease(k + 1);
                if (dict != null) {
                    dict.put(PdfName.ID, new PdfString(pageids[k]));
                }
            }
        }
        KGSealInfo sealInfo = sealInfos.get(0);
        // A batch ID or a straddle type turns straddle data on before the base setup. Afterwards
        // the flag is cleared again when there is no batch ID.
        if (sealInfo.getBatchID()!=null||sealInfo.getStraddleType()!=null){
            setQfzData(true);
            //未指定骑缝类型时默认为"1"
            if (sealInfo.getStraddleType()==null){
                sealInfo.setStraddleType("1");
            }
            this.setStraddleType(sealInfo.getStraddleType());
            setQfzSigCertSetChildNode(true);
        }
        setCombine(true);
        super.before(pdfReader, pdfStamper);
        if(sealInfo.getBatchID()==null){
            setQfzData(false);
        }
    }

    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {
        // Nothing is done once the list is empty, for example when all entries were sealed on
        // earlier pages.
        if(sealInfos==null|| sealInfos.size()<=0){
            return;
        }

        // A rotated page is shown to the base class as unrotated while seals are placed. Its
        // original rotation is put back at the end.
        int rotation = pdfReader.getPageRotation(pagen);
        PdfDictionary page = pdfReader.getPageN(pagen);
        if(rotation!=0){
            page.put(PdfName.ROTATE, new PdfNumber(0));
        }

        for(int i=0;i< sealInfos.size();i++){
            KGSealInfo sealInfo = sealInfos.get(i);
            if(pagen!=sealInfo.getPage()){
                continue;
            }
            // icon wins over icon2018. When neither is set, setImage is not called for this entry.
            if(sealInfo.getIcon()!=null) {
                PdfStream icon = KGiWebPdfParser.createImg(sealInfo, pdfStamper);
                PdfIndirectObject pdfIndirectObject = pdfStamper.getWriter().addToBody(icon);
                // The ImgRaw refers to the XObject just added to the body through its indirect
                // reference. It also carries the same compressed bytes, marked as deflated.
                Image image = new ImgRaw(sealInfo.getWidth(),sealInfo.getHeight(),1,1,null);
                image.setDirectReference(pdfIndirectObject.getIndirectReference());
                image.setDeflated(true);
                KGBase64 base64 = new KGBase64();
                byte[] iconbyte = base64.decode(sealInfo.getIcon());
                image.setRawData(iconbyte);
                setImage(image);

            } else if (sealInfo.getIcon2018() != null) {
                KGBase64 base64 = new KGBase64();
                base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
                byte[] imgdata = base64.decode(sealInfo.getIcon2018());
                setImage(imgdata,"png",sealInfo.getWidth(), sealInfo.getHeight());
            }
            //盖章端
            if(isNotEmpty(sealInfo.getSealSource())){
                setSealSource(sealInfo.getSealSource());
            }
            setSubVersion(0);
            // Rectangle takes lower-left then upper-right, hence bottom before right and top last.
            // The final 0 is the rotation.
            Rectangle rect = new Rectangle(sealInfo.getLeft(), sealInfo.getBottom(), sealInfo.getRight(), sealInfo.getTop(), 0);
            setRect(rect);
            if(reCalcHash){
                KGBase64 base64 = new KGBase64();
                base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
                // BaseInfo here is Base64 in its own alphabet holding UTF-16LE text, which
                // KGPdfUtils.getBaseInfo turns into named values.
                String baseInfo = new String(base64.decode(sealInfo.getBaseInfo()),"UTF-16LE");
                Map<String, String> map = KGPdfUtils.getBaseInfo(baseInfo);
                setSealMsg(map.get("KeySerial"), map.get("CompName"), map.get("UserName"), map.get("SealSerial"), map.get("KeyName"));
                setProtectDoc(map.get("bProtectDoc"));
                setProversion(6);
            }else{
                if(sealInfo.getProVersion()!=0){
                    setProversion(sealInfo.getProVersion());
                }
                if(isNotEmpty(sealInfo.getBaseInfo())){
                    setSealMsg( sealInfo.getBaseInfo());
                }
                KGBase64 base64 = new KGBase64();
                // Signature data is attached only when both the message and the certificate are
                // present.
                if(sealInfo.getCertSignMsg()!=null&&sealInfo.getCertContext()!=null){

                    electronicSig.setSig(new String(base64.decode(sealInfo.getCertSignMsg()),"UTF-16LE"),new String(base64.decode(sealInfo.getCertContext()),"UTF-16LE"));
                    addExtraExecute(electronicSig);
                }
            }

            if(sealInfo.getTsTime()!=null&&sealInfo.getTsCert()!=null){
                electronicTSA.setRSA(sealInfo.getTsTime(), sealInfo.getTsCert());
                addExtraExecute(electronicTSA);
            }
            super.execute(pdfReader, pdfStamper, pagen);

            // The sealed entry is removed and i is stepped back, so the next entry, now at the
            // same index, is still checked. For example, with entries for pages 1, 2 and 1 on page
            // 1: index 0 is sealed, the page-2 entry is skipped, and then the former third entry
            // is sealed.
            sealInfos.remove(sealInfo);
            //移除后下一项移到当前位置
            i--;

        }
        if(rotation!=0){
            page.put(PdfName.ROTATE, new PdfNumber(rotation));
        }
    }

    public boolean isReCalcHash() {
        return reCalcHash;
    }

    public void setReCalcHash(boolean reCalcHash) {
        this.reCalcHash = reCalcHash;
    }

    @Override
    public String getHash() {
        // The base class hash is returned in upper case.
        return super.getHash().toUpperCase();
    }

    public List<KGSealInfo> getSealInfos() {
        return sealInfos;
    }

    public void setSealInfos(List<KGSealInfo> sealInfos) {
        this.sealInfos = sealInfos;
    }

    /**
     * True only for a non-null string of length at least 1, so whitespace counts as content.
     */
    private boolean isNotEmpty(String val){
        if(val!=null&&val.length()>0){
            return true;
        }
        return false;
    }
}
