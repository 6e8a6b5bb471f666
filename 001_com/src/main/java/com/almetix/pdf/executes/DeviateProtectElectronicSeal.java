package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfWriter;
import com.almetix.authorization.AuthorizationType;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.KGExecute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@AuthorizationType(hasAuth = true)
public class DeviateProtectElectronicSeal extends KGExecute {

    @Override
    protected void execute(final PdfReader pdfReader, final PdfStamper pdfStamper, final int pageNum) throws DocumentException, IOException {
        PdfDictionary page = pdfReader.getPageN(pageNum);
        PdfArray annots = page.getAsArray(PdfName.ANNOTS);
        if(annots==null) return;
        for (int i = 0; i < annots.size(); i++) {
            PdfDictionary annot = annots.getAsDict(i);
            if(annot==null) continue;
            if (KGElectronicSealName.SEAL.equals(annot.getAsName(PdfName.SUBTYPE))) {
                PdfDictionary info = annot.getAsDict(PdfName.INFO);
                if(info==null) continue;
                PdfBoolean unicode = info.getAsBoolean(KGElectronicSealName.UNICODE);
                boolean isUnicode = false;
                if(unicode!=null)  isUnicode = unicode.booleanValue();
                String charSet = "GBK";
                if(isUnicode)  charSet = "UTF-16LE";
                PRStream baseInfo = (PRStream) info.getAsStream(KGElectronicSealName.BASEINFO);
                byte[] baseInfob = PdfReader.getStreamBytes(baseInfo);
                KGBase64 base64 = new KGBase64();
                base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
                String sealDetail = new String(base64.decode(new String(baseInfob)), charSet);
                Map<String, String> map = getBaseInfo(sealDetail);
                int protectDoc = Integer.valueOf(map.get("bProtectDoc"));
                // 取消保护
                if (protectDoc != 0) {
                    protectDoc = 0;
                }
                // 修改保护文本
                map.put("bProtectDoc", String.valueOf(protectDoc));
                String sealMsg = base64.encode(getBaseInfo(map).getBytes("UTF-16LE"));

                PdfStream baseInfoStream = new PdfStream(sealMsg.getBytes());
                PdfNumber pdfNumber = new PdfNumber(sealMsg.length());
                PdfWriter pdfWriter = pdfStamper.getWriter();
                PdfIndirectObject pdfNumberIndObj = pdfWriter.addToBody(pdfNumber);
                baseInfoStream.put(KGElectronicSealName.STRLEN, pdfNumberIndObj.getIndirectReference());
                PdfIndirectObject baseInfoIndObj  = pdfWriter.addToBody(baseInfoStream);
                info.put(KGElectronicSealName.BASEINFO, baseInfoIndObj.getIndirectReference());

                pdfStamper.markUsed(info);
                pdfStamper.markUsed(annot);
                pdfStamper.markUsed(annots);
                pdfStamper.markUsed(page);
            }
        }
    }


    private Map<String, String> getBaseInfo(String text) {
        Map<String, String> map = new HashMap<String, String>();
        for (String line : text.split("\r\n")) {
            int indx = line.indexOf("=");
            if (indx != -1) {
                map.put(line.substring(0, indx), line.substring(indx + 1));
            }
        }
        return map;
    }

    private String getBaseInfo(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            builder.append(key + "=" + map.get(key)).append("\r\n");
        }
        return builder.toString();
    }
}
