/*
 * Requests a timestamp signature from a remote server and records the reply in the shared seal
 * info map. invoke sends the Base64 form of the first 16 hash characters to the address in url
 * with OPTION set to GETTIMESTAMP. It then copies four reply fields into baseinfomap under fixed
 * keys and adds a fixed extension value. url has no default and is only assigned through setUrl.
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
 * 从服务器获取时间戳规范签名
 */

public class KGElecTsaByServer implements PdfElectronicSeal.IBaseinfo {

    private String url;

    @Override
    public void invoke(Map<String, String> baseinfomap, PdfStamper kgPdfStamper, PdfAnnotation annotation, int pagen, String hash) {
        KGBase64 kgBase64 = new KGBase64();

        // Throws StringIndexOutOfBoundsException when hash has fewer than 16 characters; for a
        // 40-character hex SHA-1 string, only the first 16 characters are sent, as default-charset
        // bytes.
        String needSignData = kgBase64.encode(hash.substring(0, 16).getBytes());
        IMsgServer imsftMsgServer = new IMsgServer();
        imsftMsgServer.SetMsgByName("OPTION", "GETTIMESTAMP");
        imsftMsgServer.SetMsgByName("NEEDSIGNDATA", needSignData);
        KGHttpUtils httpUtils = new KGHttpUtils();
        httpUtils.sendPacktToServer(url, imsftMsgServer);

        // The reply fields are read back from the same message object that was passed to the send
        // call; a field the server left out yields whatever GetMsgByName returns for an absent
        // name.
        String signedData = imsftMsgServer.GetMsgByName("SIGNEDDATA");
        String serverdatetime = imsftMsgServer.GetMsgByName("SERVERDATETIME");
        String serverdatetimeext = imsftMsgServer.GetMsgByName("SERVERDATETIMEEXT");
        String certdata = imsftMsgServer.GetMsgByName("CERTDATA");

        baseinfomap.put("TimeStampSignedData", signedData);
        baseinfomap.put("TimeStampTime", serverdatetime);

        baseinfomap.put("ServerdatetimeExt", serverdatetimeext);
        baseinfomap.put("TimeStampCertData", certdata);
        //时间戳扩展参数：8小时（毫秒）
        baseinfomap.put("TimeStampExtparam", "28800000");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
