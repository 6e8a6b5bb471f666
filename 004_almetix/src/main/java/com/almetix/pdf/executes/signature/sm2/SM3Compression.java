package com.almetix.pdf.executes.signature.sm2;

/**
 * SM3压缩函数与消息填充（GB/T 32905）
 */
public class SM3Compression {

  static final byte[] IV = {
      (byte) 0x73, (byte) 0x80, (byte) 0x16, (byte) 0x6f, (byte) 0x49, (byte) 0x14, (byte) 0xb2, (byte) 0xb9,
      (byte) 0x17, (byte) 0x24, (byte) 0x42, (byte) 0xd7, (byte) 0xda, (byte) 0x8a, (byte) 0x06, (byte) 0x00,
      (byte) 0xa9, (byte) 0x6f, (byte) 0x30, (byte) 0xbc, (byte) 0x16, (byte) 0x31, (byte) 0x38, (byte) 0xaa,
      (byte) 0xe3, (byte) 0x8d, (byte) 0xee, (byte) 0x4d, (byte) 0xb0, (byte) 0xfb, (byte) 0x0e, (byte) 0x4e };

  /**
   * 压缩函数CF
   * @param v 32字节中间值
   * @param block 64字节消息分组
   * @return 新的32字节中间值
   */
  static byte[] compress(byte[] v, byte[] block) {
    int[] w = new int[68];
    for (int j = 0; j < 16; j++) {
      w[j] = toInt(block, j * 4);
    }
    for (int j = 16; j < 68; j++) {
      int x = w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15);
      w[j] = (x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23)) ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
    }
    int[] reg = new int[8];
    for (int i = 0; i < 8; i++) {
      reg[i] = toInt(v, i * 4);
    }
    int a = reg[0], b = reg[1], c = reg[2], d = reg[3], e = reg[4], f = reg[5], g = reg[6], h = reg[7];
    for (int j = 0; j < 64; j++) {
      int a12 = Integer.rotateLeft(a, 12);
      int ss1 = Integer.rotateLeft(a12 + e + Integer.rotateLeft(j < 16 ? 0x79cc4519 : 0x7a879d8a, j % 32), 7);
      int ss2 = ss1 ^ a12;
      int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
      int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
      int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
      int tt2 = gg + h + ss1 + w[j];
      d = c;
      c = Integer.rotateLeft(b, 9);
      b = a;
      a = tt1;
      h = g;
      g = Integer.rotateLeft(f, 19);
      f = e;
      e = tt2 ^ Integer.rotateLeft(tt2, 9) ^ Integer.rotateLeft(tt2, 17);
    }
    int[] next = { a, b, c, d, e, f, g, h };
    byte[] out = new byte[32];
    for (int i = 0; i < 8; i++) {
      int x = next[i] ^ reg[i];
      out[i * 4] = (byte) (x >>> 24);
      out[i * 4 + 1] = (byte) (x >>> 16);
      out[i * 4 + 2] = (byte) (x >>> 8);
      out[i * 4 + 3] = (byte) x;
    }
    return out;
  }

  /**
   * 消息填充：剩余数据 + 0x80 + 0 + 64位消息位长度，长度为64的倍数
   * @param tail 未压缩的剩余数据（0到64字节）
   * @param blockCount 已压缩的分组数
   */
  static byte[] padMessage(byte[] tail, int blockCount) {
    long bitLength = ((long) blockCount * 64 + tail.length) * 8;
    int length = (tail.length + 1 + 8 + 63) / 64 * 64;
    byte[] out = new byte[length];
    System.arraycopy(tail, 0, out, 0, tail.length);
    out[tail.length] = (byte) 0x80;
    for (int i = 0; i < 8; i++) {
      out[length - 1 - i] = (byte) (bitLength >>> (8 * i));
    }
    return out;
  }

  private static int toInt(byte[] bytes, int off) {
    return ((bytes[off] & 0xFF) << 24) | ((bytes[off + 1] & 0xFF) << 16) | ((bytes[off + 2] & 0xFF) << 8) | (bytes[off + 3] & 0xFF);
  }
}
