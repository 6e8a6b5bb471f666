/*
 * Signing executor that, when no seal image was set beforehand, reads the seal from a
 * KGElectronicSeal built for the GA server type. It then passes the seal's picture, size and
 * holder details to the base class before running the base class's own before step.
 */
package com.almetix.pdf.executes;

import com.BriviLin.text.DocumentException;
import com.BriviLin.text.pdf.PdfReader;
import com.BriviLin.text.pdf.PdfStamper;
import com.almetix.kgcore.KGElectronicSeal;
import com.almetix.kgcore.SealInformation;
import com.almetix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;

/**
 * 该类为签章使用的核心类
 */
@Deprecated
public class PdfElectronicSeal4GA extends PdfElectronicSeal {

	public PdfElectronicSeal4GA(String keyFilePath, String serverIP, String keyUID, String userKey) {
		kgElectronicSeal = new KGElectronicSeal(keyFilePath, KGServerTypeEnum.GA, serverIP, keyUID, userKey);
	}

	@Override
	public void before(PdfReader reader, PdfStamper stamper)	throws DocumentException, IOException {
		if (getImage() == null) {
			SealInformation sealinfo = kgElectronicSeal.getSeal();
			//如果没有设置图片信息，使用印章中默认的长宽值
			float imgWidth = Float.valueOf(sealinfo.getImgWidth())  * cm2px();
			float imgHight = Float.valueOf(sealinfo.getImgHeight())  * cm2px();
			// substring(1) drops the leading character, so an extension such as ".png" becomes
			// "png".
			String imgType = sealinfo.getImgFileExt().substring(1);
			setImage(sealinfo.getImgValue(), imgType, (int)imgWidth, (int)imgHight);
			setSealMsg(sealinfo.getKeySN(), sealinfo.getImgUnitName(), sealinfo.getImgUserName(), sealinfo.getSignSN(), sealinfo.getImgSignName());
			if (logEntity != null) {
				logEntity.setLogType("00");
				logEntity.setLogSort("13");
				logEntity.setKeySN(sealinfo.getKeySN());
				logEntity.setSignSN(sealinfo.getSignSN());
			}
		}
		// Runs on both paths, after any image has been set above and before the base class step.
		addText2Img();
		super.before(reader, stamper);
	}
}
