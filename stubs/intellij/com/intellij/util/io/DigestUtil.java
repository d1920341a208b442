// Stand-in for the IntelliJ Platform: DigestUtil, written from the plug-in's call sites.
package com.intellij.util.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {
    private DigestUtil() {
    }

    private static MessageDigest get(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MessageDigest md5() {
        return get("MD5");
    }

    public static MessageDigest sha256() {
        return get("SHA-256");
    }

    /** Hex of the digest computed so far. */
    public static String digestToHash(MessageDigest digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
