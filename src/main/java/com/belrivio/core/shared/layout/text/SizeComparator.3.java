package com.belrivio.core.shared.layout.text;

import com.belrivio.core.shared.layout.canvas.Size;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SizeComparator<T> implements Comparator<T> {
  @Override
  public final int compare(T first, T second) {
    // Both arguments are cast to Size, so any other element type throws ClassCastException.
    return ComparisonsKt.compareValues(Size.toUnit((Size)first, null, 1, null).getAmount(), Size.toUnit((Size)second, null, 1, null).getAmount());
  }
}
