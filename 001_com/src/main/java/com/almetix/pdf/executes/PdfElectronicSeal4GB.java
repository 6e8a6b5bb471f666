package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.alibaba.fastjson.JSONObject;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.gb.SealGB;
import com.almetix.kgcore.gb.SealUtilGB;
import com.almetix.pdf.utils.ConnectStampSystemUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class PdfElectronicSeal4GB extends PdfElectronicSeal {
    private String url;
    private String esid;
    private String appid;
    private String salt;

    public PdfElectronicSeal4GB(final String url, final String salt, final String appid, final String esid) {
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
    }

    @Override
    public void before(final PdfReader pdfReader, final PdfStamper pdfStamper) throws DocumentException, IOException {
        // 从印章系统取得印章ID为ESID的印章
        ConnectStampSystemUtil cUtil;
        try {
            cUtil = new ConnectStampSystemUtil(url, salt, appid, esid);
            JSONObject retObj;
            retObj = cUtil.getSealByEsid();
            KGBase64 base64 = new KGBase64();
            // 印章数据
            byte[] sealData = base64.decode(retObj.getString("sealData"));
            // 用户名称
            String userName = retObj.getString("userName");
            // 用户单位
            String orgName = retObj.getString("orgName");
            // 印章的KeySn
            String keySn = retObj.getString("keySn");
            // 解析印章
            SealGB sealGB = SealUtilGB.getSeal(sealData);
            // 将从服务器取得的信息设置到印章解析对象中。
            sealGB.setUserName(userName);
            sealGB.setOrgName(orgName);
            sealGB.setKeySn(keySn);
            setImage(sealGB.getImgb(), sealGB.getSealType(), (int) (sealGB.getWidth() * 720f / 254f), (int) (sealGB.getHeight() * 720f / 254f));
            setSealMsg(sealGB.getKeySn(), sealGB.getOrgName(), userName, sealGB.getEsid(), sealGB.getSealName());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        super.before(pdfReader, pdfStamper);
    }
}
