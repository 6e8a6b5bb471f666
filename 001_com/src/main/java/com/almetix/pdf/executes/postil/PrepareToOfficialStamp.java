/*
 * Finds the annotations with subtype prepareStamp on every page of a PDF and turns each into a
 * real stamp. In before, it removes those annotations from each page's Annots array and stores
 * them in map by page number. execute then takes the list for its page. For each annotation, it
 * Base64-decodes AnnotExtParam to get a seal name and keySN, fetches the seal from the server at
 * url and sets the image, rectangle and seal details. It then runs one stamping pass through the
 * parent class. before must run before execute, because execute reads map.
 */
package com.almetix.pdf.executes.postil;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.authorization.AuthorizationType;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.signinter.DigitalSignatureByServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AuthorizationType(hasAuth = true)
public class PrepareToOfficialStamp extends PdfElectronicSeal {

    /**
     * Server address used to fetch each seal and, when sigType is 1, to build the server-side
     * signer.
     */
    private String url;
    /**
     * 0 stamps the image only, 1 adds a signature made by the server, and 2 adds one made from the
     * PFX stream and password; any other value behaves like 0.
     */
    private int sigType = 0;
    private String pwd;
    private InputStream pfxStream;
    /**
     * Filled by before and read by execute. The key is the 1-based page number and the value is
     * the prepareStamp annotations removed from that page. A page without an Annots array gets no
     * key.
     */
    private Map<Integer, List<PdfDictionary>> map;
    /**
     * Created once and reused for every annotation when sigType is 2, so all stamps share the same
     * certificate settings.
     */
    private KGPdfElectronicSig electronicSig;

    public PrepareToOfficialStamp(String url) {
        this.url = url;
    }

    public void setSigType(int sigType) {
        this.sigType = sigType;
    }

    public void setCertMsg(InputStream stream, String pwd) {
        // Setting a certificate switches to mode 2 and overrides an earlier setSigType call; a
        // later setSigType call can switch it back.
        sigType = 2;
        this.pfxStream = stream;
        this.pwd = pwd;
    }

    @Override
    protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        int num = pdfReader.getNumberOfPages();
        map = new HashMap<>();
        for (int j = 0; j < num; j++) {
            //获取当前页的PdfDictionary
            PdfDictionary page = pdfReader.getPageN(j + 1);
            PdfArray annots = page.getAsArray(PdfName.ANNOTS);
            List<PdfDictionary> list = new ArrayList<>();
            if (annots != null) {
                //从Annots数组中取出并移除待处理的印章注释
                for (int i = annots.size() - 1; i >= 0; i--) {
                    PdfDictionary annot = annots.getAsDict(i);
                    //获取印章注释类型
                    PdfName subType = annot != null ? annot.getAsName(PdfName.SUBTYPE) : null;
                    //如果当前注释属于KG需要处理的印章
                    if (annot != null && subType != null && subType.compareTo(new PdfName("prepareStamp")) == 0) {
                        list.add(annot);
                        annots.remove(i);
                        // Marks the changed Annots array so the stamper writes it out without the
                        // removed entries.
                        pdfStamper.markUsed(annots);
                    }
                }
                map.put(j + 1, list);
            }
        }
        super.before(pdfReader, pdfStamper);
    }


    @Override
    public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pagen) throws DocumentException, IOException {

        // A page that has no Annots array has no entry and is skipped; a page with Annots but no
        // matches has an empty list and the loop does nothing.
        List<PdfDictionary> annots = map.get(pagen);
        if (annots == null) {
            return;
        }
        //添加盖章需要的参数属性


        for (int i = 0; i < annots.size(); i++) {
            PdfDictionary annot = annots.get(i);
            String annotExtParam = annot.getAsString(new PdfName("AnnotExtParam")).toString();
            KGBase64 base64 = new KGBase64();
            // The decoded UTF-8 text is what getKeysn and getSealName split apart.
            String decodeExtParam = new String(base64.decode(annotExtParam), "UTF-8");
            //获取印章Keyy SN
            String keySN = getKeysn(decodeExtParam);
            //获取印章名称
            String sealName = getSealName(decodeExtParam);
            //定义盖章的位置及大小
            PdfArray pdfArray = annot.getAsArray(PdfName.RECT);
            // Rect holds llx, lly, urx and ury in that order, so [100 200 250 350] gives a 150 by
            // 150 box.
            Rectangle rect = new Rectangle(pdfArray.getAsNumber(0).floatValue(), pdfArray.getAsNumber(1).floatValue(), pdfArray.getAsNumber(2).floatValue(), pdfArray.getAsNumber(3).floatValue());
            SealInformation information = new KGElectronicSeal(url, KGServerTypeEnum.AUTO, keySN, null, sealName).getSeal();
            // Drops the first character of the extension, so ".png" becomes "png".
            String imgExt = information.getImgFileExt().substring(1);
            setSealMsg(information.getKeySN(), information.getImgUnitName(), information.getImgUserName(), information.getSignSN(), information.getImgSignName());
            // The image size is the box size cut down to int, so a width of 150.7 becomes 150.
            setImage(information.getImgValue(), imgExt, (int) rect.getWidth(), (int) rect.getHeight());
            setRect(rect);
            setQfzData(false);

            if (sigType == 1) {
                // A new signer is made for each annotation and bound to that annotation's keySN.
                KGPdfElectronicSig electronicSig = new KGPdfElectronicSig();
                DigitalSignatureByServer digitalSignatureByServer = new DigitalSignatureByServer(url, keySN);
                electronicSig.setCertMsg(digitalSignatureByServer);
                addExtraExecute(electronicSig);
            } else if (sigType == 2) {
                if (electronicSig == null) {
                    electronicSig = new KGPdfElectronicSig();
                }
                electronicSig.setCertMsg(pfxStream, pwd);
                addExtraExecute(electronicSig);
            }
            // Each annotation gets its own stamping pass, using the seal, image and rectangle set
            // just above.
            super.execute(pdfReader, pdfStamper, pagen);
        }
    }

    @Override
    public void after(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        super.after(pdfReader, pdfStamper);
    }

    private String getKeysn(String extParam) {
        String[] split = extParam.split(";");
        // Returns the text after the first colon of the second ;-separated segment, so
        // "a:Seal;b:K01" gives "K01". Fewer segments, or no colon, throws
        // ArrayIndexOutOfBoundsException.
        return split[1].split(":")[1];
    }

    private String getSealName(String extParam) {
        String[] split = extParam.split(";");
        // Uses the same split on the first segment, so "a:Seal;b:K01" gives "Seal".
        return split[0].split(":")[1];
    }
}
