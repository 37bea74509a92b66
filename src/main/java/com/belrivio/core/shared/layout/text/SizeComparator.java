/*
 * Orders Size objects ascending by the amount toPx returns with a null device; elements that are
 * not Size fail the cast.
 */
package com.belrivio.core.shared.layout.text;

import com.belrivio.core.shared.layout.canvas.Size;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class SizeComparator<T> implements Comparator<T> {

  @Override
  public final int compare(T a, T b) {
    return ComparisonsKt.compareValues(((Size) a).toPx(null).getAmount(),
        ((Size) b).toPx(null).getAmount());
  }
}
