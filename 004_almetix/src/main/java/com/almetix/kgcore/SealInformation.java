/*
 * A mutable holder for one seal's fields, filled in by ParserKeySealData from a decrypted key
 * file. Most String fields start as empty strings, while imgType, keyPwd, userCode and phone start
 * as null, and imgValue starts as null. The setters store the references they are given, so
 * setImgValue keeps the caller's array itself, and getImgValue returns that same array.
 */
package com.almetix.kgcore;

public class SealInformation {
   private String imgPosition = "";
   /**
    * The custom Base64 alphabet used to decode this seal's other fields. The parser also stores it
    * as signSN.
    */
   private String imgTableBase64 = "";
   private String imgUserName = "";
   private String imgSignName = "";
   /**
    * Holds an MD5 hash, not the plain password. getSealByIndex compares the hash of the caller's
    * password with it.
    */
   private String imgSignPass = "";
   private String imgFileExt = "";
   private String imgWidth = "";
   private String imgHeight = "";
   /**
    * The decoded image bytes, taken from the text after the last ';' of the seal's line.
    */
   private byte[] imgValue = null;
   private String imgType;
   /**
    * Copied from the latest UNITINFO line. It stays null if the seal's line came before any
    * UNITINFO line.
    */
   private String imgUnitName = "";
   /**
    * The parser always sets this to the DEFAULT_KEYSN value.
    */
   private String keySN = "";
   private String signSN = "";
   private String fileName = "";
   /**
    * The parser sets this to the same MD5 hash as imgSignPass.
    */
   private String keyPwd;
   private String keySerial = "";
   private String userCode;
   private String sealData = "";
   private String phone;

   public String getKeySerial() {
      return this.keySerial;
   }

   public void setKeySerial(String keySerial) {
      this.keySerial = keySerial;
   }

   public String getKeyPwd() {
      return this.keyPwd;
   }

   public void setKeyPwd(String keyPwd) {
      this.keyPwd = keyPwd;
   }

   public String getFileName() {
      return this.fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getSignSN() {
      return this.signSN;
   }

   public void setSignSN(String signSN) {
      this.signSN = signSN;
   }

   public String getImgUnitName() {
      return this.imgUnitName;
   }

   public void setImgUnitName(String imgUnitName) {
      this.imgUnitName = imgUnitName;
   }

   public String getImgPosition() {
      return this.imgPosition;
   }

   public void setImgPosition(String imgPosition) {
      this.imgPosition = imgPosition;
   }

   public String getImgTableBase64() {
      return this.imgTableBase64;
   }

   public void setImgTableBase64(String imgTableBase64) {
      this.imgTableBase64 = imgTableBase64;
   }

   public String getImgUserName() {
      return this.imgUserName;
   }

   public void setImgUserName(String imgUserName) {
      this.imgUserName = imgUserName;
   }

   public String getImgSignName() {
      return this.imgSignName;
   }

   public void setImgSignName(String imgSignName) {
      this.imgSignName = imgSignName;
   }

   public String getImgSignPass() {
      return this.imgSignPass;
   }

   public void setImgSignPass(String imgSignPass) {
      this.imgSignPass = imgSignPass;
   }

   public String getImgFileExt() {
      return this.imgFileExt;
   }

   public void setImgFileExt(String imgFileExt) {
      this.imgFileExt = imgFileExt;
   }

   public String getImgWidth() {
      return this.imgWidth;
   }

   public void setImgWidth(String imgWidth) {
      this.imgWidth = imgWidth;
   }

   public String getImgHeight() {
      return this.imgHeight;
   }

   public void setImgHeight(String imgHeight) {
      this.imgHeight = imgHeight;
   }

   public byte[] getImgValue() {
      return this.imgValue;
   }

   public void setImgValue(byte[] imgValue) {
      this.imgValue = imgValue;
   }

   public String getKeySN() {
      return this.keySN;
   }

   public void setKeySN(String keySN) {
      this.keySN = keySN;
   }

   public String getImgType() {
      return this.imgType;
   }

   public void setImgType(String imgType) {
      this.imgType = imgType;
   }

   public String getSealData() {
      return this.sealData;
   }

   public void setSealData(String sealData) {
      this.sealData = sealData;
   }

   public String getPhone() {
      return this.phone;
   }

   public void setPhone(String phone) {
      this.phone = phone;
   }

   public String getUserCode() {
      return this.userCode;
   }

   public void setUserCode(String userCode) {
      this.userCode = userCode;
   }
}
