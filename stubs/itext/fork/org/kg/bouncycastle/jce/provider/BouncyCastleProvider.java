/*
 * Stand-in for the modified BouncyCastle provider the code was written on: a java.security.Provider named "KGBC"
 * (the name the code asks for after Security.addProvider(new BouncyCastleProvider())) that holds every service of
 * BouncyCastle 1.50's own provider, shaded here as OriginalBouncyCastleProvider. BouncyCastle's own classes look
 * their provider up under its original name "BC", so that provider is installed too when none of that name is.
 */
package org.kg.bouncycastle.jce.provider;

import java.security.Provider;
import java.security.Security;
import java.util.Map;

public final class BouncyCastleProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String PROVIDER_NAME = "KGBC";

    public BouncyCastleProvider() {
        super(PROVIDER_NAME, "1.50", "BouncyCastle Security Provider v1.50 as KGBC");
        for (Map.Entry<Object, Object> entry : new OriginalBouncyCastleProvider().entrySet()) {
            if (!String.valueOf(entry.getKey()).startsWith("Provider.")) {
                put(entry.getKey(), entry.getValue());
            }
        }
        if (Security.getProvider(OriginalBouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new OriginalBouncyCastleProvider());
        }
    }
}
