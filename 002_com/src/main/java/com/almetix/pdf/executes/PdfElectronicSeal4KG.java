/*
 * Seal signing variant that obtains the seal image and metadata through KGElectronicSeal, built
 * either from a key file path or from a server URL and credentials, and can post a log entry after
 * signing. before fetches and scales the seal image only if none is set, fills the seal message
 * and log fields, draws text onto the image, and then runs the parent's before. The saveLog hook,
 * which the parent calls at the end of after, posts the log when the seal came from the server and
 * a log entry was prepared. For straddle seals the entry is dropped after posting.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.kgcore.LogEntity;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.enmu.KGPoistionEnum;

import java.io.IOException;

public class PdfElectronicSeal4KG extends PdfElectronicSeal {
    /**
     * Stays null unless saveLog(String...) is called before signing, in which case nothing is
     * posted.
     */
    private LogEntity logEntity;

    public PdfElectronicSeal4KG(String keyPath, int sealNumb, String sealPwd) {
        kgElectronicSeal = new KGElectronicSeal(keyPath, sealNumb, sealPwd);
    }

    public PdfElectronicSeal4KG(String url, KGServerTypeEnum type, String keySN,
                                String password, String signName) {
        kgElectronicSeal = new KGElectronicSeal(url, type, keySN, password, signName);
    }

    /**
     * 设置签章日志信息，签章完成后提交到服务器
     *
     * @param documentID   文档编号
     * @param documentName 文档名称
     * @param logMemo      操作说明
     * @param extparam1    扩展参数1
     * @param extparam2    扩展参数2
     */
    public void saveLog(String documentID, String documentName, String logMemo,
                        String extparam1, String extparam2) {
        logEntity = new LogEntity();
        logEntity.setDocumentID(documentID);
        logEntity.setDocumentName(documentName);
        logEntity.setLogMemo(logMemo);
        logEntity.setExtparam1(extparam1);
        logEntity.setExtparam2(extparam2);
    }

    @Override
    public void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
        // If the caller already supplied an image, the seal fetch, setSealMsg and the log key
        // fields are all skipped.
        if (getImage() == null) {
            SealInformation sealInformation = kgElectronicSeal.getSeal();
            // The dimensions are parsed from strings in cm, multiplied by cm2px(), and then
            // truncated toward zero by the int casts below.
            float width = Float.valueOf(sealInformation.getImgWidth()) * cm2px();
            float height = Float.valueOf(sealInformation.getImgHeight()) * cm2px();
            // substring(1) drops the first character of the extension, for example ".png" becomes
            // "png".
            String imgExt = sealInformation.getImgFileExt().substring(1);
            setImage(sealInformation.getImgValue(), imgExt, (int) width, (int) height);
            setSealMsg(sealInformation.getKeySN(), sealInformation.getImgUnitName(), sealInformation.getImgUserName(), sealInformation.getSignSN(), sealInformation.getImgSignName());
            if (logEntity != null) {
                logEntity.setLogType("00");
                logEntity.setLogSort("13");
                logEntity.setKeySN(sealInformation.getKeySN());
                logEntity.setSignSN(sealInformation.getSignSN());
            }
        }
        // Text is drawn onto the image on every before call, whether or not the image was fetched
        // here.
        addText2Img();
        super.before(pdfReader, pdfStamper);
    }

    @Override
    protected void saveLog() {
        if (kgElectronicSeal.isSealFromServer() && logEntity != null) {
            KGHttpUtils http = new KGHttpUtils();
            http.saveLog(kgElectronicSeal.getUrl(), logEntity);
            // Only straddle seals clear the entry. For other positions it is kept, so a later
            // after call posts it again.
            if (position == KGPoistionEnum.QFZ)
                logEntity = null;
        }
    }
}
