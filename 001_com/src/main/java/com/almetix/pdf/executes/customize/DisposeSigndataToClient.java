/*
 * Converts a DER-encoded ECC signature and its signer certificate into a custom base64 text
 * envelope for a client, and recovers the DER signature from that envelope. spellSignadata decodes
 * the certificate and takes the public-key X and Y coordinates from it. It pads r, s, X and Y into
 * 64-byte buffers, encodes them, and joins them with the PEM certificate into one string that is
 * itself encoded. dismantleSigndata reads back only r and s, trims their padding through
 * removeZero and re-encodes them as a DER SEQUENCE of two INTEGERs. Both methods depend on the
 * same replaced base64 table.
 */
package com.almetix.pdf.executes.customize;

import com.almetix.encrypt.KGBase64;

import java.io.IOException;
import java.math.BigInteger;

import org.kg.bouncycastle.asn1.ASN1EncodableVector;
import org.kg.bouncycastle.asn1.ASN1InputStream;
import org.kg.bouncycastle.asn1.ASN1Integer;
import org.kg.bouncycastle.asn1.ASN1Sequence;
import org.kg.bouncycastle.asn1.DERSequence;
import org.kg.bouncycastle.asn1.DLSequence;
import org.kg.bouncycastle.asn1.x509.Certificate;

/**
 * 此类主要处理ECC基于PDF电子签章的客户端签名数据拼接与拆分，拼接出来的数据为定制格式，其他客户端不能使用此类，如需使用
 * 请参考该类自己实现
 */
public class DisposeSigndataToClient {
	/**
	 * 拼接自定义签名数据，拼接后在转化为base64字符串
	 * @param cert	服务端设置的证书
	 * @param signdata	服务端对摘要得到的签名数据
	 * @return	拼接完成后的自定义签名数据
	 * @throws IOException
	 */
	public static byte[] spellSignadata(String cert, byte[] signdata) throws IOException{
		KGBase64 base64=new KGBase64();
		String certContext=new StringBuilder().append("-----BEGIN CERTIFICATE-----").append(cert).append("-----END CERTIFICATE-----").toString();
		// The certificate is decoded with the default KGBase64 table, because the table is only
		// replaced afterwards; every later encode uses the replaced table.
		ASN1InputStream aIn = new ASN1InputStream(base64.decode(cert));
		ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
		aIn.close();
		Certificate certificate=Certificate.getInstance(seq);
        // The copies below read these key bits as a 65-byte point: one prefix byte, then 32 bytes
        // of X, then 32 bytes of Y.
        byte[] pubKey=certificate.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
        //公钥的X、Y坐标
        byte[] cert_1 = new byte[64];
        byte[] cert_2 = new byte[64];
        // Each coordinate goes into the upper 32 bytes of a 64-byte buffer, and the first 32 bytes
        // stay zero.
        System.arraycopy(pubKey, 1, cert_1, 32, 32);
        System.arraycopy(pubKey, 33, cert_2, 32, 32);
        String str_cert_1 = base64.encode(cert_1);
        String str_cert_2 = base64.encode(cert_2);
        //签名值r、s
        byte[] r = new byte[64];
        byte[] s = new byte[64];
        ASN1Sequence sequence = (ASN1Sequence) DLSequence.fromByteArray(signdata);
        ASN1Integer ans1Int0=(ASN1Integer)sequence.getObjectAt(0);
        ASN1Integer ans1Int1=(ASN1Integer)sequence.getObjectAt(1);
        byte sig1[] = ans1Int0.getValue().toByteArray();
        // toByteArray gives the shortest signed form, so 33 bytes means a leading zero sign byte,
        // which is dropped. A shorter value is right-aligned: for example, a 31-byte r gives start
        // 1 and is copied to offsets 33 to 63.
        if (sig1.length == 33){
            System.arraycopy(sig1, 1, r, 32, 32);
        } else {
            int start = 32-sig1.length;
            System.arraycopy(sig1, 0, r, 32 + start, sig1.length);
        }
        byte sig2[] = ans1Int1.getValue().toByteArray();
        if (sig2.length == 33){
            System.arraycopy(sig2, 1, s, 32, 32);
        } else {
            int start = 32-sig2.length;
            System.arraycopy(sig2, 0, s, 32 + start, sig2.length);
        }
        String str_r = base64.encode(r);
        String str_s = base64.encode(s);
        //拼接
        String ret=new StringBuilder().append("ECC").append(str_r).append("|").append(str_s).append("@")
        			.append(str_cert_1).append("|").append(str_cert_2).append("|").append("256&").append(certContext).append("&BASE64_NO").toString();
        
        // Before this outer encode the string reads ECC r|s@X|Y|256&PEM&BASE64_NO.
        byte[] ret_data = base64.encode(ret.getBytes()).getBytes();
		return ret_data;
	}
	
	/**
	 * 拆分自定义签名数据，然后拼接成DER编码的签名值
	 * @param signdata	自定义签名数据
	 * @return	DER编码的签名值
	 * @throws IOException
	 */
	public static byte[] dismantleSigndata(byte[] signdata) throws IOException {
		KGBase64 base64 = new KGBase64();
		base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		String sign=new String(signdata);
		sign=new String(base64.decode(sign));
		// This skips the three-character ECC prefix. If no @ is present, indexOf returns -1 and
		// substring throws.
		sign = sign.substring(3, sign.indexOf("@"));
        String[] rs = sign.split("\\|");
        byte[] r64=base64.decode(rs[0]);
		byte[] s64=base64.decode(rs[1]);
        // r and s arrive as the 64-byte buffers built by spellSignadata.
        byte[] r32=removeZero(r64);
        byte[] s32=removeZero(s64);
        BigInteger rbInteger = new BigInteger(r32);  
        BigInteger sbInteger = new BigInteger(s32);
        
        ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
        asn1EncodableVector.add(new ASN1Integer(rbInteger));
        asn1EncodableVector.add(new ASN1Integer(sbInteger));
        ASN1Sequence sequence = new DERSequence(asn1EncodableVector);
        
		return sequence.getEncoded();
	}
	
	private static byte[] removeZero(byte[] buf) {
        byte[] ret = null;
        // The buffer needs at least 64 bytes, and only its last 32 are read. If the first of them
        // has its high bit set, a zero byte is put in front (0x80... becomes 0x00 0x80...), so
        // BigInteger reads the value as positive.
        if (buf[32] >= 0) {
            ret = new byte[32];
            System.arraycopy(buf, 32, ret, 0, 32);
        } else {
            ret = new byte[33];
            System.arraycopy(buf, 32, ret, 1, 32);
        }
        return ret;
    }
}
