/*
 * Tells whether a stored secret starts with the "{ENC}" marker.
 */
package org.obredor.atlaskerb.utils;

/**
 * Tells secrets that the host stored encrypted from plain ones.
 */
public final class CryptoUtils {

    /** The marker the host puts before an encrypted secret. */
    public static final String ENCRYPTED_PREFIX = "{ENC}";

    private CryptoUtils() {
    }

    public static boolean secretIndicatesEncryptedValue(String secret) {
        // A null secret counts as not encrypted.
        return secret != null && secret.startsWith(ENCRYPTED_PREFIX);
    }
}
