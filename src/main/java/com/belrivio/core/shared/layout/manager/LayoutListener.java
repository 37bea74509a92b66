/*
 * Callback contract between the layout code and a device: it switches screens and overlays on or
 * off, sends element content as raw bytes with a stroke mode and rectangle, forwards multi-element
 * messages, and receives events and errors. The device-facing calls return Tasks, and DefaultImpls
 * supplies default-argument forms of setElement and setScreenActive.
 */
package com.belrivio.core.shared.layout.manager;

import com.belrivio.core.shared.layout.canvas.Rect;
import com.belrivio.core.shared.layout.canvas.Stroke.StrokeMode;
import com.belrivio.core.shared.mellanor.event.Event;

import app.coroutine.bridge.CancelSignal;
import app.coroutine.bridge.Task;
import com.belrivio.core.shared.device.BELRIVIODevice;
import definition.SetMultipleElementsMessage;

import kotlin.Unit;

public interface LayoutListener {
    Task<Unit> setScreenActive(int screen, boolean activate, CancelSignal abort);

    Task<Unit> setOverlayActive(int overlay, boolean activate, CancelSignal abort);

    Task<Unit> setElement(int screen, int element, StrokeMode strokeMode, Rect rect, byte[] rawData,
            boolean fillContentFrame, CancelSignal abort);

    BELRIVIODevice getSurface();

    Task<?> handleMessage(SetMultipleElementsMessage setElementsMessage);

    void onEvent(Event event);

    void onError(Throwable cause);

    /**
     * Each helper reads mask bit by bit, a set bit meaning that parameter was omitted and takes
     * its default, then calls the listener method; a non-null marker throws
     * UnsupportedOperationException first.
     */
    final class DefaultImpls {
        public static Task setElementDefaults(LayoutListener listener, int screen, int element, StrokeMode strokeMode,
                Rect rect, byte[] rawData, boolean fillContentFrame, CancelSignal abort, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setElement");
            }
            // Bit 0x20 is the sixth parameter, fillContentFrame, defaulting to false; bit 0x40 is
            // abort, defaulting to null.
            if ((mask & 0x20) != 0) {
                fillContentFrame = false;
            }
            if ((mask & 0x40) != 0) {
                abort = null;
            }
            return listener.setElement(screen, element, strokeMode, rect, rawData, fillContentFrame, abort);
        }

        public static Task setScreenActiveDefaults(LayoutListener listener, int screen, boolean activate,
                CancelSignal abort, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setScreenActive");
            }
            // Bit 0x2 is activate (default false) and 0x4 is abort (default null); for example
            // mask 0x6 applies both defaults.
            if ((mask & 0x2) != 0) {
                activate = false;
            }
            if ((mask & 0x4) != 0) {
                abort = null;
            }
            return listener.setScreenActive(screen, activate, abort);
        }
    }
}
