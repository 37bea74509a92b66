/*
 * Requests screen information under GetScreenInfo with an empty payload, parsing the reply through
 * ScreenInfoParser.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.mellanor.record.Payload;
import device.protocol.ScreenInfo;

public final class GetScreenInfoCommand extends Command<ScreenInfo> {
    public GetScreenInfoCommand(CancelSignal cancelSignal) {
        super("GetScreenInfo", Payload.Companion.empty(), ScreenInfo.ScreenInfoParser.INSTANCE, cancelSignal);
    }
}
