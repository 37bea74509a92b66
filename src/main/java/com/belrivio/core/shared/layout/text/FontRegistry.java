/*
 * Keeps one shared list of three text layouts, appended when the class loads, and looks one up by
 * name by passing a NameMatcher for that name to the list's findFirst.
 */
package com.belrivio.core.shared.layout.text;

import app.atomic.NodeList;

public final class FontRegistry {
    public static final FontRegistry instance = new FontRegistry();
    private static final NodeList<TextLayout> registry = new NodeList<>();

    static {
        registry.append(new LiberationMonoFont(false, false, 3, null), false);
        registry.append(new BahnschriftSemiBold(), false);
        registry.append(new BahnschriftSemiLightFont(), false);
    }

    private FontRegistry() {
        super();
    }

    public final TextLayout findFont(String name) {
        return registry.findFirst(new NameMatcher(name));
    }
}
