package com.belrivio.core.shared.layout.factory;

import ble.exception.BaseException;

import com.belrivio.core.shared.layout.BelrivioLayout;
import com.belrivio.core.shared.platform.LayoutProvider;

public final class XmlLayoutProvider implements LayoutProvider {
    private final XmlLayoutParser parser = new XmlLayoutParser(ElementFactory.instance);

    @Override
    public BelrivioLayout getLayout(String xmlString) {
        try {
            LayoutNode parsed = this.parser.parse(xmlString);
            // A null result or any root other than BelrivioLayout ends in the BaseException below.
            if (!(parsed instanceof BelrivioLayout)) {
                parsed = null;
            }
            BelrivioLayout layout = (BelrivioLayout) parsed;
            if (layout != null) {
                return layout;
            }
            throw new BaseException("Layout has to start with BelrivioLayout as root element.");
        } catch (Throwable thrown) {
            // Every throwable, including that BaseException, propagates unchanged and is not
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the throwable unchanged, also when it is a checked exception this method does not declare.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure, so it never throws ClassCastException. The
        // declared return type lets callers write "throw".
        throw (T) thrown;
    }
}
