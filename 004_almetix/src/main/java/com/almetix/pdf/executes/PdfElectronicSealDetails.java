/*
 * Collects the details of each seal in a PDF and checks it for changes. before registers a
 * callback that the writer base class calls with a seal dictionary, a page number and the
 * document's current hash. The callback fills a Signinfo with the seal's fields, pages, tamper and
 * certificate results and on-page position, then appends it to seals. after sorts that list by
 * seal index, and getSeals returns it; an optional PdfElecDigitalSigVerify, set before the run,
 * decides certificate signature results.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PRIndirectReference;
import com.BriviLin.text.pdf.PRStream;
import com.BriviLin.text.pdf.PdfArray;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectReference;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfNumber;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.exception.KGElecDigitalSigVerifyException;
import com.almetix.pdf.KGElectronicSealName;
import com.almetix.pdf.executes.electronicseal.customize.PdfElecWriter;
import com.almetix.pdf.executes.electronicseal.customize.PdfElecWriterAspect;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 该类为印章信息详细获取的核心类
 */
public class PdfElectronicSealDetails extends PdfElecWriter {
	/**
	 * Filled only while the writer runs and never cleared here, so reusing one instance keeps
	 * entries from earlier runs.
	 */
	private List<Signinfo> seals;

	public PdfElectronicSealDetails() {
		seals = new ArrayList<Signinfo>();
	}


