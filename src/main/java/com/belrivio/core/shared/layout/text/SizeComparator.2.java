package com.belrivio.core.shared.layout.text;

import com.belrivio.core.shared.layout.canvas.Size;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders sizes ascending by their amount.
public final class SizeComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T a, T b) {
        // Casts both arguments to Size, so any other element type throws ClassCastException.
        return ComparisonsKt.compareValues(Size.normalize((Size) a, null, 1, null).getAmount(), Size.normalize((Size) b, null, 1, null).getAmount());
    }
}
