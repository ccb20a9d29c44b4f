// Stand-in for the host's Jira API.
package com.atlassian.jira.crowd.embedded.encryptors;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Encrypts secrets as "{ENC}" + Base64 of the UTF-8 bytes: the stand-in's own reversible scheme. */
public class JiraEncryptor {
    public static final String PREFIX = "{ENC}";

    public String encrypt(String plain) {
        return PREFIX + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** A value without the prefix is not encrypted and comes back as it is. */
    public String decrypt(String secret) {
        if (!secret.startsWith(PREFIX)) {
            return secret;
        }
        return new String(Base64.getDecoder().decode(secret.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
