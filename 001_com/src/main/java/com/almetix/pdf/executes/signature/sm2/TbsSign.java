/*
 * Assembles the data to be signed for an electronic seal as a DER SEQUENCE, in one of two layouts.
 * The first holds version, the parsed seal, a GeneralizedTime, the hash as a BIT STRING and an IA5
 * property string. The second also encodes the time as a BIT STRING and appends the certificate as
 * an OCTET STRING and a fixed algorithm OID. Both constructors record the current GMT time once.
 * The build methods read the fields as they stand, so setters called in between change the output.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.almetix.commons.KGDateUtils;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERBitString;
import org.kg.bouncycastle.asn1.DERGeneralizedTime;
import org.kg.bouncycastle.asn1.DERIA5String;
import org.kg.bouncycastle.asn1.DERInteger;
import org.kg.bouncycastle.asn1.DERObjectIdentifier;
import org.kg.bouncycastle.asn1.DEROctetString;
import org.kg.bouncycastle.asn1.DERSequence;

public class TbsSign {
	/**
	 * With the "Z" the constructors append, timeInfo becomes 14 digits plus Z, 15 characters in
	 * all.
	 */
	public static final String DATE_FORMAT = "yyyyMMddHHmmss";

	private static final String GM_SIGNATURE_ALGORITHM = "1.2.156.10197.1.501";

	public static final Integer GB_VERSION = 4;

	public static final Integer GM_VERSION = 2;

	/** Int 版本 */
	private Integer version;

	/** 签名者签章数据，DER 编码 */
	private byte[] eseal;

	/** 签名时间：国办为 generalized time，国密为 bit string */
	private String timeInfo;

	/** bit string 签名原文摘要 */
	private byte[] dataHash;

	/** ia5 string 属性信息 */
	private String propertyInfo;

	/** octet string 签名时采用的证书，仅国密数据使用 */
	private byte[] cert;

	/**
	 * Leaves cert null, which buildGbASN1Sequence never reads.
	 */
	public TbsSign(Integer version, byte[] eseal, byte[] dataHash,
			String propertyInfo) {
		// The time is fixed here, not when a build method runs; only setTimeInfo changes it later.
		String date = KGDateUtils.format2GMTTime(new Date(), DATE_FORMAT);
		this.version = version;
		this.eseal = eseal;
		this.timeInfo = date + "Z";
		this.dataHash = dataHash;
		this.propertyInfo = propertyInfo;
	}

	public TbsSign(Integer version, byte[] eseal, byte[] dataHash,
			String propertyInfo, byte[] cert) {
		String date = KGDateUtils.format2GMTTime(new Date(), DATE_FORMAT);
		this.version = version;
		this.eseal = eseal;
		this.timeInfo = date + "Z";
		this.dataHash = dataHash;
		this.propertyInfo = propertyInfo;
		this.cert = cert;
	}

	/**
	 * Errors raised while assembling already come out of buildGbASN1Sequence as RuntimeException;
	 * this catch covers only the encoding step.
	 */
	public byte[] buildGbASN1() {
		DERSequence sequence = buildGbASN1Sequence();
		try {
			return sequence.getEncoded();
		} catch (Exception e) {
			throw new RuntimeException("组装国办待电子签章数据错误");
		}
	}

	/**
	 * The order of the add calls is the element order in the encoded SEQUENCE.
	 */
	public DERSequence buildGbASN1Sequence() {
		ASN1EncodableVector toSign = new ASN1EncodableVector();
		try {
			toSign.add(new DERInteger(this.version));
			// Only the first DER object in eseal is read, and it is embedded as parsed, whatever
			// its type.
			ASN1InputStream inputStream = new ASN1InputStream(this.eseal);
			toSign.add(inputStream.readObject());
			inputStream.close();
			// A value set through setTimeInfo must keep the generalized-time form the constructors
			// produce, or building fails.
			toSign.add(new DERGeneralizedTime(this.timeInfo));
			toSign.add(new DERBitString(this.dataHash));
			toSign.add(new DERIA5String(this.propertyInfo));
			DERSequence sequence = new DERSequence(toSign);
			return sequence;
		} catch (Exception e) {
			throw new RuntimeException("组装国办待电子签章数据错误");
		}
	}

	public byte[] buildGmASN1() {
		DERSequence sequence = buildGmASN1Sequence();
		try {
			return sequence.getEncoded();
		} catch (Exception e) {
			throw new RuntimeException("组装国密待电子签章数据错误");
		}
	}

	public DERSequence buildGmASN1Sequence() {
		ASN1EncodableVector toSign = new ASN1EncodableVector();
		try {
			toSign.add(new DERInteger(this.version));
			// Unlike the other layout, eseal must decode to a SEQUENCE here.
			ASN1Sequence sequence = DERSequence.getInstance(this.eseal);
			toSign.add(sequence);
			// The time string's bytes in the default charset, e.g. 15 bytes for the constructor
			// format, go in with 0 unused bits.
			byte[] time = this.timeInfo.getBytes();
			toSign.add(new DERBitString(time, 0));
			toSign.add(new DERBitString(this.dataHash, 0));
			toSign.add(new DERIA5String(this.propertyInfo));
			// The certificate is needed here, so the four-argument constructor alone does not
			// supply what this layout reads.
			toSign.add(new DEROctetString(this.cert));
			toSign.add(new DERObjectIdentifier(GM_SIGNATURE_ALGORITHM));
			DERSequence toSignSequence = new DERSequence(toSign);
			return toSignSequence;
		} catch (Exception e) {
			throw new RuntimeException("组装国密待电子签章数据错误");
		}
	}

	/**
	 * Uses the JVM default time zone and no instance state, unlike the constructors' GMT time.
	 */
	public static String format(String pattern) {
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		String time = dateFormat.format(date);
		return time;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public byte[] getEseal() {
		return eseal;
	}

	public void setEseal(byte[] eseal) {
		this.eseal = eseal;
	}

	public String getTimeInfo() {
		return timeInfo;
	}

	public void setTimeInfo(String timeInfo) {
		this.timeInfo = timeInfo;
	}

	public byte[] getDataHash() {
		return dataHash;
	}

	public void setDataHash(byte[] dataHash) {
		this.dataHash = dataHash;
	}

	public String getPropertyInfo() {
		return propertyInfo;
	}

	public void setPropertyInfo(String propertyInfo) {
		this.propertyInfo = propertyInfo;
	}

	public byte[] getCert() {
		return cert;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

}
