/*
 * Turns a scan record into a cancellable task that yields a UART service.
 */
package app.address;

import app.coroutine.bridge.CancelSignal;
import app.coroutine.bridge.Task;

import app.uart.UartService;

public interface ScanDecoder {
    Task<UartService> decode(ScanCallback2.ScanRecord2 deviceWithAdvertise, CancelSignal cancellationSignal);
}
