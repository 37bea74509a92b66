/*
 * Text option holding a map from Double keys to String words, returned by getWords as the stored
 * reference.
 */
package com.belrivio.core.shared.layout.text;

import java.util.Map;

public final class WordMap extends TextOption {
    private final Map<Double, String> words;

    public WordMap(Map<Double, String> words) {
        super(null);
        this.words = words;
    }

    public final Map<Double, String> getWords() {
        return words;
    }
}
