/*
 * Reads an AES-encrypted key file, decrypts it and turns its text lines into a list of
 * SealInformation records, which callers then read in full or fetch by index with a password
 * check. parserKeyFileData must run first, because it creates the seals list; before that
 * getAllSeals returns null and getSealByIndex fails on the null list. A line whose key before the
 * first '=' is UNITINFO sets the unit name given to every seal line after it. Every other line
 * yields one seal whose fields are decoded with that line's own Base64 alphabet, and all decrypted
 * and decoded text is read as GBK.
 */
package com.almetix.kgcore;

import com.almetix.encrypt.KGBase64;
import com.almetix.encrypt.MD5;
import com.almetix.exception.KGErrorPwdException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ParserKeySealData {
   /**
    * The same value is written as the keySN of every seal parsed from a file.
    */
   public static final String DEFAULT_KEYSN = "2307534354093643";
   private static final String CHARSET = "GBK";
   /**
    * Null until parserKeyFileData runs. Each run replaces it with a new list, so seals from an
    * earlier file are dropped.
    */
   private List<SealInformation> seals;

   /**
    * Throws IllegalArgumentException when the path is missing or names a directory. Any failure
    * while reading, decrypting or parsing is wrapped in RuntimeException, and the list then keeps
    * the seals added before the failure.
    */
   public void parserKeyFileData(String keyPath) throws IOException {
      File keyFile = new File(keyPath);
      if (keyFile.exists() && keyFile.isFile()) {
         BufferedReader reader = null;
         BufferedInputStream streamKeyFile = null;
         String keyStr = null;
         KGBase64 encoder = new KGBase64();
         this.seals = new ArrayList();

         try {
            streamKeyFile = new BufferedInputStream(new FileInputStream(keyFile));
            ByteArrayOutputStream outKeyData = new ByteArrayOutputStream();
            this.copyStream(streamKeyFile, outKeyData);
            // The key text comes from the encoder while it still has its default alphabet. This
            // must happen before the loop calls setBase64Table on the same encoder.
            keyStr = new String(encoder.decode("bGl1a2luZ2dyaWRwZW5nXg=="), "GBK");
            // getBytes uses the platform default charset, and AES accepts the result only if it is
            // 16, 24 or 32 bytes long.
            byte[] keyByte = keyStr.getBytes();
            SecretKeySpec key = new SecretKeySpec(keyByte, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE. doFinal strips the PKCS5 padding and throws if the
            // data was not encrypted with this key.
            cipher.init(2, key);
            byte[] clearData = cipher.doFinal(outKeyData.toByteArray());
            reader = new BufferedReader(new StringReader(new String(clearData, "GBK")));
            String line = null;
            String keySN = null;
            String unitName = null;

            while((line = reader.readLine()) != null) {
               // Each line must contain '='. Without one, substring(0, -1) throws and the whole
               // parse ends in RuntimeException.
               int js = line.indexOf("=");
               if ("UNITINFO".equalsIgnoreCase(line.substring(0, js))) {
                  String str = line.substring(js + 1);
                  js = str.indexOf("=");
                  // The first 65 characters after '=' are the alphabet handed to decodeWithTable,
                  // and the rest is the encoded unit name.
                  String base64Table = str.substring(0, 65);
                  unitName = this.decodeWithTable(str.substring(65), base64Table);
               } else {
                  String str = line.substring(js + 1);
                  js = str.lastIndexOf(";");
                  // The fields are the ';'-separated parts up to the last ';', and the text after
                  // it is the encoded image. For example "S=a;b;c;d;e;f;g;h;IMG" gives eight
                  // parts, a to h, and the image "IMG".
                  String[] strs = str.substring(0, js + 1).split(";");
                  SealInformation seal = new SealInformation();
                  seal.setImgPosition(strs[0]);
                  seal.setImgTableBase64(strs[1]);
                  // The second field serves both as the decoding alphabet for the other fields and
                  // as signSN.
                  seal.setSignSN(strs[1]);
                  seal.setImgUserName(this.decodeWithTable(strs[2], seal.getImgTableBase64()));
                  seal.setImgSignName(this.decodeWithTable(strs[3], seal.getImgTableBase64()));
                  // The password is kept only as the MD5 of its GBK text, and getSealByIndex
                  // compares against this hash.
                  seal.setImgSignPass(MD5.stringToMD5(this.decodeWithTable(strs[4], seal.getImgTableBase64()), "GBK"));
                  seal.setKeyPwd(MD5.stringToMD5(this.decodeWithTable(strs[4], seal.getImgTableBase64()), "GBK"));
                  seal.setImgFileExt(this.decodeWithTable(strs[5], seal.getImgTableBase64()));
                  seal.setImgWidth(this.decodeWithTable(strs[6], seal.getImgTableBase64()));
                  seal.setImgHeight(this.decodeWithTable(strs[7], seal.getImgTableBase64()));
                  seal.setImgUnitName(unitName);
                  seal.setKeySN("2307534354093643");
                  String image = str.substring(js + 1);
                  // The alphabet is reset on every seal line, so each image is decoded with its
                  // own line's table.
                  encoder.setBase64Table(seal.getImgTableBase64());
                  byte[] imgByte = encoder.decode(image);
                  seal.setImgValue(imgByte);
                  this.seals.add(seal);
               }
            }
         } catch (Exception e) {
            throw new RuntimeException(e);
         } finally {
            this.closeQuietly(reader);
            this.closeQuietly(streamKeyFile);
         }

      } else {
         throw new IllegalArgumentException(".key文件不存在或不是文件：" + keyPath);
      }
   }

   public List<SealInformation> getAllSeals() {
      return this.seals;
   }

   /**
    * Checks in a fixed order: first an empty list, then the index range, then the password hash.
    * With 3 seals, index 3 reports the range 0~2, and a wrong password throws KGErrorPwdException.
    */
   public SealInformation getSealByIndex(int sealNumb, String password) {
      if (this.seals.isEmpty()) {
         throw new IllegalArgumentException(".key文件不存在签章.");
      } else if (sealNumb > -1 && sealNumb < this.seals.size()) {
         SealInformation seal = (SealInformation)this.seals.get(sealNumb);
         if (MD5.stringToMD5(password, "GBK").equals(seal.getImgSignPass())) {
            return seal;
         } else {
            throw new KGErrorPwdException("密码不正确,印章序号:" + sealNumb);
         }
      } else {
         throw new IllegalArgumentException("sealNumb取值范围0~" + (this.seals.size() - 1) + " : " + sealNumb);
      }
   }

   /**
    * Uses a fresh KGBase64 for each call, so changing its alphabet here does not affect the
    * encoder shared in parserKeyFileData.
    */
   private String decodeWithTable(String base64Str, String base64Table) throws UnsupportedEncodingException {
      KGBase64 base64 = new KGBase64();
      base64.setBase64Table(base64Table);
      byte[] bytes = base64.decode(base64Str);
      return new String(bytes, "GBK");
   }

   /**
    * Copies in 1024-byte chunks until read returns -1. It leaves both streams open, so the caller
    * must close them.
    */
   private void copyStream(InputStream in, OutputStream out) throws IOException {
      int len = -1;
      byte[] buffer = new byte[1024];

      while((len = in.read(buffer)) != -1) {
         out.write(buffer, 0, len);
      }

      out.flush();
   }

   /**
    * Accepts null and swallows IOException, so a failing close in the finally block does not
    * replace the exception from the parse.
    */
   private void closeQuietly(Closeable closeable) {
      try {
         if (closeable != null) {
            closeable.close();
         }
      } catch (IOException e) {
      }

   }
}
