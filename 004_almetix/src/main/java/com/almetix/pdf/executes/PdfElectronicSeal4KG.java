/*
 * Signing executor that takes its seal from a KGElectronicSeal built by one of four constructors:
 * a local key file, a vendor server with a seal name, a vendor server with a seal index, or a user
 * name with a signature. before loads the seal only when neither an image nor a certificate seal
 * map was supplied. It then applies the overrides stored earlier by resetImageSize, resetSealMsg
 * and setIPAddress, so those setters must be called before the writer runs.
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
public class PdfElectronicSeal4KG extends PdfElectronicSeal {
	/**
	 * Stay 0 unless resetImageSize is called; before replaces the seal's own size only when both
	 * are non-zero.
	 */
	private float imageWidth;
	private float imageHeight;
	/**
	 * When keySn is non-null, before overwrites the seal's key serial and user name with these two
	 * values, even if userName2 is null.
	 */
	private String keySn;
	private String userName2;
	private String ipAddress;
	public PdfElectronicSeal4KG(String keyFilePath, int sealIndex, String keyPwd) {
		kgElectronicSeal = new KGElectronicSeal(keyFilePath, sealIndex, keyPwd);
	}
	
	/**
	 * 该构造方法可使用多厂商印章
	 * @param serverType 印章厂商类型（参照{@link KGServerTypeEnum}）
	 * @param serverUrl 印章厂商服务器地址
	 * @param keySn key唯一标识
	 * @param password key使用密码
	 * @param sealName 印章名称
	 */
	public PdfElectronicSeal4KG(String serverUrl, KGServerTypeEnum serverType, String keySn, String password, String sealName) {
		kgElectronicSeal = new KGElectronicSeal(serverUrl, serverType, keySn, password, sealName);
	}

	/**
	 * 该构造方法可使用多厂商印章
	 * @param serverType
	 *            印章厂商类型（参照{@link KGServerTypeEnum}）
	 * @param serverUrl
	 *            印章厂商服务器地址
	 * @param keySn
	 *            key唯一标识
	 * @param password
	 *            key使用密码
	 * @param serverSealIndex
	 *            印章序号
	 */
	public PdfElectronicSeal4KG(String serverUrl, KGServerTypeEnum serverType, String keySn, String password,
			int serverSealIndex) {
		kgElectronicSeal = new KGElectronicSeal(serverUrl, serverType, keySn, password, serverSealIndex);
	}

	/**
	 * 该构造方法可使用多厂商印章
	 * @param userName 用户名
	 * @param userSignature 用户签名
	 * @param serverType 印章厂商类型（参照{@link KGServerTypeEnum}）
	 */
	public PdfElectronicSeal4KG(String userName, String userSignature, KGServerTypeEnum serverType) {
		kgElectronicSeal = new KGElectronicSeal(userName, userSignature, serverType);
	}

	@Override
	public void before(PdfReader reader, PdfStamper stamper)	throws DocumentException, IOException {
		//当设置了印章图片和数字证书专有签章图片都为空时，才去使用KgElectronicSeal设置
		if (getImage() == null && getQfzSealMap() == null) {
			// Passed on every load, so the value is null when setIPAddress was never called.
			this.kgElectronicSeal.setIPAddress(ipAddress);
			SealInformation sealinfo = kgElectronicSeal.getSeal();
			//如果没有设置图片信息，使用印章中默认的长宽值
			float imgWidth = Float.valueOf(sealinfo.getImgWidth())  * cm2px();
			float imgHight = Float.valueOf(sealinfo.getImgHeight())  * cm2px();
			String imgType = sealinfo.getImgFileExt().substring(1);
			// Example: with a reset size of 120 by 60 the seal is stamped at 120 by 60; a reset of
			// 120 by 0 is ignored and the seal's converted size is kept.
			if (imageWidth != 0 && imageHeight != 0) {
				imgWidth = imageWidth;
				imgHight = imageHeight;
			}
			setImage(sealinfo.getImgValue(), imgType, (int)imgWidth, (int)imgHight);
			if (keySn != null) {
				sealinfo.setKeySN(keySn);
				sealinfo.setImgUserName(userName2);
			}
			//印章中带有印章数据时使用该数据
			if (sealinfo.getSealData() != null) {
				// Overrides the inherited sealData only when the seal carries some; otherwise any
				// earlier value is left in place.
				sealData = sealinfo.getSealData();
			}
			
			setSealMsg(sealinfo.getKeySN(), sealinfo.getImgUnitName(), sealinfo.getImgUserName(), sealinfo.getSignSN(), sealinfo.getImgSignName());
			if (logEntity != null) {
				logEntity.setLogType("00");
				logEntity.setLogSort("13");
				logEntity.setKeySN(sealinfo.getKeySN());
				logEntity.setSignSN(sealinfo.getSignSN());
			}
		}
		// Runs on both paths, after any image has been set and right before the base class step.
		addText2Img();
		super.before(reader, stamper);
	}
	
	/**
	 * 重新设置跟印章关联的图片大小
	 * @param imageWidth 图片宽度
	 * @param imageHeight 图片高度
	 */
	public void resetImageSize(float imageWidth, float imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
	
	/**
	 * 重新设置印章描述信息
	 * @param keyUid key序列号
	 * @param keyUserName 盖章人员
	 */
	public void resetSealMsg(String keyUid, String keyUserName) {
		keySn = keyUid;
		userName2 = keyUserName;
	}
	
	/**
	 * 设置签章服务器地址
	 * @param IPAddress 服务器地址
	 */
	public void setIPAddress(String IPAddress) {
	    this.ipAddress = IPAddress;
	}
}
