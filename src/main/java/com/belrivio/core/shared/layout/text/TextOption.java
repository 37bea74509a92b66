/*
 * Abstract base of text options; CharSpacing and WordMap extend it, passing null as marker.
 */
package com.belrivio.core.shared.layout.text;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class TextOption  {
    private TextOption() {
        super();
    }

    public TextOption(DefaultConstructorMarker marker) {
        this();
    }
}
