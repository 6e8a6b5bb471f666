package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;

@Deprecated
public class PdfElectronicSeal4GA extends PdfElectronicSeal{



    public PdfElectronicSeal4GA(final String url, final String keySN, final String password, final String signName) {
        this.kgElectronicSeal = new KGElectronicSeal(url, KGServerTypeEnum.GA, keySN, password, signName);
    }

    @Override
    public void before(final PdfReader pdfReader, final PdfStamper pdfStamper) throws DocumentException, IOException {
        if(getImage()==null){
            SealInformation sealInformation = this.kgElectronicSeal.getSeal();
            float width  = Float.valueOf(sealInformation.getImgWidth()) * cm2px();
            float height = Float.valueOf(sealInformation.getImgHeight()) * cm2px();
            String imgExt = sealInformation.getImgFileExt().substring(1);
            setImage(sealInformation.getImgValue(), imgExt, (int) width, (int) height);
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
}
