/*
 * Checks a GM seal. When the algorithm identifier matches, it verifies the SM2 signature over the
 * seal data, and it always checks that the signing date lies inside the seal's validity period.
 * Either failure throws KGErrorSm2VerifyException. The constructor only stores the seal and the
 * date, and verify does the work.
 */
package com.almetix.pdf.executes.signature;

import com.almetix.commons.KGDateUtils;
import com.almetix.exception.KGErrorSm2VerifyException;
import com.almetix.kgcore.gm.SM2;
import com.almetix.kgcore.gm.SealGM;
import com.almetix.pdf.utils.Asn1Utils;

import java.io.IOException;
import java.util.Date;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.x509.TBSCertificateStructure;

public class VerifyGMSeal {

	private SealGM sealInfo;

	private Date signDate;

	public VerifyGMSeal(SealGM sealInfo, Date signDate) {
		this.sealInfo = sealInfo;
		this.signDate = signDate;
	}

	public void verify()throws IOException{
		//验证电子签章结构体签名
		if("1.2.156.10197.1.501".equals(sealInfo.getSignatureAlgorithm())){
			verifySm2Signdata();
		}
		//验证电子印章有效性
		verifySealValid();
	}

	private void verifySm2Signdata() throws IOException {
		byte[] toSign = null ;
		// Version 4 seals sign the encoded seal info alone. Other versions sign a DER sequence of
		// the seal info, the certificate bytes as an octet string and the algorithm identifier, in
		// that order.
		if(sealInfo.getVersion()==4){
			toSign = sealInfo.getSesSealInfo().getEncoded();
		}else{
			ASN1EncodableVector tosignVector = new ASN1EncodableVector();
			tosignVector.add(sealInfo.getSesSealInfo());
			tosignVector.add(new DEROctetString(sealInfo.getCert()));
			tosignVector.add(new ASN1ObjectIdentifier(sealInfo.getSignatureAlgorithm()));
			toSign = new DERSequence(tosignVector).getEncoded() ;
		}

		//获取ASN.1证书对象
		TBSCertificateStructure tbsCert = VerifyHelperUtils.getTbsCert(sealInfo.getCert());
		//获取证书公钥
		byte[] pk = VerifyHelperUtils.getPubkey(tbsCert);

		SM2 sm2 = new SM2(true);
		byte[] signData = sealInfo.getSignData() ;
		// A signature of exactly 64 bytes is used as it is; any other length is first passed
		// through Asn1Utils.sigDataAns1To64bit.
		if(signData.length != 64) {
			signData = Asn1Utils.sigDataAns1To64bit(signData);
		}
		if(!sm2.Verify(toSign,signData,pk)){
			throw new KGErrorSm2VerifyException("电子印章结构体数字签名无效！");
		}
	}

	private void verifySealValid() {
		Date startDate = sealInfo.getValidStart() ;
		Date endDate = sealInfo.getValidEnd() ;
		// Rejects the seal when its start date compares after signDate or its end date compares
		// before it.
		if(KGDateUtils.compareDate(startDate, signDate)>0 || KGDateUtils.compareDate(endDate, signDate)<0 ) {
			throw new KGErrorSm2VerifyException("当前签章时间不在电子印章的有效期范围内！");
		}
	}


}
