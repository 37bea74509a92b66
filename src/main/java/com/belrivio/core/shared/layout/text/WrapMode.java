/*
 * Enumerates the two wrapping choices, WRAP and NO_WRAP, by name.
 */
package com.belrivio.core.shared.layout.text;

public enum WrapMode {
    WRAP, NO_WRAP
}
