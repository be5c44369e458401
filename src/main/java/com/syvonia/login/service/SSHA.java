/*
 * Checks a password against an LDAP-style {SSHA} value: Base64 data holding a 20-byte SHA-1 hash
 * followed by the salt.
 */
package com.syvonia.login.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

public class SSHA {

    private static final SSHA INSTANCE = new SSHA();

    private SSHA() {

    }

    /**
     * 获得单例
     */
    public static SSHA getInstance() {

        return INSTANCE;
    }

    /**
     * 密码与{SSHA}摘要相符时返回true；不是{SSHA}摘要时返回false
     */
    public boolean checkDigest(String digest, String password) {

        if (digest == null || !digest.startsWith("{SSHA}")) {
            return false;
        }
        try {
            // substring(6) drops the {SSHA} prefix; with 28 decoded bytes, bytes 0-19 are the
            // stored hash and bytes 20-27 are the salt.
            byte[] hashAndSalt = Base64.getDecoder().decode(digest.substring(6));
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(password.getBytes(StandardCharsets.UTF_8));
            sha.update(hashAndSalt, 20, hashAndSalt.length - 20);
            return MessageDigest.isEqual(sha.digest(), Arrays.copyOf(hashAndSalt, 20));
        } catch (Exception e) {
            return false;
        }
    }
}
