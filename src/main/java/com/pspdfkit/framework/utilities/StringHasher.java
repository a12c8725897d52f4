/*
 * Hashes a string by folding each char into a 64-bit value in turn: XOR in the char, then multiply
 * by the prime.
 */
package com.pspdfkit.framework.utilities;

import android.support.annotation.NonNull;

/**
 * Deterministic 64-bit string hash (FNV-1a over the UTF-16 chars). The same string gives the same
 * hash on every run and device, so hashes may be part of keys that are kept on disk.
 */
public final class StringHasher {

    /**
     * These are the standard 64-bit FNV offset basis and prime; changing either changes every hash
     * kept on disk.
     */
    private static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    public static long hash(@NonNull String value) {
        long hash = OFFSET_BASIS;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            // The product overflows and wraps modulo 2^64, which the algorithm relies on.
            hash *= PRIME;
        }
        return hash;
    }
}
