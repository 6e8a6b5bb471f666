/*
 * Declares shared constants: PdfName keys, one String, and two PdfNumber values for the hash type.
 */
package com.almetix.pdf;

import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;

public class KGElectronicSealName {
	
	public static final PdfName SEAL = new PdfName("GoldGrid:AddSeal");
	
	public static final PdfName SEALNUM=new PdfName("sealNum");
	
	public static final PdfName BASEINFO=new PdfName("BaseInfo");
	
	public static final PdfName STRLEN=new PdfName("strLen");

	public static final PdfName PROVERSION=new PdfName("proVersion");
	
	public static final PdfName SUBVERSION = new PdfName("SubVersion");
	
	/**
	 * A plain String, not a PdfName, holding 65 characters that are used exactly as written.
	 */
	public static final String KG_BASE64="=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	public static final PdfName UNICODE=new PdfName("Unicode");

	public static final PdfName HASH_TYPE = new PdfName("hashType");

	public static final PdfName NEWHASH=new PdfName("NewHash");
	
	public static final PdfName SIGSTRUCTURE=new PdfName("SigStructure");
	
	public static final PdfName STRADDLETYPE=new PdfName("StraddleType");
	
	public static final PdfName STRADDLE=new PdfName("Straddle");
	
	public static final PdfName CHILDLIST=new PdfName("ChildList");

	/**
	 * These are the two numbers paired with the HASH_TYPE key: 0 under the SHA1 name and 1 under
	 * the SM3 name.
	 */
	public static final PdfNumber HASH_TYPE_SHA1 = new PdfNumber(0);
	public static final PdfNumber HASH_TYPE_SM3 = new PdfNumber(1);

}
