/*
 * Signature variant whose seal image and signer data come from a KGElectronicSeal, built from a
 * local key file or from a seal server. before fetches the seal only when no image and no qfz seal
 * map were set. It then sizes the image, records the serial number, stores the property bytes that
 * sign later attaches, and fills the log entity.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;
import com.almetix.pdf.utils.KGPropertyUtils;

import java.io.IOException;

public class PdfSignature4KG extends PdfSignature {

    private float imageWidth;
    private float imageHeight;

    private String signSN;

    public String getSignSN() {
        return signSN;
    }

    public void setSignSN(String signSN) {
        this.signSN = signSN;
    }

    /**
     * Passed to the seal before getSeal, so setIPAddress must be called before before.
     */
    private String ipAddress;

    public PdfSignature4KG(String keyFilePath, int sealIndex, String keyPwd) {
        kgElectronicSeal = new KGElectronicSeal(keyFilePath, sealIndex, keyPwd);
    }

    public PdfSignature4KG(String serverUrl, KGServerTypeEnum kgServerType, String keySn, String password, String sealName) {
        kgElectronicSeal = new KGElectronicSeal(serverUrl, kgServerType, keySn, password, sealName);
    }

    public PdfSignature4KG(String serverUrl, KGServerTypeEnum kgServerType, String keySn, String password, int serverSealIndex) {
        kgElectronicSeal = new KGElectronicSeal(serverUrl, kgServerType, keySn, password, serverSealIndex);
    }

    @Override
    public void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
        if (this.getImage() == null && getQfzSealMap() == null) {
            kgElectronicSeal.setIPAddress(ipAddress);
            SealInformation signInfo = kgElectronicSeal.getSeal();
            // Seal sizes are scaled by cm2px; resetImageSize overrides both only when both are
            // non-zero, and the int cast below truncates, so 99.9 becomes 99.
            float imgWidth = Float.valueOf(signInfo.getImgWidth()) * cm2px();
            float imgHeight = Float.valueOf(signInfo.getImgHeight()) * cm2px();
            // Drops the first character of the reported file extension.
            String imgType = signInfo.getImgFileExt().substring(1);
            if (imageWidth != 0 && imageHeight != 0) {
                imgWidth = imageWidth;
                imgHeight = imageHeight;
            }
            this.setImage(signInfo.getImgValue(), imgType, (int) imgWidth, (int) imgHeight);
            this.setSignSN(signInfo.getSignSN());
            // The property is built with a fixed salt "0", an empty time and a loopback IP.
            this.kgProperty(reader, signInfo.getKeySN(), signInfo.getImgUserName(), signInfo.getImgUnitName(), signInfo.getSignSN(), signInfo.getImgSignName(), "0", "", "127.0.0.1");
            if(logEntity != null) {
                logEntity.setLogType("00");
                logEntity.setLogSort("13");
                logEntity.setKeySN(signInfo.getKeySN());
                logEntity.setSignSN(signInfo.getSignSN());
            }
        }
        // Runs even when an image was set beforehand.
        addText2Img();
    }

    public void resetImageSize(float imageWidth, float imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public void kgProperty(PdfReader reader, String keySN, String userName, String unitName, String signSN, String signName,
                           String salt, String time, String ip) {
       // Delegates with a null declareInfo.
       this.kgProperty(reader, keySN, userName, unitName, signSN, signName,
               salt, time, ip, null);
    }

    public void kgProperty(PdfReader reader, String keySN, String userName, String unitName, String signSN, String signName,
                           String salt, String time, String ip, String declareInfo) {

        // getBytes() encodes with the platform default charset.
        this.setKGProperty(KGPropertyUtils.getKGProperty(reader, keySN, userName, unitName, signSN, signName, salt, time, ip, declareInfo).getBytes());

    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
