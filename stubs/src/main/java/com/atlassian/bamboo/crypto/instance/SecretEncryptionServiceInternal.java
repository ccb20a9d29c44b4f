// Stand-in for the host's Bamboo API.
package com.atlassian.bamboo.crypto.instance;

public interface SecretEncryptionServiceInternal {
    boolean isEncrypted(String value);

    String encrypt(String value);

    String decrypt(String value);
}
