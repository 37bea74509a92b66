/*
 * A SetElement command for one element on a screen: it stores the screen and element ids, stroke
 * mode, rectangle and raw value, and rebuilds its payload from them on each getPayload call
 * instead of using the empty payload handed to Command. getAction and describe are overridden too,
 * so readers of the action or description see SetElement and the element details.
 */
package definition;

import com.belrivio.core.shared.layout.canvas.Rect;
import com.belrivio.core.shared.layout.canvas.Stroke;
import com.belrivio.core.shared.util.FormatUtilKt;

import app.coroutine.bridge.CancelSignal;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class SetElementCommand extends ActionCommand {
    private final String eventName;
    private final Rect elementRect;
    private final Stroke.StrokeMode elementType;
    /**
     * Raw bytes appended after the coordinates; the array is stored as passed in, without a copy.
     */
    private final byte[] value;
    private final int screenId;
    private final int elementId;

    public SetElementCommand(int screenId, int elementId, Stroke.StrokeMode strokeMode, Rect rect, byte[] value, CancelSignal cancelSignal) {
        // The empty action and payload given here are hidden by the getAction and getPayload
        // overrides below.
        super("", Payload.Companion.empty(), cancelSignal);
        Intrinsics.checkNotNullParameter(strokeMode, "type");
        Intrinsics.checkNotNullParameter(rect, "rect");
        Intrinsics.checkNotNullParameter(value, "value");
        this.screenId = screenId;
        this.elementId = elementId;
        this.elementType = strokeMode;
        this.elementRect = rect;
        this.value = value;
        this.eventName = "SetElement";
    }

    @Override
    public String getAction() {
        return this.eventName;
    }

    @Override
    public String describe() {
        // Adds element type, rect and the value in hex to the base description, which itself reads
        // the action and payload through the overrides.
        return super.describe() + " Element " + this.elementType + " with rect " + this.elementRect + " and value " + FormatUtilKt.toHexString(this.value);
    }

    /**
     * Coordinates are rounded with roundToInt, so an x of 10.6 is sent as 11 and 10.4 as 10.
     */
    @Override
    public Payload getPayload() {
        // Rebuilt on every call: screen id, element id and element type as one byte each, then the
        // rect's left, y, width and height as coordinate bytes, then the raw value.
        return new Payload(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(FstpNumberKt.toPaddedHexBytes(this.screenId, 2), FstpNumberKt.toPaddedHexBytes(this.elementId, 2)), FstpNumberKt.toPaddedHexBytes(this.elementType.getValue(), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getX()), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getY()), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getWidth()), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getHeight()), 2)), this.value), null, 2, null);
    }
}
