/*
 * Maps each Alignment constant's ordinal to a fixed case number (CENTER 1, END 2, START 3, BLOCK
 * 4), so a switch can branch on these numbers rather than on ordinals; any other constant maps to
 * 0.
 */
package com.belrivio.core.shared.layout;

import com.belrivio.core.shared.layout.text.Alignment;

public final class AlignmentSwitchMap {
    public static final int[] $SwitchMap$com$belrivio$core$shared$layout$text$Alignment = new int[Alignment.values().length];

    static {
        $SwitchMap$com$belrivio$core$shared$layout$text$Alignment[Alignment.CENTER.ordinal()] = 1;
        $SwitchMap$com$belrivio$core$shared$layout$text$Alignment[Alignment.END.ordinal()] = 2;
        $SwitchMap$com$belrivio$core$shared$layout$text$Alignment[Alignment.START.ordinal()] = 3;
        $SwitchMap$com$belrivio$core$shared$layout$text$Alignment[Alignment.BLOCK.ordinal()] = 4;
    }
}
