package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.pdf.utils.KGPropertyUtils;

import java.io.IOException;

/**
 * 国密电子印章数字签名：印章图片和印章属性由{@code KGPdfHummer.doSignature}从国密印章中取得并设置
 */
public class PdfSignature4SM2 extends PdfSignature {

    private String keySn;
    private String userName;
    private String orgName;
    private String signSN;
    private String signName;

    public void setKGPropertyInfo(String keySn, String userName, String orgName, String signSN, String signName) {
        this.keySn = keySn;
        this.userName = userName;
        this.orgName = orgName;
        this.signSN = signSN;
        this.signName = signName;
    }

    @Override
    public void before(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
        if (keySn != null) {
            this.setKGProperty(KGPropertyUtils.getKGProperty(reader, keySn, userName, orgName, signSN, signName, "0", "", "127.0.0.1", null).getBytes());
        }
        addText2Img();
    }
}
