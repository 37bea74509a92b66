/*
 * Holds per-character widths for a font, plus one width for characters without an entry. One
 * constructor takes a ready map. The other parses a text table of width lines, merges extra widths
 * over it, adds the unknown-width entry and then delegates to the first. equals, hashCode and
 * toString cover both fields, so instances with equal maps and widths compare equal.
 */
package com.belrivio.core.shared.layout.text;


import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class FontCharacterInfo  {
    public static final Companion companion = new Companion(null);
    /**
     * Matches a whole line such as "{12, 0+3}, // a". Group 1 holds the width digits, group 2
     * (digits and plus signs) is ignored, and group 3 is the single character after "//", so this
     * line maps 'a' to 12.0.
     */
    private static final Regex pattern = new Regex("\\s*\\{([0-9]+),\\s([0-9\\+]+)\\s*\\}\\s*,\\s*//\\s*(.)\\s*");
    private final Map<Character, Double> widths;
    private final double unknownCharacterWidth;

    public static final class Companion  {
        private Companion() {
            super();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public FontCharacterInfo(Map<Character, Double> widthMap, double unknownCharacterWidth) {
        super();
        this.widths = widthMap;
        this.unknownCharacterWidth = unknownCharacterWidth;
    }

    public final double getUnknownCharacterWidth() {
        return unknownCharacterWidth;
    }

    public final Map<Character, Double> getWidths() {
        return widths;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FontCharacterInfo) {
                FontCharacterInfo fontCharacterInfo = (FontCharacterInfo) other;
                // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
                // agrees with the bit-based hash below.
                if (Intrinsics.areEqual(this.widths, fontCharacterInfo.widths) && Double.compare(this.unknownCharacterWidth, fontCharacterInfo.unknownCharacterWidth) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        Map<Character, Double> map = this.widths;
        // Adds the width's Double.hashCode mix to 31 times the map hash, with 0 for a null map.
        int hash = ((map != null ? map.hashCode() : 0) * 31) + ((int) (Double.doubleToLongBits(this.unknownCharacterWidth) ^ (Double.doubleToLongBits(this.unknownCharacterWidth) >>> 32)));
        return hash;
    }

    public String toString() {
        return "FontCharacterInfo(widthMap=" + this.widths + ", unknownCharacterWidth=" + this.unknownCharacterWidth + ")";
    }

    public FontCharacterInfo(String info, Map<Character, Double> additionalMap, double unknownCharacterWidth) {
        this(mergeWidths(info, additionalMap, unknownCharacterWidth), unknownCharacterWidth);
    }

    // Reads one "{width, ...}, // c" entry per line, adds the extra widths and maps character 6 to the unknown width.
    private static final Map<Character, Double> mergeWidths(String info, Map<Character, Double> additionalMap, double unknownCharacterWidth) {
        // Splits only on newline; a line that fails the full-line pattern yields null and is
        // dropped below.
        List<String> lines = StringsKt.split(info, new char[]{'\n'}, false, 0);
        ArrayList<MatchResult> matches = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
        for (String line : lines) {
            matches.add(pattern.matchEntire(line));
        }
        ArrayList<MatchResult> found = new ArrayList<>();
        for (MatchResult match : matches) {
            if (match != null) {
                found.add(match);
            }
        }
        // Capacity is sized from the match count and never goes below 16.
        Map<Character, Double> widths = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(found, 10)), 16));
        for (MatchResult match : found) {
            // For a duplicate character, a later line overwrites the earlier width.
            widths.put(match.getGroupValues().get(3).charAt(0), Double.valueOf(Double.parseDouble(match.getGroupValues().get(1))));
        }
        // Each plus lets its right side win, so additionalMap overrides parsed widths and the
        // character 6 entry overrides both.
        return MapsKt.plus(MapsKt.plus(widths, additionalMap), MapsKt.mapOf(TuplesKt.to(Character.valueOf((char) 6), Double.valueOf(unknownCharacterWidth))));
    }
}
