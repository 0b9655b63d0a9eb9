/*
 * Turns the string into UTF-8 bytes, then one unbroken line of Base64. Reading that as US-ASCII
 * loses nothing, since every output byte is ASCII.
 */
package com.galtenor.yungame.weiduan.utils;

import java.nio.charset.StandardCharsets;

/**
 * Packs the token JSON for the session: its UTF-8 bytes in one line of Base64, the form the
 * session server reads.
 */
public class TokenCrypto {
    public static String encrypt(String token) {
        return new String(Base64.encode(token.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
    }
}
