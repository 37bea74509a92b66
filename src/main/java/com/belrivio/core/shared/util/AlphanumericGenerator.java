/*
 * Builds random strings from the 36 characters 0-9 and A-Z, taking one Kotlin Random.Default draw
 * per character.
 */
package com.belrivio.core.shared.util;

import kotlin.random.Random;

public final class AlphanumericGenerator {
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static final AlphanumericGenerator instance = new AlphanumericGenerator();

    private AlphanumericGenerator() {
    }

    /**
     * A length of 0 returns an empty string; a negative length fails in the StringBuilder
     * constructor.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ALPHABET.charAt(Random.Default.nextInt(ALPHABET.length())));
        }
        return sb.toString();
    }
}
