package com.belrivio.core.shared.layout.button;

import app.mellanor.record.Payload;

import com.belrivio.core.shared.mellanor.event.Event;
import com.belrivio.core.shared.mellanor.event.TouchEvent;

public final class ButtonClickedEvent extends Event {
    private final TouchEvent touchEvent;

    public ButtonClickedEvent(Object sender, TouchEvent touchEvent) {
        // Sent as "buttonClicked" with an empty payload, the time and the code of the causing
        // touch.
        super(sender, "buttonClicked", null, Payload.Companion.create(), touchEvent.getTimestamp(), touchEvent.getCode(), false);
        this.touchEvent = touchEvent;
    }

}
