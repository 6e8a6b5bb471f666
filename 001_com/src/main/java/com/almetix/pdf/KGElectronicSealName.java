/*
 * Shared PDF name and number constants naming the entries of electronic seal data (seal number,
 * base info, versions, hash type, straddle and child lists), plus a custom Base64 alphabet string;
 * the hash type numbers 0 and 1 go with the hashType key.
 */
package com.almetix.pdf;

import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;

/**
 * 
 * <br>
 * PDF电子印章 基础信息名称
 */
public class KGElectronicSealName
{
	// 电子印章业务实际数据
	public static final PdfName SEAL = new PdfName("GoldGrid:AddSeal");
	// 印章自定义ID
	public static final PdfName SEALNUM = new PdfName("sealNum");
	// 印章签章基础信息
	public static final PdfName BASEINFO = new PdfName("BaseInfo");
	/**
	 * PdfName keys are case-sensitive, so each one must match the stored key exactly, as with the
	 * lowercase start here.
	 */
	public static final PdfName STRLEN = new PdfName("strLen");
	// 印章版本
	public static final PdfName PROVERSION = new PdfName("proVersion");
	/**
	 * Starts with a capital, unlike proVersion above, so the two keys' cases must not be swapped.
	 */
	public static final PdfName SUBVERSION = new PdfName("SubVersion");
	// 签章信息扩展标志
	public static final PdfName KGFLAGS = new PdfName("KGFlags");
	// 自定义Base64字符表
	public static final String KG_BASE64 = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	// 是否是Unicode字符集
	public static final PdfName UNICODE = new PdfName("Unicode");
	// HASH算法类型
	public static final PdfName HASH_TYPE = new PdfName("hashType");
	// 新扩展标志
	public static final PdfName NEWHASH = new PdfName("NewHash");
	// 签章所包含的智能印章签章结构
	public static final PdfName SIGSTRUCTURE = new PdfName("SigStructure");
	// 印章骑缝拆分信息（含标识字段）
	public static final PdfName STRADDLETYPE = new PdfName("StraddleType");
	// 印章骑缝拆分信息（不含标识字段）
	public static final PdfName STRADDLE = new PdfName("Straddle");
	// 子印章列表
	public static final PdfName CHILDLIST = new PdfName("ChildList");
	// HASH算法类型SHA1
	public static final PdfNumber HASH_TYPE_SHA1 = new PdfNumber(0);
	// HASH算法类型SM3
	public static final PdfNumber HASH_TYPE_SM3 = new PdfNumber(1);

}
