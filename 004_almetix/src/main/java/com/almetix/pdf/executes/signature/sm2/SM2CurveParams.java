package com.almetix.pdf.executes.signature.sm2;

import java.math.BigInteger;

/**
 * SM2推荐曲线参数（GB/T 32918.5）
 */
public class SM2CurveParams {

  static final BigInteger P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
  static final BigInteger A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
  static final BigInteger B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
  static final BigInteger N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
  static final BigInteger GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
  static final BigInteger GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);

  /** 位长度，2字节，低位在前 */
  public static byte[] encodeBitLength(int bits) {
    return new byte[] { (byte) bits, (byte) (bits >> 8) };
  }

  public static byte[] curveA() {
    return toBytes32(A);
  }

  public static byte[] curveB() {
    return toBytes32(B);
  }

  public static byte[] gx() {
    return toBytes32(GX);
  }

  public static byte[] gy() {
    return toBytes32(GY);
  }

  /** 无符号大整数，左补零为32字节 */
  public static byte[] toBytes32(BigInteger value) {
    byte[] bytes = value.toByteArray();
    byte[] out = new byte[32];
    int length = Math.min(bytes.length, 32);
    System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
    return out;
  }
}
