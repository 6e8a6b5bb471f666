/*
 * Computes a document fingerprint by digesting each page's raw content streams, its annotations
 * other than seals and signature fields, and its resources. Dictionaries, arrays, names, strings
 * and numbers are re-serialized as PDF-like text by hashObject before they reach the digest.
 * hashPageByIndex returns one encoded digest string per page. getHashByte joins each page's /ID
 * bytes and "$" + that string + CRLF into one buffer and digests it, and getHash encodes that
 * final digest with the class's own Base64 alphabet. The same KGMessageDigest instance is passed
 * through every call, so page hashes and the final hash all go through one object.
 */
package com.almetix.pdf.utils;

import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfBoolean;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfObject;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.BriviLin.text.pdf.RandomAccessFileOrArray;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.electronicseal.KGMessageDigest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;

public class HashPDFDoc10 {
	
	/**
	 * GBK is used for the fixed markers and page lines, while names and literal strings are
	 * written as ISO-8859-1.
	 */
	private static final String CHARSET = "GBK";
	private static final String BASE64_TABLE = "gx74KW1roM9qwzPFVOBLSlYaeyncdNbI=JfUCQRHtj2+Z05vshXi3GAEuT/m8Dpk6";
	
	/**
	 * Pages are walked from 1 to getNumberOfPages(). Each adds its optional /ID string bytes and
	 * then a line "$<page hash>\r\n", and the buffer reaches the digest only after every page is
	 * done.
	 */
	public static byte[] getHashByte(PdfReader reader,KGMessageDigest messageDigest) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		for(int i=1;i<=reader.getNumberOfPages();i++){
			PdfDictionary page = reader.getPageN(i);
			PdfString id = page.getAsString(PdfName.ID);
			if(id != null){
				byte[] data = id.getBytes();
				byteArrayOutputStream.write(data);
			}
			String str = hashPageByIndex(i, reader, messageDigest);
			byteArrayOutputStream.write(("$"+str+"\r\n").getBytes(CHARSET));
		}
		messageDigest.update(byteArrayOutputStream.toByteArray());
		return messageDigest.digest();
	}
	
	/**
	 * base64 and debase64 share one alphabet, so a value encoded by one decodes with the other.
	 */
	public static String base64(byte[] data) {
		KGBase64 kgBase64 = new KGBase64();
		kgBase64.setBase64Table(BASE64_TABLE);
		return kgBase64.encode(data);
	}
	
	public static byte[] debase64(String str) {
		KGBase64 kgBase64 = new KGBase64();
		kgBase64.setBase64Table(BASE64_TABLE);
		return kgBase64.decode(str);
	}
	
	public static String getHash(PdfReader reader,KGMessageDigest messageDigest) throws IOException {
		byte[] data = getHashByte(reader, messageDigest);
		return base64(data);
	}
	
	/**
	 * Hashes one page in a fixed order: raw content stream bytes first, then annotations, then
	 * resources. It returns the digest encoded with BASE64_TABLE, and any failure while reading
	 * content is rethrown as RuntimeException.
	 */
	private static String hashPageByIndex(int pageNum,PdfReader reader,KGMessageDigest messageDigest) throws IOException{
		RandomAccessFileOrArray rf = reader.getSafeFile();
		PdfDictionary dictionary = reader.getPageNRelease(pageNum);
		try {
			 // The reader's file is reopened for the raw stream reads and closed in finally;
			 // errors on close are ignored.
			 rf.reOpen();
			 PdfObject contentObject = PdfReader.getPdfObjectRelease(dictionary.get(PdfName.CONTENTS));
			    if (contentObject != null && contentObject.isStream()) {
			      // getStreamBytesRaw gives the still-encoded bytes, so the same drawing stored
			      // with a different compression produces a different hash.
			      messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) contentObject, rf));
			    } else if (contentObject != null && contentObject.isArray()) {
			      PdfArray contentArray = (PdfArray) contentObject;
			      for (int j = 0; j < contentArray.size(); j++) {
			        PdfObject object = PdfReader.getPdfObjectRelease(contentArray.getPdfObject(j));
			        if ((object != null) && (object.isStream())) {
			          messageDigest.update(PdfReader.getStreamBytesRaw((PRStream) object, rf));
			        }
			      }
			    }
		} catch (Exception e) {
			throw new RuntimeException(e);
		}finally {
			try {
				rf.close();
			} catch (Exception e2) {
			}
		}
		 
		PdfArray annotArray = dictionary.getAsArray(PdfName.ANNOTS);
	    if (annotArray != null) {
	      // Annotations are visited from last to first, so reordering the /Annots array changes
	      // the page hash.
	      for (int k = annotArray.size() - 1; k >= 0; k--) {
	        PdfDictionary annDict = annotArray.getAsDict(k);
	        if (annDict != null) {
	        	PdfName subtype = annDict.getAsName(PdfName.SUBTYPE);
	        	PdfName ftType = annDict.getAsName(PdfName.FT);
	        	// Annotations with subtype GoldGrid:AddSeal or field type Sig are left out of the
	        	// hash.
	        	if(false == (new PdfName("GoldGrid:AddSeal")).equals(subtype) && false == (new PdfName("Sig")).equals(ftType))
	        		hashObject(annDict, 2,false,reader, messageDigest);
	        }
	      }
	    }
	    // Each resource entry is resolved. For an array each element is hashed, for a dictionary
	    // each value is hashed without its key, and any other direct value is ignored. The
	    // resource category names themselves are never hashed.
	    PdfDictionary resources = dictionary.getAsDict(PdfName.RESOURCES);
	    Set<PdfName> pdfNames = resources.getKeys();
	    for(Iterator<PdfName> it=pdfNames.iterator();it.hasNext();){
	    	PdfObject obj = PdfReader.getPdfObjectRelease(resources.get(it.next()));
	    	if(obj.isArray()){
	    		PdfArray pdfArray = (PdfArray)obj;
	    		for(int i=0;i<pdfArray.size();i++){
	    			PdfObject arrayObj = PdfReader.getPdfObjectRelease(pdfArray.getPdfObject(i));
	    			hashObject(arrayObj, 2, false, reader, messageDigest);
	    		}
	    	}else if(obj.isDictionary()){
	    		PdfDictionary pdfDict = (PdfDictionary)obj;
	    		Set<PdfName> dictPdfNames = pdfDict.getKeys();
	    	    for(Iterator<PdfName> itDict=dictPdfNames.iterator();itDict.hasNext();){
	    	    	PdfObject dictObj = PdfReader.getPdfObjectRelease(pdfDict.get(itDict.next()));
	    	    	hashObject(dictObj, 2, false, reader, messageDigest);
	    	    }
	    	}
	    }
	    // The page digest is encoded with the same alphabet as base64() and becomes the text
	    // embedded in that page's "$" line.
	    KGBase64 kgBase64 = new KGBase64();
	    kgBase64.setBase64Table(BASE64_TABLE);
	    return kgBase64.encode(messageDigest.digest());
	}
	
	// Feeds a textual serialization of the PDF object into the digest
	private static void hashObject(PdfObject obj,int prnVerType,boolean ref,PdfReader reader,KGMessageDigest messageDigest) throws IOException
	  {
	    // prnVerType picks a row of the spacing tables. Every call in this class passes 2, so
	    // pVStyleAbsValue is 2 and isSpaceExist starts as firstSpaces[2], which is false.
	    int pVStyleAbsValue = Math.abs(prnVerType);
	    boolean isSpaceExist = firstSpaces[pVStyleAbsValue];
	    switch (obj.type())
	    {
	    case 2: 
	      PdfNumber objnum = (PdfNumber)obj;
	      // Numbers that carry an indirect reference add nothing to the digest.
	      if (objnum.getIndRef() != null) {
	        return;
	      }
	      // Decimals lose trailing zeros but keep at least one fraction digit. "1.500" scans back
	      // from index 4, finds only zeros down to index 3 and becomes "1.5". "1.250" stops at '5'
	      // and becomes "1.25", and "2.000" becomes "2.0". Without a '.', the int value is
	      // written.
	      String temp = objnum.toString();
	      int index = temp.indexOf('.');
	      if (index != -1) {
	        index++;
	        for (int i = temp.length() - 1; i > index; i--) {
	          if (temp.charAt(i) != '0') {
	            index = i;
	            break;
	          }
	        }
	        temp = temp.substring(0, index + 1);
	      }
	      else {
	        temp = String.valueOf(objnum.intValue());
	      }
	      messageDigest.update(temp.getBytes(CHARSET));
	      break;
	    case 4: 
	      PdfName objname = (PdfName)obj;
	      // '#' escapes are decoded to their byte, except #2F and #20, which are written back as
	      // the three characters '#','2','F' or '#','2','0'. For example, "A#42B" digests "A",
	      // byte 0x42, then "B".
	      String modti256 = objname.toString();
	      int pos = -1;
	      while ((pos = modti256.indexOf('#')) != -1) {
	        String str1 = modti256.substring(0, pos);
	        messageDigest.update(str1.getBytes("ISO-8859-1"));
	        String subhex = modti256.substring(pos + 1, pos + 3);
	        if (subhex.equalsIgnoreCase("2F")) {
	          messageDigest.update(new byte[] { 35, 50, 70 });
	        } else if (subhex.equals("20")) {
	          messageDigest.update(new byte[] { 35, 50, 48 });
	        } else {
	          messageDigest.update(Hex.decode(subhex));
	        }
	        modti256 = modti256.substring(pos + 3);
	      }
	      messageDigest.update(modti256.getBytes("ISO-8859-1"));
	      break;
	    case 6: 
	      messageDigest.update("<<".getBytes(CHARSET));
	      PdfDictionary pdfdict = (PdfDictionary)obj;
	      for (Map.Entry<PdfName, PdfObject> element : pdfdict.getKeyValSet())
	      {
	        PdfName key = (PdfName)element.getKey();
	        hashObject(key, prnVerType, ref, reader, messageDigest);
	        PdfObject value = (PdfObject)element.getValue();
	        
	        // A space goes between key and value only when the value's column in prnLSpaces is
	        // true. With row 2, a number value gives "/Count 3", while a name value gives
	        // "/Type/Page".
	        if (prnLSpaces[pVStyleAbsValue][objType[value.type()]]) {
	          messageDigest.update(new byte[] { 32 });
	        }
	        hashObject(value, prnVerType, ref, reader, messageDigest);
	        // The CRLF after an entry happens only for row 0, and not after the first entry unless
	        // firstSpaces is set. With row 2 it is never written.
	        if ((isSpaceExist) && (pVStyleAbsValue == 0)) {
	          messageDigest.update("\r\n".getBytes(CHARSET));
	        }
	        isSpaceExist = true;
	      }
	      messageDigest.update(">>".getBytes(CHARSET));
	      break;
	    case 5: 
	      messageDigest.update("[".getBytes(CHARSET));
	      PdfArray pdfsrray = (PdfArray)obj;
	      
	      ArrayList<PdfObject> objs = pdfsrray.getArrayList();
	      for (PdfObject element : objs) {
	        // A space goes before an element only when its left flag and the previous element's
	        // right flag are both set, and none follows "[" because isSpaceExist starts false.
	        // Numbers have both flags set, so [0 0 612 792] keeps single spaces, while names have
	        // no left flag and follow directly, as in [/PDF/Text].
	        boolean isL = prnLSpaces[pVStyleAbsValue][objType[element.type()]];
	        if ((isL) && (isSpaceExist)) {
	          messageDigest.update(" ".getBytes(CHARSET));
	        }
	        isSpaceExist = prnRSpaces[pVStyleAbsValue][objType[element.type()]];
	        hashObject(element, prnVerType, ref, reader, messageDigest);
	      }
	      messageDigest.update("]".getBytes(CHARSET));
	      break;
	    case 3: 
	      PdfString objstr = (PdfString)obj;
	      byte[] bytefmt = objstr.getBytes();
	      // Empty strings are written as "<>" and hex-flagged strings as uppercase hex inside
	      // angle brackets. All other strings become a parenthesized literal with control
	      // characters, parentheses and backslashes escaped.
	      if (bytefmt.length <= 0) {
	        bytefmt = "<>".getBytes(CHARSET);
	        messageDigest.update(bytefmt);
				break;
	      }
	      if (objstr.isHexWriting()) {
	        String st = "<" + Hex.toHexString(bytefmt).toUpperCase() + ">";
	        messageDigest.update(st.getBytes("ISO-8859-1"));
				break;
	      }
	      String st = objstr.toString();
	      messageDigest.update(new byte[] { 40 });
	      for (int i = 0; i < st.length(); i++) {
	        char ch = st.charAt(i);
	        switch (ch) {
	        case '\n': 
	          messageDigest.update(new byte[] { 92, 110 });
	          break;
	        case '\r': 
	          messageDigest.update(new byte[] { 92, 114 });
	          break;
	        case '\t': 
	          messageDigest.update(new byte[] { 92, 116 });
	          break;
	        case '\b': 
	          messageDigest.update(new byte[] { 92, 98 });
	          break;
	        case '\f': 
	          messageDigest.update(new byte[] { 92, 102 });
	          break;
	        case '(': 
	          messageDigest.update(new byte[] { 92, 40 });
	          break;
	        case ')': 
	          messageDigest.update(new byte[] { 92, 41 });
	          break;
	        case '\\': 
	          // escape prefix, then the backslash itself via default
	          messageDigest.update(new byte[] { 92 });
	        default: 
	          // Each char is encoded as ISO-8859-1, so a character outside that set becomes the
	          // encoder's replacement byte.
	          messageDigest.update(new String(new char[] { ch }).getBytes("ISO-8859-1"));
	        }
	      }
	      messageDigest.update(new byte[] { 41 });
	      break;
	    case 1: 
	      PdfBoolean pdfboo = (PdfBoolean)obj;
	      String sttmp = pdfboo.booleanValue() ? "true" : "false";
	      messageDigest.update(sttmp.getBytes(CHARSET));
	      break;
	    case 7: 
	      PdfStream pdfStream = (PdfStream)obj;
	      // Copying the stream's entries into a plain PdfDictionary makes the recursive call take
	      // the dictionary branch rather than this one. The "stream" keyword, the raw bytes and
	      // "endstream" follow it.
	      PdfDictionary dict = new PdfDictionary();
	      dict.merge(pdfStream);
	      hashObject(dict, prnVerType, ref, reader, messageDigest);
	      messageDigest.update("stream\r\n".getBytes(CHARSET));
	      byte[] b = null;
	      RandomAccessFileOrArray rf = reader.getSafeFile();
	      try
	      {
	        rf.reOpen();
	        // The stream must be a PRStream belonging to this reader for its raw bytes to be read
	        // from the reopened file.
	        b = PdfReader.getStreamBytesRaw((PRStream)pdfStream, rf);
	      } finally {
	        try {
	          rf.close();
	        }
	        catch (Exception e) {}
	      }
	      messageDigest.update(b);
	      messageDigest.update("\r\nendstream".getBytes(CHARSET));
	      break;
	    case 8: 
	      messageDigest.update("null".getBytes(CHARSET));
	      break;
	    case 10: 
	      // Indirect references add bytes only when ref is true, and every call here passes false,
	      // so references contribute nothing.
	      if (ref) {
	        PdfIndirectReference objref = (PdfIndirectReference)obj;
	        messageDigest.update(objref.toString().getBytes(CHARSET));
	      }
	      break;
	    default: 
	      break;
	    }
	  }
	  // Spacing rules per print version; inner tables are indexed through objType
	  private static final boolean[] firstSpaces = { false, true, false };
	  /**
	   * objType is indexed by PdfObject.type() and gives the column in prnLSpaces/prnRSpaces. Type
	   * 2 (number) maps to column 1 and type 4 (name) to column 4.
	   */
	  private static final int[] objType = { 0, 0, 1, 3, 4, 6, 7, 8, 5, 0, 9 };
	  /**
	   * prnLSpaces[row][column] says whether an element of that column takes a space before it.
	   * Row 2, the only row used here, turns this off for columns 3, 4, 6, 7 and 8.
	   */
	  private static final boolean[][] prnLSpaces = { { true, true, true, true, true, true, true, true, true, true }, { true, true, true, false, false, true, true, true, true, true }, { true, true, true, false, false, true, false, false, false, true } };
	  
	  /**
	   * prnRSpaces says whether the next element may be spaced after this one. Row 2 turns this
	   * off for columns 3, 6, 7 and 8, so a name (column 4) still allows a space after it.
	   */
	  private static final boolean[][] prnRSpaces = { { true, true, true, true, true, true, true, true, true, true }, { true, true, true, false, true, true, true, true, true, true }, { true, true, true, false, true, true, false, false, false, true } };
}