	@Override
	protected void before(final PdfReader reader, PdfStamper stamper)	throws DocumentException, IOException {
		super.before(reader, stamper);
		// The callback reads digitalSigVerifier when it runs, not when it is registered, so the
		// verifier only has to be set before the seals are processed.
		this.addExtraExecute(new PdfElecWriterAspect() {
			@Override
			public void execute(PdfReader reader, PdfStamper stamper,PdfDictionary seal,int kgPageSize,String newHash) throws IOException {
				PdfName name = seal.getAsName(PdfName.SUBTYPE);
				// Other annotation subtypes, and seals whose parse yields null, are skipped
				// without a record.
				if (KGElectronicSealName.SEAL.equals(name)) {
					Map<String, String> map = KGPdfUtils.parseSeal(seal);
					PdfArray r = seal.getAsArray(PdfName.RECT);
					PdfString id = seal.getAsString(new PdfName("id"));
					if (map != null) {
						Signinfo si = new Signinfo() ;
						si.setPage(collectPageNumbers(reader, seal, kgPageSize));
						// Integer.valueOf throws NumberFormatException when sealIndex is missing
						// or not numeric, and that exception propagates out of the callback.
						si.setIndex(Integer.valueOf(map.get("sealIndex")));
						si.setAppName(map.get("AppName"));
						si.setCompName(map.get("CompName"));
						si.setKeySn(map.get("KeySerial"));
						si.setSignSn(map.get("SealSerial"));
						si.setSignTime(map.get("CreateTime"));
						si.setUserName(map.get("UserName"));
						si.setSignName(map.get("KeyName"));
						// String.valueOf on a null PdfString gives the text "null", so a seal
						// without an id gets signid "null" rather than null.
						si.setSignid(String.valueOf(id));
						PRIndirectReference ref = seal.getIndRef();
						if (ref != null) {
							si.setId(ref.toString());
						}
											
						String hashType = map.get("hashType");
						if (hashType != null) {
							si.setHashType(hashType);
						}
						String extParam = map.get("ExtParam1");
						if (extParam != null) {
							si.setExtParam(extParam);
						}
						//设置签章验证结果
						PdfDictionary info = seal.getAsDict(PdfName.INFO);
						PdfNumber v = info.getAsNumber(KGElectronicSealName.SUBVERSION);
						PdfString newH = info.getAsString(KGElectronicSealName.NEWHASH);
						// A NEWHASH entry means the hash is recomputed over the seal; the
						// calc10NewHash form that also takes the reader and refsMap is used only
						// when KGFLAGS is present.
						if (newH != null) {
							String strNewhash = null;
							PdfNumber p = info.getAsNumber(KGElectronicSealName.KGFLAGS);
							if (p == null) {
								strNewhash = KGPdfUtils.calc10NewHash(seal, newHash, getMessageDigest());
							} else {
								strNewhash = KGPdfUtils.calc10NewHash(reader, seal, newHash, getMessageDigest(), true, refsMap);
							}
							if (!strNewhash.equals(newH.toString())) { // 对比新算法MD5 不匹配，说明文件被更改
								si.setTamper(true);
							}
							// For subversion 2, hash and newHash are the stored and recomputed
							// values; otherwise hash is the seal's recorded strMd5 and newHash is
							// the hash handed to the callback.
							if (v.intValue() == 2) {// 新算法,存储的hash就是最新的hash值
								si.setHash(newH.toString());
								si.setNewHash(strNewhash);
							} else {
								si.setHash(map.get("strMd5"));
								si.setNewHash(newHash);
							}
						} else {
							// Seals without NEWHASH compare their recorded strMd5 with the
							// callback's hash while ignoring letter case, so "AB12" and "ab12"
							// count as a match.
							String strMd5 = map.get("strMd5");
							if (!strMd5.equalsIgnoreCase(newHash)) {
								si.setTamper(true);
							}
							si.setHash(strMd5);	
							si.setNewHash(newHash);
						}
						
						/*验证数字证书单独加上去的验证*/
						PdfIndirectReference certContextRef = seal.getAsIndirectObject(new PdfName("certContext"));
						PdfIndirectReference certSignMsgRef = seal.getAsIndirectObject(new PdfName("certSignMsg"));
						// Certificate data is read only when both streams are referenced; a seal
						// with just one of them keeps digitalSigVerify at "0".
						if (certContextRef != null && certSignMsgRef != null) {
							PRStream certContext = (PRStream) reader.getPdfObject(certContextRef.getNumber());
							byte[] certByte = PdfReader.getStreamBytesRaw(certContext);
							// Streams are decompressed only when their filter is FlateDecode;
							// other bytes are used as read.
							if (PdfName.FLATEDECODE.equals(certContext.get(PdfName.FILTER))) {
								certByte = PdfReader.FlateDecode(certByte);
							}
							// The stream text is read as UTF-16LE and re-encoded as UTF-8, so the
							// byte pair 0x41 0x00 becomes the single byte 0x41.
							si.setCert(new String(certByte, "UTF-16LE").getBytes("UTF-8"));
							PRStream certSignMsg = (PRStream) reader.getPdfObject(certSignMsgRef.getNumber());
							byte[] msgByte = PdfReader.getStreamBytesRaw(certSignMsg);
							if (PdfName.FLATEDECODE.equals(certSignMsg.get(PdfName.FILTER))) {
								msgByte = PdfReader.FlateDecode(msgByte);
							}
							
							si.setSignData(new String(msgByte, "UTF-16LE").getBytes("UTF-8"));

							// Without a verifier the certificate and signature are still stored,
							// but digitalSigVerify stays "0".
							if (digitalSigVerifier != null) {
								try {
									// The verifier gets the signature, the newHash text as GBK
									// bytes, the certificate and the seal. The result is "1" only
									// if it returns true and the hash check found no tampering,
									// and "2" otherwise; an exception also gives "2", with its
									// message kept in errorInfo.
									if (digitalSigVerifier.verify(si.getSignData(),si.getNewHash().getBytes("GBK"), si.getCert(),seal) && !si.isTamper()) {
										si.setDigitalSigVerify("1");
									} else {
										si.setDigitalSigVerify("2");
									}
								} catch (KGElecDigitalSigVerifyException e) {
									si.setDigitalSigVerify("2");
									si.setErrorInfo(e.getMessage());
								}
							}
						}
						
						PdfString timestamp = seal.getAsString(new PdfName("TSTime"));
						if (timestamp != null) {
							// Copies the hash tamper result as "true" or "false"; the certificate
							// check above never changes tamper, so this reflects the hash
							// comparison alone.
							si.setTsIsTamper(String.valueOf(si.isTamper()));
							si.setTsTime(timestamp.toString());
						}
						
						Rectangle rect = reader.getPageSize(kgPageSize);
						int rot = reader.getPageRotation(kgPageSize);
						float w = rect.getWidth();
						float h = rect.getHeight();
						// Both rectangle corners are mapped through the size and rotation of the
						// seal's page. normalize then orders them so the lower-left corner comes
						// first, however the rotation swapped them.
						Map<String, Float> point1 = KGPdfUtils.RotationXY(r.getAsNumber(0).floatValue(), r.getAsNumber(1).floatValue(), w, h, rot);
						Map<String, Float> point2 = KGPdfUtils.RotationXY(r.getAsNumber(2).floatValue(), r.getAsNumber(3).floatValue(), w, h, rot);
						Rectangle rectangle = new Rectangle(point1.get("x").floatValue(), point1.get("y").floatValue(),
								point2.get("x").floatValue(), point2.get("y").floatValue());

						rectangle.normalize();
						si.setRect(rectangle);
						seals.add(si);
					}
				}
			}
		});

	}
	/**
	 * Returns the seal's pages in insertion order with no duplicates: the given page first, then
	 * each page object found at the even positions of the seal's ChildList. Example: page 3 with a
	 * ChildList naming pages 3 and 5 gives [3, 5].
	 */
	private LinkedHashSet<Integer> collectPageNumbers(PdfReader reader,PdfDictionary seal,int defaultPageNum){
		LinkedHashSet<Integer> pageNums = new LinkedHashSet<Integer>(); 
		pageNums.add(defaultPageNum);
		
		PdfArray array = seal.getAsArray(new PdfName("ChildList"));
		if(array==null){
			return pageNums;
		}else{
			for(int i = 0;i<array.size();i=i+2){
				PdfIndirectReference ref = array.getAsIndirectObject(i);
				PdfName subtype =((PdfDictionary)reader.getPdfObject(ref.getNumber())).getAsName(PdfName.TYPE);
				if(PdfName.PAGE.toString().equals(subtype.toString())){
					// Each page reference is matched to a page number by scanning all pages for
					// the same object number, so the work grows with page count times ChildList
					// length.
					for(int j =1;j<=reader.getNumberOfPages();j++){
						if(reader.getPageN(j).getIndRef().getNumber()==ref.getNumber()){
							pageNums.add(j);
						}
					}
				}
			}
		}
		return pageNums;
	}

