package com.almetix.pdf.executes.signature.sm2;

import java.math.BigInteger;
import java.util.Arrays;

import org.kg.bouncycastle.math.ec.ECAlgorithms;
import org.kg.bouncycastle.math.ec.ECCurve;
import org.kg.bouncycastle.math.ec.ECPoint;

/**
 * SM2签名验证（GB/T 32918.2），SM2推荐曲线，SM3摘要，默认用户标识1234567812345678
 */
public class SM2 {

  private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

  private static final ECCurve CURVE = new ECCurve.Fp(SM2CurveParams.P, SM2CurveParams.A, SM2CurveParams.B);

  private static final ECPoint G = CURVE.createPoint(SM2CurveParams.GX, SM2CurveParams.GY);

  /**
   * @param standard 使用SM2推荐曲线参数
   */
  public SM2(boolean standard) {
  }

  /**
   * 验证签名
   * @param message 原文
   * @param signature 签名值 r||s，64字节
   * @param publicKey 公钥 x||y，64字节
   * @return 签名有效时为true
   */
  public boolean Verify(byte[] message, byte[] signature, byte[] publicKey) {
    BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
    BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
    if (r.signum() <= 0 || r.compareTo(SM2CurveParams.N) >= 0 || s.signum() <= 0 || s.compareTo(SM2CurveParams.N) >= 0) {
      return false;
    }
    BigInteger t = r.add(s).mod(SM2CurveParams.N);
    if (t.signum() == 0) {
      return false;
    }
    BigInteger x = new BigInteger(1, Arrays.copyOfRange(publicKey, 0, 32));
    BigInteger y = new BigInteger(1, Arrays.copyOfRange(publicKey, 32, 64));

    SM3Digest sm3 = new SM3Digest();
    sm3.addId(x, y, DEFAULT_USER_ID);
    sm3.update(message, 0, message.length);
    byte[] e = new byte[32];
    sm3.doFinal(e, 0);

    ECPoint point = ECAlgorithms.sumOfTwoMultiplies(G, s, CURVE.createPoint(x, y), t).normalize();
    if (point.isInfinity()) {
      return false;
    }
    BigInteger x1 = point.getAffineXCoord().toBigInteger();
    return new BigInteger(1, e).add(x1).mod(SM2CurveParams.N).equals(r);
  }
}
