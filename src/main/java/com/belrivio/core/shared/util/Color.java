/*
 * Immutable RGB colour with each channel held as an int from 0 to 255, built either from three
 * ints or by parsing a six-digit hex string through the nested HexParser. Both paths end in the
 * constructor, whose range check throws InvalidArgumentException. parse rewraps any failure in
 * that same exception type. Equality and hashing use only the three channels.
 */
package com.belrivio.core.shared.util;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;
import ble.exception.InvalidArgumentException;
import app.cysazo.number.FstpNumberKt;

public final class Color {
    /**
     * Must stay above the hex-parsed constants: static fields initialise in order, and TEAL onward
     * call Companion.parse during class initialisation.
     */
    public static final HexParser Companion = new HexParser(null);
    public static final Color RED = new Color(255, 0, 0);
    public static final Color GREEN = new Color(0, 255, 0);
    public static final Color BLUE = new Color(0, 0, 255);
    public static final Color TEAL = Companion.parse("007d9e");
    public static final Color MAROON = Companion.parse("1f0000");
    public static final Color BLACK = Companion.parse("000000");
    public static final Color SKY_BLUE = Companion.parse("0090bd");
    private final int blue;
    private final int green;
    private final int red;

    public Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        if (red > 255 || green > 255 || blue > 255 || red < 0 || green < 0 || blue < 0) {
            throw new InvalidArgumentException("RGB values are not between 0 and 255. " + red + ", " + green + ", " + blue + ".");
        }
    }

    public static final class HexParser {
        private HexParser() {
        }

        /**
         * An optional leading '#' shifts the start by one, so "#007d9e" yields the pairs "00",
         * "7d" and "9e". Only six hex characters are read and anything after them is ignored. A
         * string that is too short throws inside the try and is rewrapped with the original as
         * cause.
         */
        public final Color parse(String sColor) {
            try {
                int offset = StringsKt.startsWith(sColor, "#", false) ? 1 : 0;
                int red = FstpNumberKt.parseHexToInt(sColor.substring(offset, offset + 2));
                offset += 2;
                int green = FstpNumberKt.parseHexToInt(sColor.substring(offset, offset + 2));
                offset += 2;
                return new Color(red, green, FstpNumberKt.parseHexToInt(sColor.substring(offset, offset + 2)));
            } catch (Throwable e) {
                throw new InvalidArgumentException("Hex " + sColor + " is not valid hex. Please provide valid hex value", e);
            }
        }

        public HexParser(DefaultConstructorMarker marker) {
            this();
        }
    }

    public final int getBlue() {
        return this.blue;
    }

    public final int getGreen() {
        return this.green;
    }

    public final int getRed() {
        return this.red;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof Color) {
                Color color = (Color) other;
                if (this.red != color.red || this.green != color.green || this.blue != color.blue) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    public int hashCode() {
        // Color(1, 2, 3) hashes to (1*31 + 2)*31 + 3 = 1026.
        return ((this.red * 31) + this.green) * 31 + this.blue;
    }

    public String toString() {
        return "Color(red255=" + this.red + ", green255=" + this.green + ", blue255=" + this.blue + ")";
    }
}
