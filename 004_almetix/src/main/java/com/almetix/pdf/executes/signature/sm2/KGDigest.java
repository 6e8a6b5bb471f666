/*
 * Hashes an input stream with a named algorithm from the `KGBC` provider, reading 8192-byte
 * chunks, and always closes the stream, including on failure.
 */
package com.almetix.pdf.executes.signature.sm2;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class KGDigest {
    public static byte[] digest(InputStream data, String digestAlgorithm) throws NoSuchAlgorithmException, NoSuchProviderException, IOException
    {
        MessageDigest messageDigest = null;
        try{
            // Fails with `NoSuchProviderException` if no provider named `KGBC` is registered.
            messageDigest = MessageDigest.getInstance(digestAlgorithm, "KGBC");
            byte buf[] = new byte[8192];
            int n;
            // The loop ends on end of stream (-1) and also on a read that returns 0.
            while ((n = data.read(buf)) > 0)
                messageDigest.update(buf, 0, n);
        }finally{
            if(null!=data){
                data.close();
            }
        }
        // Runs only after the stream was closed in the `finally` block.
        return messageDigest.digest();
    }
}
