/*
 * Name predicate for FontRegistry.findFont: invoke casts its argument to TextLayout and returns
 * whether its getName equals the stored name, using null-aware equality.
 */
package com.belrivio.core.shared.layout.text;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NameMatcher extends Lambda implements Function1 {
    final String name;

    NameMatcher(String name) {
        super(1);
        this.name = name;
    }

    public final boolean matches(TextLayout it) {
        return Intrinsics.areEqual(it.getName(), this.name);
    }

    @Override
    public Object invoke(Object o) {
        return matches((TextLayout) o);
    }
}
