package com.belrivio.core.shared.layout.text;

import app.atomic.NodeList;
import common.core.shared.base.collection.NodeLists;

public final class FontRegistry {
    public static final FontRegistry instance = new FontRegistry();
    private static final NodeList<TextLayout> registry = new NodeList<>();

    static {
        // These fonts are registered once, when FontRegistry is first loaded.
        NodeLists.add(registry, new LiberationMonoFont(false, false, 3, null), false, 2, null);
        NodeLists.add(registry, new BahnschriftSemiBold(), false, 2, null);
        NodeLists.add(registry, new BahnschriftSemiLightFont(), false, 2, null);
    }

    private FontRegistry() {
        super();
    }

    /**
     * Matching is an exact, case-sensitive name comparison done by NameMatcher.
     */
    public final TextLayout findFont(String name) {
        return registry.find(new NameMatcher(name));
    }
}
