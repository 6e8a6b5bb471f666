/*
 * A serializable value object for one seal. SealUtilGB.getSeal fills most fields from positions in
 * a DER-encoded structure, and GetSealInfoGB adds userName, orgName and keySn from the server
 * reply. Fields that are never set stay null, or zero for width and height.
 */
package com.almetix.kgcore.gb;

import java.io.Serializable;
import java.util.Arrays;

public class SealGB implements Serializable {
   /**
    * A fixed identifier, so changes to the fields do not alter the serialization id computed for
    * the class.
    */
   private static final long serialVersionUID = 1L;
   /**
    * Set to the string form of the second element of the certificate sequence.
    */
   private String esid;
   /**
    * The decimal text of an ASN1Integer from the info sequence.
    */
   private String sealType;
   private String sealName;
   /**
    * Parsed with Integer.parseInt from the picture sequence's ASN1Integer, so width and height
    * must fit in an int.
    */
   private int width;
   private int height;
   /**
    * createDate, validStart and validEnd hold GeneralizedTime values reformatted by
    * KGDateUtils.date.
    */
   private String createDate;
   private String validStart;
   private String validEnd;
   /**
    * Base64 of the octet string that is the top-level sequence's second element.
    */
   private String productCertData;
   /**
    * Base64 of the octets held in cert.
    */
   private String signatureCertData;
   /**
    * Base64 of the picture bytes, which are the same octets stored raw in imgb.
    */
   private String signData;
   private String publicKeyHash;
   private String sealPicType;
   private byte[] imgb;
   private byte[] cert;
   private String userName;
   private String orgName;
   private String keySn;

   public String getEsid() {
      return this.esid;
   }

   public void setEsid(String esid) {
      this.esid = esid;
   }

   public String getSealType() {
      return this.sealType;
   }

   public void setSealType(String sealType) {
      this.sealType = sealType;
   }

   public String getSealName() {
      return this.sealName;
   }

   public void setSealName(String sealName) {
      this.sealName = sealName;
   }

   public int getWidth() {
      return this.width;
   }

   public void setWidth(int width) {
      this.width = width;
   }

   public int getHeight() {
      return this.height;
   }

   public void setHeight(int height) {
      this.height = height;
   }

   public String getCreateDate() {
      return this.createDate;
   }

   public void setCreateDate(String createDate) {
      this.createDate = createDate;
   }

   public String getValidStart() {
      return this.validStart;
   }

   public void setValidStart(String validStart) {
      this.validStart = validStart;
   }

   public String getValidEnd() {
      return this.validEnd;
   }

   public void setValidEnd(String validEnd) {
      this.validEnd = validEnd;
   }

   public String getProductCertData() {
      return this.productCertData;
   }

   public void setProductCertData(String productCertData) {
      this.productCertData = productCertData;
   }

   public String getSignatureCertData() {
      return this.signatureCertData;
   }

   public void setSignatureCertData(String signatureCertData) {
      this.signatureCertData = signatureCertData;
   }

   public String getSignData() {
      return this.signData;
   }

   public void setSignData(String signData) {
      this.signData = signData;
   }

   public String getPublicKeyHash() {
      return this.publicKeyHash;
   }

   public void setPublicKeyHash(String publicKeyHash) {
      this.publicKeyHash = publicKeyHash;
   }

   public String getSealPicType() {
      return this.sealPicType;
   }

   public void setSealPicType(String sealPicType) {
      this.sealPicType = sealPicType;
   }

   public byte[] getImgb() {
      return this.imgb;
   }

   public void setImgb(byte[] imgb) {
      this.imgb = imgb;
   }

   public byte[] getCert() {
      return this.cert;
   }

   public void setCert(byte[] cert) {
      this.cert = cert;
   }

   public String getUserName() {
      return this.userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getOrgName() {
      return this.orgName;
   }

   public void setOrgName(String orgName) {
      this.orgName = orgName;
   }

   public String getKeySn() {
      return this.keySn;
   }

   public void setKeySn(String keySn) {
      this.keySn = keySn;
   }

   /**
    * Prints every field, including both byte arrays element by element through Arrays.toString, so
    * the output grows with the image and certificate sizes.
    */
   @Override
   public String toString() {
      return "SealGB [esid=" + this.esid + ", sealType=" + this.sealType + ", sealName=" + this.sealName + ", width=" + this.width + ", height=" + this.height + ", createDate=" + this.createDate + ", validStart=" + this.validStart + ", validEnd=" + this.validEnd + ", productCertData=" + this.productCertData + ", signatureCertData=" + this.signatureCertData + ", signData=" + this.signData + ", publicKeyHash=" + this.publicKeyHash + ", sealPicType=" + this.sealPicType + ", imgb=" + Arrays.toString(this.imgb) + ", cert=" + Arrays.toString(this.cert) + ", userName=" + this.userName + ", orgName=" + this.orgName + ", keySn=" + this.keySn + "]";
   }
}
