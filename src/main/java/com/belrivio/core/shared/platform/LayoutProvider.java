/*
 * Looks up a BelrivioLayout by name for callers that need a layout.
 */
package com.belrivio.core.shared.platform;

import com.belrivio.core.shared.layout.BelrivioLayout;

public interface LayoutProvider
{
    BelrivioLayout getLayout(String name);
}
