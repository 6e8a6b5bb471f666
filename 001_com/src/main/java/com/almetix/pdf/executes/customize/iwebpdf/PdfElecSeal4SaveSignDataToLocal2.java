/*
 * Stamps one group of seal records onto a PDF as electronic seals, running the inherited seal
 * steps once per record. before() uses the first record to write page IDs and to turn on straddle
 * mode. execute() then handles every record in turn: it maps the seal box into the rotated page's
 * coordinates, loads the seal image, fills in seal, certificate and timestamp data, and calls the
 * parent execute on that record's page. The list is set to null at the end, so a second execute
 * call returns at once.
 */
package com.almetix.pdf.executes.customize.iwebpdf;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.Image;
import com.BriviLin.text.ImgRaw;
import com.BriviLin.text.Rectangle;
import com.BriviLin.text.pdf.PdfDictionary;
import com.BriviLin.text.pdf.PdfIndirectObject;
import com.BriviLin.text.pdf.PdfName;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.BriviLin.text.pdf.PdfStream;
import com.BriviLin.text.pdf.PdfString;
import com.almetix.encrypt.KGBase64;
import com.almetix.pdf.executes.PdfElectronicSeal;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicSig;
import com.almetix.pdf.executes.electronicseal.KGPdfElectronicTSA;
import com.almetix.pdf.utils.KGPdfUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PdfElecSeal4SaveSignDataToLocal2 extends PdfElectronicSeal {

	// 印章对象集合
	private List<KGSealInfo> sealInfos;

	// 重新计算HASH
	private boolean reCalcHash = false;

	// 时间戳
	private KGPdfElectronicTSA electronicTSA = new KGPdfElectronicTSA();

	/**
	 * One signature helper and one timestamp helper are shared by all records; each iteration
	 * overwrites their data before registering them again.
	 */
	private KGPdfElectronicSig electronicSig = new KGPdfElectronicSig();
	// 0: icon image placed by rectangle, 1: icon2018 png placed by center point
	private int platform = 0;

	protected PdfElecSeal4SaveSignDataToLocal2(List<KGSealInfo> sealInfos) {
		this.sealInfos = sealInfos;
	}

	@Override
	protected void before(PdfReader pdfReader, PdfStamper pdfStamper) throws DocumentException, IOException {
		// Page IDs come from the first record as a '^'-separated list, and the k-th entry goes to
		// page k+1; for example "a^b" tags pages 1 and 2. Pages for which the reader returns null
		// are skipped.
		if (sealInfos.size() > 0) {
			KGSealInfo sealInfo = sealInfos.get(0);
			String pageids[] = sealInfo.getPageID().split("\\^");
			for (int k = 0; k < pageids.length; k++) {
				PdfDictionary dict = pdfReader.getPageNRelease(k + 1);
				if (dict != null) {
					dict.put(PdfName.ID, new PdfString(pageids[k]));
				}
			}
		}

		// 多页、骑缝章
		KGSealInfo sealInfo = sealInfos.get(0);
		// A batch ID or an explicit straddle type turns on straddle data, and a missing straddle
		// type defaults to "1", so the parent always receives one.
		if (sealInfo.getBatchID() != null || sealInfo.getStraddleType() != null) {
			setQfzData(true);
			if (sealInfo.getStraddleType() == null) {
				sealInfo.setStraddleType("1");
			}
			setStraddleType(sealInfo.getStraddleType());
			setQfzSigCertSetChildNode(true);
		}
		setCombine(true);
		super.before(pdfReader, pdfStamper);
		// Straddle data stays on only for batched records; a record with just a straddle type has
		// it on only while the parent before() runs.
		if (sealInfo.getBatchID() == null) {
			setQfzData(false);
		}
	}

	@Override
	public void execute(PdfReader pdfReader, PdfStamper pdfStamper, int pageNum) throws DocumentException, IOException {
		if (sealInfos == null)
			return;

		for (int i = 0; i < sealInfos.size(); i++) {
			KGSealInfo sealInfo = sealInfos.get(i);

			int pagen = sealInfo.getPage();
			int rotation = pdfReader.getPageRotation(pagen);

			Rectangle rect = new Rectangle(sealInfo.getLeft(), sealInfo.getBottom(), sealInfo.getRight(), sealInfo.getTop(), 0);
			rect.normalize();
			float width = rect.getWidth();
			float height = rect.getHeight();

			// On pages turned a quarter turn, width and height swap so the image matches the page
			// as displayed.
			if (rotation == 90 || rotation == 270) {
				width = rect.getHeight();
				height = rect.getWidth();
			}

			float x = (sealInfo.getLeft() + sealInfo.getRight()) / 2;
			float y = (sealInfo.getBottom() + sealInfo.getTop()) / 2;

			Rectangle pageRect = pdfReader.getPageSizeWithRotation(pagen);

			float tmp = 0;
			// Moves the box center into rotated-page coordinates using the rotated page size; for
			// example, rotation 90, center (100, 200) and rotated page height 600 give (200, 500).
			if (rotation == 90) {
				tmp = x;
				x = y;
				y = pageRect.getHeight() - tmp;
			} else if (rotation == 180) {
				x = pageRect.getWidth() - x;
				y = pageRect.getHeight() - y;
			} else if (rotation == 270) {
				tmp = x;
				x = pageRect.getWidth() - y;
				y = tmp;
			}

			// The icon path wraps a stream built from the record in a raw image that points at it
			// by indirect reference; the decoded icon bytes are also stored as the image's raw
			// data, marked as deflated.
			if (sealInfo.getIcon() != null) {
				platform = 0;

				PdfStream icon = KGiWebPdfParser.createImg(sealInfo, pdfStamper);
				PdfIndirectObject pdfIndirectObject = pdfStamper.getWriter().addToBody(icon);

				Image image = new ImgRaw((int) width, (int) height, 1, 1, null);

				image.setDirectReference(pdfIndirectObject.getIndirectReference());

				image.setDeflated(true);

				KGBase64 base64 = new KGBase64();
				byte[] iconbyte = base64.decode(sealInfo.getIcon());
				image.setRawData(iconbyte);
				setImage(image);
			} else if (sealInfo.getIcon2018() != null) {
				platform = 1;
				KGBase64 base64 = new KGBase64();
				base64.setBase64Table("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@*-");
				byte[] imgdata = base64.decode(sealInfo.getIcon2018());
				setImage(imgdata, "png", (int) width, (int) height);
			}
			// If a record has neither icon, platform keeps the previous record's value, which
			// starts at 0.
			if (platform == 0) {
				setRect(new Rectangle(x - width / 2, y - height / 2, x + width / 2, y + height / 2, 0));
			} else if (platform == 1) {
				setXY(x, y);
			}

			if (isNotEmpty(sealInfo.getSealSource()))
				setSealSource(sealInfo.getSealSource());
			setSubVersion(0);
			// On the re-hash path, the base info is decoded with its own table, read as UTF-16LE
			// text and parsed into key/value pairs that supply the seal message and the protection
			// flag.
			if (reCalcHash) {
				KGBase64 base64 = new KGBase64();
				base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
				String baseInfo = new String(base64.decode(sealInfo.getBaseInfo()), "UTF-16LE");
				Map<String, String> map = KGPdfUtils.getBaseInfo(baseInfo);
				setSealMsg(map.get("KeySerial"), map.get("CompName"), map.get("UserName"), map.get("SealSerial"), map.get("KeyName"));
				setProtectDoc(map.get("bProtectDoc"));
				setProversion(6); // 重新计算HASH，version=6
			} else {
				// A stored version of 0 leaves the parent's version unchanged.
				if (sealInfo.getProVersion() != 0) {
					setProversion(sealInfo.getProVersion()); // 使用原有的值
				}
				if (isNotEmpty(sealInfo.getBaseInfo()))
					setSealMsg(sealInfo.getBaseInfo());

				KGBase64 base64 = new KGBase64();
				// The signature helper is registered only when both the signed message and the
				// certificate are present.
				if (sealInfo.getCertSignMsg() != null && sealInfo.getCertContext() != null) {
					electronicSig.setSig(new String(base64.decode(sealInfo.getCertSignMsg()), "UTF-16LE"), new String(base64.decode(sealInfo.getCertContext()), "UTF-16LE"));
					addExtraExecute(electronicSig);
				}
			}

			if (sealInfo.getTsTime() != null && sealInfo.getTsCert() != null) {
				electronicTSA.setRSA(sealInfo.getTsTime(), sealInfo.getTsCert());
				addExtraExecute(electronicTSA);
			}
			// Stamps on the record's own page, not the page number passed in.
			super.execute(pdfReader, pdfStamper, pagen);
		}

		sealInfos = null;
	}

	/**
	 * @return the reCalcHash
	 */
	public boolean isReCalcHash() {
		return reCalcHash;
	}

	/**
	 * @param reCalcHash
	 *            the reCalcHash to set
	 */
	public void setReCalcHash(boolean reCalcHash) {
		this.reCalcHash = reCalcHash;
	}

	@Override
	public String getHash() {
		return super.getHash().toUpperCase();
	}

	public List<KGSealInfo> getSealInfos() {
		return sealInfos;
	}

	public void setSealInfos(List<KGSealInfo> sealInfos) {
		this.sealInfos = sealInfos;
	}

	private boolean isNotEmpty(String val)
	{
		if(val!= null && val.length()>0)
			return true;
		
		return false;
	}

}
