/*
 * Declares what a layout's listener provides: a BELRIVIODevice from getRect, event dispatch, error
 * reporting, attaching, detaching and showing views, and whether it is shown.
 */
package com.belrivio.core.shared.layout;

import com.belrivio.core.shared.device.BELRIVIODevice;

import com.belrivio.core.shared.mellanor.event.Event;

public interface LayoutListener {
    BELRIVIODevice getRect();

    void dispatchEvent(Event event);

    void onError(Throwable value);

    void attachView(View view);

    void detachView(View view);

    void showView(View view);

    boolean isShown();
}
