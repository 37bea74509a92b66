/*
 * Maps element names, without regard to case, to creator functions and builds layout nodes from
 * them. registerClass stores creators under the lowercased name, and createElement looks them up
 * and calls them with the attributes, children and value. The registry is one static
 * ConcurrentHashMap behind the single instance. The static block loads each layout and element
 * class first, so any registration done as those classes initialize happens before the first
 * lookup.
 */
package com.belrivio.core.shared.layout.factory;

import com.belrivio.core.shared.layout.DeviceLayout;
import com.belrivio.core.shared.layout.DeviceLayouts;
import com.belrivio.core.shared.layout.BelrivioLayout;
import com.belrivio.core.shared.layout.Screen;
import com.belrivio.core.shared.layout.StaticElements;
import com.belrivio.core.shared.layout.View;
import com.belrivio.core.shared.layout.element.Battery;
import com.belrivio.core.shared.layout.element.BatteryPercent;
import com.belrivio.core.shared.layout.element.Button;
import com.belrivio.core.shared.layout.element.Cell;
import com.belrivio.core.shared.layout.element.Charging;
import com.belrivio.core.shared.layout.element.HorizontalLine;
import com.belrivio.core.shared.layout.element.Icon;
import com.belrivio.core.shared.layout.element.Rectangle;
import com.belrivio.core.shared.layout.element.ScanResult;
import com.belrivio.core.shared.layout.element.StatusBar;
import com.belrivio.core.shared.layout.element.Variable;
import com.belrivio.core.shared.layout.element.VerticalLine;

import ble.exception.BaseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function3;

public final class ElementFactory {
    /**
     * The only instance, since the constructor is private; XmlLayoutProvider hands it to its
     * parser.
     */
    public static final ElementFactory instance = new ElementFactory();

    /**
     * Keys are lowercased names, and values are raw Function3 creators taking attributes, children
     * and value in that order. ConcurrentHashMap rejects null keys and values, so a null factory
     * throws NullPointerException.
     */
    private static final Map<String, Function3> registry = new ConcurrentHashMap<>();

    // Reading each element's companion loads and initializes its class.
    static {
        Cell.Companion cellCompanion = Cell.Companion;
        Battery.Companion batteryCompanion = Battery.Companion;
        Charging.Companion chargingCompanion = Charging.Companion;
        BelrivioLayout.Companion belrivioLayoutCompanion = BelrivioLayout.Companion;
        DeviceLayouts.Companion deviceLayoutsCompanion = DeviceLayouts.Companion;
        DeviceLayout.Companion deviceLayoutCompanion = DeviceLayout.Companion;
        Screen.Companion screenCompanion = Screen.Companion;
        StaticElements.Companion staticElementsCompanion = StaticElements.Companion;
        Variable.Companion variableCompanion = Variable.Companion;
        BatteryPercent.Companion batteryPercentCompanion = BatteryPercent.Companion;
        Icon.Companion iconCompanion = Icon.Companion;
        Button.Companion buttonCompanion = Button.Companion;
        View.Factory viewCompanion = View.Factory;
        ScanResult.Companion scanResultCompanion = ScanResult.Companion;
        HorizontalLine.Companion horizontalLineCompanion = HorizontalLine.Companion;
        VerticalLine.Companion verticalLineCompanion = VerticalLine.Companion;
        StatusBar.Companion statusBarCompanion = StatusBar.Companion;
        Rectangle.Companion rectangleCompanion = Rectangle.Companion;
    }

    private ElementFactory() {
        super();
    }

    /**
     * Lowercasing means "Cell", "CELL" and "cell" all find the creator registered as "cell". The
     * creator gets attributes first, then children, then value, which is not this method's
     * parameter order. A result that is not a LayoutNode fails the cast. A null name throws
     * NullPointerException, and an unknown name throws BaseException quoting the name as given.
     */
    public final LayoutNode createElement(String name, Iterable<? extends LayoutNode> children, Map<String, String> attributes, String value) throws BaseException {
        String key = name.toLowerCase();
        Function3 creator = registry.get(key);
        if (creator != null) {
            return (LayoutNode) creator.invoke(attributes, children, value);
        }
        throw new BaseException("Could not find View " + name + ". Did you forget to call ElementFactory.registerClass?");
    }

    /**
     * A name that differs from an existing one only in case replaces that creator, since both
     * reduce to the same lowercased key.
     */
    public final void registerClass(String name, Function3<? super Map<String, String>, ? super Iterable<? extends LayoutNode>, ? super String, ? extends LayoutNode> factory) {
        String key = name.toLowerCase();
        registry.put(key, factory);
    }
}
