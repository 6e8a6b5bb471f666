/*
 * Builds an encoded property string describing a signing event. It loads a template resource,
 * replaces @...@ placeholders with the caller's values and the number of existing signatures, then
 * encrypts the UTF-8 text with ARCFour. The ciphertext is then encoded with KGBase64 using a
 * custom alphabet. The result is null when the resource cannot be found.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.AcroFields;
import com.BriviLin.text.pdf.PdfReader;
import com.alibaba.fastjson.util.IOUtils;
import com.almetix.encrypt.ARCFour;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.PdfSignature4KG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class KGPropertyUtils {

    /**
     * IOException is rethrown unchecked, and the stream and buffer are closed in finally on every
     * path.
     */
    public static String getKGProperty(PdfReader pdfReader,String keySN,String userName, String unitName ,String singSN,String singName,String signatureType,String mac,String ip,String userCode){
        InputStream is = null;
        KGBase64 decoder =new KGBase64();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String kGProperty = null;
        try {
            is = PdfSignature4KG.class.getResourceAsStream("/com/almetix/pdf/resources/KGProperty.xml");
            if(is != null){
                byte[] bytes = is.readAllBytes();
                String kgPropertyStr = new String(bytes,"UTF-8");
                String existingSignatures = "0";
                AcroFields acroFields = pdfReader.getAcroFields();
                if(acroFields != null){
                    // Counts the signature names that AcroFields reports, for the @index@
                    // placeholder; the count stays "0" when there are no AcroFields.
                    existingSignatures = String.valueOf(acroFields.getSignatureNames().size());
                }
                Map<String, String> infoMap = new HashMap<String, String>();
                infoMap.put("@index@", existingSignatures);
                infoMap.put("@IP@", ip);
                infoMap.put("@MAC@", mac);
                infoMap.put("@userName@", userName);
                infoMap.put("@unitName@", unitName);
                infoMap.put("@signName@", singName);
                infoMap.put("@keySN@", keySN);
                infoMap.put("@signSN@", singSN);
                infoMap.put("@signatureType@", signatureType);
                infoMap.put("@userCode@", userCode);

                for(Map.Entry<String, String> entry : infoMap.entrySet()){
                    String value = entry.getValue();
                    // A null argument replaces its placeholder with an empty string instead of the
                    // text "null".
                    if(value == null)
                        value = "";
                    // String.replace substitutes every occurrence of the placeholder, not just the
                    // first.
                    kgPropertyStr = kgPropertyStr.replace(entry.getKey(), value);
                }
                ARCFour arCFour = new ARCFour();
                arCFour.setKey("RC4_KEY_PLACEHOLDER".getBytes());
                arCFour.write(kgPropertyStr.getBytes("UTF-8"), baos);
                // This alphabet differs from the one parseSeal uses for decoding, so the output
                // must be decoded with this same table.
                decoder.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
                kGProperty =decoder.encode(baos.toByteArray());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }finally{
            IOUtils.close(is);
            IOUtils.close(baos);
        }
        return kGProperty;
    }
}