	@Override
	protected void after(PdfReader reader, PdfStamper stamper) throws DocumentException, IOException {
		super.after(reader, stamper);
		// Collections.sort is stable, so seals with an equal index keep the order in which the
		// callback added them.
		Collections.sort(seals, new Comparator<Signinfo>() {
			@Override
			public int compare(Signinfo o1, Signinfo o2) {
				return Integer.compare(o1.getIndex(), o2.getIndex());
			}
		});
	}
	/**
	 * 返回文档中所有的印章信息
	 * 
	 * @return 所有的印章信息
	 */
	public List<Signinfo> getSeals() {
		// Returns the live list rather than a copy, so changes made by a caller affect this
		// instance.
		return seals;
	}
	/**
	 * Optional; while null, no certificate signature check is made.
	 */
	private PdfElecDigitalSigVerify digitalSigVerifier;
	public void setPdfElecDigitalSigVerify(PdfElecDigitalSigVerify digitalSigVerify) {
		digitalSigVerifier= digitalSigVerify;
	}
	/**
	 * Implementations return true to accept. Throwing KGElecDigitalSigVerifyException records its
	 * message as errorInfo and marks the seal "2".
	 */
	public interface PdfElecDigitalSigVerify {
		/**
		 * @param subhex 签名结果
		 * @param hashbytes 原文件的hash（没有经过base64编码的值）
		 * @param certByte 证书byte
		 * @param seal 印章字典，如果有特殊需求可以使用这个字典去处理。
		 * @return 验证通过返回true
		 */
		boolean verify(byte[] subhex, byte[] hashbytes, byte[] certByte, PdfDictionary seal);
	}

