/*
 * Acknowledged command named after an event, whose payload is the single byte 6; the event itself
 * is kept in a field.
 */
package definition;

import com.belrivio.core.shared.mellanor.event.Event;

import app.coroutine.bridge.CancelSignal;
import app.mellanor.record.Payload;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EventCommand extends ActionCommand {
    private final Event event;

    public EventCommand(Event event2, CancelSignal cancelSignal) {
        super(event2.getEventName(), new Payload((byte) 6), cancelSignal);
        Intrinsics.checkNotNullParameter(event2, "event");
        this.event = event2;
    }

    /**
     * Default-argument constructor: when bit 2 of the mask is set the cancel signal becomes null,
     * which Command replaces with a fresh one.
     */
    public EventCommand(Event event2, CancelSignal cancelSignal, int i, DefaultConstructorMarker marker) {
        this(event2, (i & 2) != 0 ? null : cancelSignal);
    }
}
