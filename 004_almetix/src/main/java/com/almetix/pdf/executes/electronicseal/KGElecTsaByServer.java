/*
 * Gets timestamp data from a KGServer for an electronic seal. The first 16 characters of the sign
 * parameter are Base64-encoded and sent as a GETTIMESTAMP request. The reply fields are then
 * copied into the base map under fixed keys. setUrl has to be called before invoke.
 */
package com.almetix.pdf.executes.electronicseal;

import com.BriviLin.text.pdf.PdfAnnotation;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.encrypt.KGBase64;
import com.almetix.kgcore.IMsgServer;
import com.almetix.kgcore.KGHttpUtils;
import com.almetix.pdf.executes.PdfElectronicSeal;

import java.util.Map;

/**
 * 通过KGServer获取时间戳
 */
public class KGElecTsaByServer implements PdfElectronicSeal.IBaseinfo {
    private String url;

    @Override
    public void invoke(Map<String, String> base, PdfStamper pdfStamper, PdfAnnotation pdfAnnotation, int pageIndex, String signParam) {
        KGBase64 base64 = new KGBase64();
        // Only the first 16 characters are sent. A signParam shorter than 16 characters makes
        // substring throw StringIndexOutOfBoundsException.
        signParam = signParam.substring(0, 16);
        String datas = base64.encode(signParam.getBytes());

        IMsgServer imsg = new IMsgServer();
        imsg.SetMsgByName("OPTION", "GETTIMESTAMP");
        imsg.SetMsgByName("NEEDSIGNDATA", datas);

        //调用KGServer上的时间戳服务
        KGHttpUtils kgHttpUtils = new KGHttpUtils();
        // The reply fields below are read from the same imsg object after this call, so the send
        // fills it in place.
        kgHttpUtils.sendPacktToServer(this.url, imsg);

        String signeddata = imsg.GetMsgByName("SIGNEDDATA"); // 服务器端返回的时间戳签名数据
        String serverdatetime = imsg.GetMsgByName("SERVERDATETIME");// 服务器端时间
        String serverDateTimeExt = imsg.GetMsgByName("SERVERDATETIMEEXT");// 服务器端时间扩展
        String certdata = imsg.GetMsgByName("CERTDATA");// 服务器端证书

        // Any reply field the server did not return is stored as whatever GetMsgByName gives for
        // it.
        base.put("TimeStampSignedData", signeddata);
        base.put("TimeStampTime", serverdatetime);
        base.put("ServerdatetimeExt", serverDateTimeExt);
        base.put("TimeStampCertData", certdata);
        //时间戳偏移毫秒数
        base.put("TimeStampExtparam", "28800000");
    }

    /**
     * 获取{@code KGServer}的地址
     *
     * @return KGServer地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置{@code KGServer}的地址
     *
     * @param url KGServer地址
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
