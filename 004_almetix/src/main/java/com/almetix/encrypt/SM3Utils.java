/*
 * Returns the 32-byte SM3 digest of the whole message; a null message fails at msg.length.
 */
package com.almetix.encrypt;

import org.kg.bouncycastle.crypto.digests.SM3Digest;

public class SM3Utils {
	
	public static byte[] sm3Digest(byte[] msg) {
    	byte[] md = new byte[32];
    	SM3Digest sm3 = new SM3Digest();
    	sm3.update(msg, 0, msg.length);
    	sm3.doFinal(md, 0);
    	return md;
    }

}
