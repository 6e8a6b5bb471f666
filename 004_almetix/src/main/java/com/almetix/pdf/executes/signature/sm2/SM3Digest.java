/*
 * Computes an SM3 hash in steps. update fills a 64-byte buffer, and each full block is compressed
 * into the chaining value V, which starts as a copy of SM3Compression.IV. doFinal pads the
 * leftover bytes and returns V. getSM2Za hashes the curve parameters, an ID and a public key with
 * a fresh instance. addId loads that 32-byte result as the first input of this instance, so it
 * must be called before any message data.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.math.BigInteger;

public class SM3Digest {

  private static final int DIGEST_LENGTH = 32;
  private static final int BLOCK_LENGTH = 64;
  private static final int BUFFER_LENGTH = 64;

  private byte[] xBuf = new byte[BUFFER_LENGTH];
  /**
   * Number of bytes waiting in xBuf; it can reach 64 without being compressed until more input or
   * finish arrives.
   */
  private int xBufOff;

  private byte[] V = SM3Compression.IV.clone();

  /**
   * Counts compressed blocks, not bytes; finish passes it to padMessage.
   */
  private int byteCount = 0;

  public int doFinal(byte[] out, int outOff) {
    byte[] tmp = this.finish();
    System.arraycopy(tmp, 0, out, 0, tmp.length);
    return 32;
  }

  public void reset() {
    this.xBufOff = 0;
    this.byteCount = 0;
    this.V = SM3Compression.IV.clone();
  }

  public void update(byte[] in, int inOff, int len) {
    int partLen = BUFFER_LENGTH - this.xBufOff;
    int inputLen = len;
    int dPos = inOff;
    // Example: xBufOff 10 and len 130 fill 54 bytes and compress them, then compress one more full
    // block, then keep the last 12 bytes, leaving xBufOff at 12.
    if (partLen < inputLen) {
      System.arraycopy(in, dPos, this.xBuf, this.xBufOff, partLen);
      inputLen -= partLen;
      dPos += partLen;
      this.processBlock();

      // The strict comparison keeps a remainder of exactly 64 bytes in the buffer instead of
      // compressing it here.
      while (inputLen > BUFFER_LENGTH) {
        System.arraycopy(in, dPos, this.xBuf, 0, BUFFER_LENGTH);
        inputLen -= BUFFER_LENGTH;
        dPos += BUFFER_LENGTH;
        this.processBlock();
      }
    }

    System.arraycopy(in, dPos, this.xBuf, this.xBufOff, inputLen);
    this.xBufOff += inputLen;
  }

  private void processBlock() {
    byte[] tmp = new byte[BLOCK_LENGTH];
    // Runs once, since the buffer and block lengths are both 64.
    for (int i = 0; i < BUFFER_LENGTH; i += BLOCK_LENGTH) {
      System.arraycopy(this.xBuf, i, tmp, 0, tmp.length);
      this.compress(tmp);
    }
    this.xBufOff = 0;
  }

  private void compress(byte[] msg) {

    byte[] tmp = SM3Compression.compress(V, msg);
    System.arraycopy(tmp, 0, this.V, 0, this.V.length);
    this.byteCount++;
  }

  private byte[] finish() {
    byte[] B = new byte[BLOCK_LENGTH];

    byte[] buffer = new byte[this.xBufOff];
    System.arraycopy(this.xBuf, 0, buffer, 0, buffer.length);
    byte[] tmp = SM3Compression.padMessage(buffer, this.byteCount);

    // Every 64-byte block that padMessage returns is compressed into V, so V holds the final hash
    // afterwards.
    for (int i = 0; i < tmp.length; i += BLOCK_LENGTH) {
      System.arraycopy(tmp, i, B, 0, B.length);
      this.compress(B);
    }

    return this.V;
  }

  // Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA)
  public byte[] getSM2Za(byte[] bx, byte[] by, byte[] srcID) {
    byte[] entla = SM2CurveParams.encodeBitLength(srcID.length * 8);
    // Two length bytes, the ID and six 32-byte values, so a 16-byte ID gives 210 bytes.
    byte[] tmpDataL = new byte[194 + srcID.length];
    // Writes entla[1] before entla[0].
    tmpDataL[0] = entla[1];
    tmpDataL[1] = entla[0];
    byte[] ma = SM2CurveParams.curveA();
    byte[] mb = SM2CurveParams.curveB();
    byte[] gx = SM2CurveParams.gx();
    byte[] gy = SM2CurveParams.gy();

    int ptr = 2;
    System.arraycopy(srcID, 0, tmpDataL, ptr, srcID.length);
    ptr += srcID.length;
    System.arraycopy(ma, 0, tmpDataL, ptr, 32);
    ptr += 32;
    System.arraycopy(mb, 0, tmpDataL, ptr, 32);
    ptr += 32;
    System.arraycopy(gx, 0, tmpDataL, ptr, 32);
    ptr += 32;
    System.arraycopy(gy, 0, tmpDataL, ptr, 32);
    ptr += 32;
    // bx and by must each hold at least 32 bytes, or arraycopy throws.
    System.arraycopy(bx, 0, tmpDataL, ptr, 32);
    ptr += 32;
    System.arraycopy(by, 0, tmpDataL, ptr, 32);
    ptr += 32;
    // A separate instance leaves this digest's buffer and chaining value untouched.
    SM3Digest md = new SM3Digest();
    md.update(tmpDataL, 0, tmpDataL.length);
    byte[] out = new byte[32];
    md.doFinal(out, 0);
    return out;
  }

  public void addId(BigInteger bx,BigInteger by,byte[] userID){
    byte[] tmpZa = this.getSM2Za(SM2CurveParams.toBytes32(bx),SM2CurveParams.toBytes32(by),userID);
    // reset discards any earlier input, then Za becomes the first 32 buffered bytes, so later
    // updates hash Za followed by the message.
    this.reset();
    System.arraycopy(tmpZa, 0, this.xBuf, this.xBufOff, DIGEST_LENGTH);
    this.xBufOff = DIGEST_LENGTH;
  }

  public String getAlgorithmName() {
    return "SM3";
  }

  public int getDigestSize() {
    return 32;
  }

  public void update(byte in) {
    this.update(new byte[]{in}, 0, 1);
  }
}
