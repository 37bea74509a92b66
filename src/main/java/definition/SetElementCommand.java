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
    private final byte[] value;
    private final int xPosition;
    private final int yPosition;

    public SetElementCommand(int i, int i2, Stroke.StrokeMode strokeMode, Rect rect, byte[] bArr, CancelSignal cancelSignal) {
        // The base gets an empty action and payload. getAction and getPayload are overridden, so
        // callers never see those placeholders.
        super("", Payload.Companion.empty(), cancelSignal);
        Intrinsics.checkNotNullParameter(strokeMode, "type");
        Intrinsics.checkNotNullParameter(rect, "rect");
        Intrinsics.checkNotNullParameter(bArr, "value");
        this.xPosition = i;
        this.yPosition = i2;
        this.elementType = strokeMode;
        this.elementRect = rect;
        this.value = bArr;
        this.eventName = "SetElement";
    }

    @Override
    public String getAction() {
        return this.eventName;
    }

    @Override
    public String describe() {
        return super.describe() + " Element " + this.elementType + " with rect " + this.elementRect + " and value " + FormatUtilKt.toHexString(this.value);
    }

    @Override
    public Payload getPayload() {
        // Rebuilt on every call: x, y and element type as one byte each, then the rect's left, y,
        // width and height as coordinate bytes, then the raw value.
        return new Payload(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(FstpNumberKt.toPaddedHexBytes(this.xPosition, 2), FstpNumberKt.toPaddedHexBytes(this.yPosition, 2)), FstpNumberKt.toPaddedHexBytes(this.elementType.getValue(), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getX()), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getY()), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getWidth()), 2)), FstpNumberKt.toPaddedHexBytes(MathKt.roundToInt(this.elementRect.getHeight()), 2)), this.value), null, 2, null);
    }
}