	/**
	 * 文档中单个印章的信息
	 */
	public class Signinfo {
		/**
		 * For records built by the callback, this set starts with the page the callback was called
		 * for.
		 */
		private LinkedHashSet<Integer> pages;
		private int index;// 标识1为最早的一个,3 是最新的
		private String signid;// 数字证书专用
		private String id;
		private String signName;// 印章名称
		private String appName;// 印章系统名
		private String compName;// 盖章的公司名称
		private String userName;// 盖章人名称
		private String keySn;// 电子印章key的序列号
		private String signSn;// 电子印章key中的盖章序列号，该序列号唯一标识印章
		private String signTime;// yyyy/MM/dd HH:mm:ss盖章时间
		private String hash;// ，原文件的hash
		private boolean tamper;// 是否被篡改
		private byte[] cert;// 证书的编码
		private byte[] signData;// 签名结果
		private String newHash;// 本次盖章以后，文档的新的hash
		private String extParam; //扩展参数
		private String errorInfo; //验证异常信息
		/**
		 * Null unless the seal has a TSTime entry, in which case it is "true" or "false"; it is
		 * read through tsIsTamper(), since there is no get form.
		 */
		private String tsIsTamper;
		private String tsTime;
		/**
		 * 数字证书验证是否通过，默认为"0"(未设置)， "1"为通过，"2"表示不通过
		 */
		private String digitalSigVerify = "0";
		/** hash比较方式，默认为"0" */
		private String hashType = "0";
		/**
		 * 印章在页面上的位置，已按页面旋转换算
		 */
		private Rectangle rect;

		public String getErrorInfo() {
			return errorInfo;
		}

		public void setErrorInfo(String errorInfo) {
			this.errorInfo = errorInfo;
		}

		public String getSignName() {
			return signName;
		}

		public void setSignName(String signName) {
			this.signName = signName;
		}

		public LinkedHashSet<Integer> getPage() {
			return pages;
		}

		public void setPage(LinkedHashSet<Integer> page) {
			this.pages = page;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getCompName() {
			return compName;
		}

		public void setCompName(String compName) {
			this.compName = compName;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getKeySn() {
			return keySn;
		}

		public void setKeySn(String keySn) {
			this.keySn = keySn;
		}

		public String getSignSn() {
			return signSn;
		}

		public void setSignSn(String signSn) {
			this.signSn = signSn;
		}

		public String getSignTime() {
			return signTime;
		}

		public void setSignTime(String signTime) {
			this.signTime = signTime;
		}

		public String getHash() {
			return hash;
		}

		public void setHash(String hash) {
			this.hash = hash;
		}

		public boolean isTamper() {
			return tamper;
		}

		public void setTamper(boolean tamper) {
			this.tamper = tamper;
		}

		public byte[] getCert() {
			return cert;
		}

		public void setCert(byte[] cert) {
			this.cert = cert;
		}

		public byte[] getSignData() {
			return signData;
		}

		public void setSignData(byte[] signData) {
			this.signData = signData;
		}

		public String getNewHash() {
			return newHash;
		}

		public void setNewHash(String newHash) {
			this.newHash = newHash;
		}

		public String getHashType() {
			return hashType;
		}

		public void setHashType(String hashType) {
			this.hashType = hashType;
		}

		public Rectangle getRect() {
			return rect;
		}

		public void setRect(Rectangle rect) {
			this.rect = rect;
		}

		public String getDigitalSigVerify() {
			return digitalSigVerify;
		}

		public void setDigitalSigVerify(String digitalSigVerify) {
			this.digitalSigVerify = digitalSigVerify;
		}

		@Override
		public String toString() {
			return "KgPdfSignInfo [index=" + index + ", signName=" + signName + ", appName=" + appName + ", compName="
					+ compName + ", userName=" + userName + ", keySn=" + keySn + ", signSn=" + signSn + ", signTime=" + signTime + ", signid=" + signid + "]";
		}

		@Override
		public int hashCode() {
			// Uses only index and signTime, matching equals, so two seals with the same index and
			// time are equal even if their other fields differ.
			final int prime = 31;
			int result = 1;
			result = prime * result + index;
			result = prime * result + ((signTime == null) ? 0 : signTime.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Signinfo other = (Signinfo) obj;
			if (index != other.index)
				return false;
			if (signTime == null) {
				if (other.signTime != null)
					return false;
			} else if (!signTime.equals(other.signTime))
				return false;
			return true;
		}

		public String getSignid() {
			return signid;
		}

		public void setSignid(String signid) {
			this.signid = signid;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String tsIsTamper() {
			return tsIsTamper;
		}

		public void setTsIsTamper(String isTamper) {
			this.tsIsTamper = isTamper;
		}

		public String getTsTime() {
			return tsTime;
		}

		public void setTsTime(String time) {
			this.tsTime = time;
		}

		public String getExtParam() {
			return extParam;
		}

		public void setExtParam(String extParam) {
			this.extParam = extParam;
		}

	}
}
