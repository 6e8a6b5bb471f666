/*
 * Decodes DER-encoded seal bytes into a SealGB by reading fixed positions in nested ASN.1
 * sequences. Each position is cast to an expected type, so an element of another type throws
 * ClassCastException and a short sequence throws an index error. Octet strings become Base64 text
 * through KGBase64, and times are reformatted through KGDateUtils.
 */
package com.almetix.kgcore.gb;

import com.almetix.commons.KGDateUtils;
import com.almetix.encrypt.KGBase64;

import java.io.IOException;

import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERUTF8String;
import org.kg.bouncycastle.asn1.DLSequence;

public class SealUtilGB {
   public static SealGB getSeal(byte[] signInfo) throws IOException {
      ASN1InputStream input1 = new ASN1InputStream(signInfo);
      ASN1Integer asn1_sealType = null;
      DERUTF8String asn1_sealName = null;
      DERGeneralizedTime asn1_createDate = null;
      DERGeneralizedTime asn1_certStartTime = null;
      DERGeneralizedTime asn1_certEndTime = null;
      String des_signValue = null;

      try {
         ASN1Sequence seq = (ASN1Sequence)input1.readObject();
         input1.close();
         // The expected layout is: the top sequence holds [certificate sequence, product octet
         // string], and the certificate sequence holds esid at 1, info at 2 and picture at 3.
         ASN1Sequence certSeq = (ASN1Sequence)seq.getObjectAt(0);
         String des_signType = certSeq.getObjectAt(1).toString();
         DLSequence infoSeq = (DLSequence)certSeq.getObjectAt(2);
         // The info sequence is read at 0 (type), 1 (name), 3 (a nested sequence that starts with
         // an octet string) and 4 to 6 (times). Index 2 is not read.
         asn1_sealType = (ASN1Integer)infoSeq.getObjectAt(0);
         asn1_sealName = (DERUTF8String)infoSeq.getObjectAt(1);
         DLSequence seq01 = (DLSequence)infoSeq.getObjectAt(3);
         DEROctetString asn1_OctetString = (DEROctetString)seq01.getObjectAt(0);
         KGBase64 base = new KGBase64();
         des_signValue = base.encode(asn1_OctetString.getOctets());
         asn1_createDate = (DERGeneralizedTime)infoSeq.getObjectAt(4);
         asn1_certStartTime = (DERGeneralizedTime)infoSeq.getObjectAt(5);
         asn1_certEndTime = (DERGeneralizedTime)infoSeq.getObjectAt(6);
         DLSequence signPictureSeq = (DLSequence)certSeq.getObjectAt(3);
         // The picture sequence holds, in order, the type string, the image bytes, the width and
         // the height.
         DERIA5String asn1_signatureType = (DERIA5String)signPictureSeq.getObjectAt(0);
         DEROctetString asn1_signatureData = (DEROctetString)signPictureSeq.getObjectAt(1);
         ASN1Integer asn1_signatureWidth = (ASN1Integer)signPictureSeq.getObjectAt(2);
         ASN1Integer asn1_signatureHeight = (ASN1Integer)signPictureSeq.getObjectAt(3);
         DEROctetString asn1_productCert = (DEROctetString)seq.getObjectAt(1);
         SealGB sealObject = new SealGB();
         sealObject.setEsid(des_signType);
         sealObject.setSealType(asn1_sealType.toString());
         sealObject.setSealName(asn1_sealName.toString());
         // ASN1Integer.toString gives decimal text. parseInt throws NumberFormatException for
         // values outside the int range.
         sealObject.setWidth(Integer.parseInt(asn1_signatureWidth.toString()));
         sealObject.setHeight(Integer.parseInt(asn1_signatureHeight.toString()));
         // The GeneralizedTime text is parsed to a date and then formatted back to a string by
         // KGDateUtils.
         sealObject.setCreateDate(KGDateUtils.date(KGDateUtils.parseZ2Date(asn1_createDate.getTimeString())));
         sealObject.setValidStart(KGDateUtils.date(KGDateUtils.parseZ2Date(asn1_certStartTime.getTimeString())));
         sealObject.setValidEnd(KGDateUtils.date(KGDateUtils.parseZ2Date(asn1_certEndTime.getTimeString())));
         sealObject.setProductCertData(base.encode(asn1_productCert.getOctets()));
         sealObject.setSignatureCertData(des_signValue);
         sealObject.setSignData(base.encode(asn1_signatureData.getOctets()));
         sealObject.setSealPicType(asn1_signatureType.getString());
         sealObject.setImgb(asn1_signatureData.getOctets());
         sealObject.setCert(asn1_OctetString.getOctets());
         return sealObject;
      } finally {
         if (input1 != null) {
            input1.close();
         }

      }
   }
}
