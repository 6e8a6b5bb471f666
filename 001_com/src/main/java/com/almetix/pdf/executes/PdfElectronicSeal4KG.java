package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;

public class PdfElectronicSeal4KG extends PdfElectronicSeal{

    private String resetKeysn;
    private String resetUserName;

    private float resetImageWidth;
    private float resetImageHeight;

    public PdfElectronicSeal4KG(final String keyPath, final int sealNumb, final String sealPwd) {
        this.kgElectronicSeal = new KGElectronicSeal(keyPath, sealNumb, sealPwd);
    }

    public PdfElectronicSeal4KG(final String url, final KGServerTypeEnum type, final String keySN, final String password, final String signName) {
        kgElectronicSeal = new KGElectronicSeal(url,type, keySN,password,signName);
    }

    public PdfElectronicSeal4KG(final String url, final KGServerTypeEnum type, final String keySN, final String password, final int index) {
        kgElectronicSeal = new KGElectronicSeal(url,type, keySN,password,index);
    }
    public PdfElectronicSeal4KG(final String userInfo, final String netFileSignatures, final KGServerTypeEnum type) {
        kgElectronicSeal = new KGElectronicSeal(userInfo,netFileSignatures, type);
    }


    @Override
    public void before(final PdfReader pdfReader, final PdfStamper pdfStamper) throws DocumentException, IOException {
        if(getImage()==null && getQfzSealMap()==null){
            SealInformation sealInformation = this.kgElectronicSeal.getSeal();

            float width  = Float.valueOf(sealInformation.getImgWidth()) * cm2px();
            float height = Float.valueOf(sealInformation.getImgHeight()) * cm2px();
            String imgExt = sealInformation.getImgFileExt().substring(1);
            if(resetImageWidth != 0 && resetImageHeight != 0){
                width = resetImageWidth;
                height = resetImageHeight;
            }
            setImage(sealInformation.getImgValue(), imgExt, (int) width, (int) height);
            if(resetKeysn!=null){
                sealInformation.setKeySN(resetKeysn);
                sealInformation.setImgUserName(resetUserName);
            }
            if (sealInformation.getSealData()!=null){
                this.sealData = sealInformation.getSealData();
            }
            setSealMsg(sealInformation.getKeySN(), sealInformation.getImgUnitName(), sealInformation.getImgUserName(), sealInformation.getSignSN(), sealInformation.getImgSignName());
            if(this.logEntity!=null) {
                this.logEntity.setLogType("00");
                this.logEntity.setLogSort("13");
                this.logEntity.setKeySN(sealInformation.getKeySN());
                this.logEntity.setSignSN(sealInformation.getSignSN());
            }
        }
        addText2Img();
        super.before(pdfReader, pdfStamper);
    }

    /**
     * 重新设置印章尺寸
     */
    public void resetImageSize(final float resetImageWidth, final float resetImageHeight) {
        this.resetImageWidth = resetImageWidth;
        this.resetImageHeight = resetImageHeight;
    }

    /**
     * 重新设置章面信息，keysn和username
     */
    public void resetSealMsg(final String keysn, final String userName) {
        this.resetKeysn = keysn;
        this.resetUserName = userName;
    }

}
