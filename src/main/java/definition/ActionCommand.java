/*
 * Base for commands answered by an acknowledgement: hands the action name, payload and cancel
 * signal to Command together with the shared AckResponse parser.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.mellanor.record.Payload;
import device.protocol.AckResponse;

import kotlin.jvm.internal.Intrinsics;

public class ActionCommand extends Command<AckResponse> {
    public ActionCommand(String action, Payload payload, CancelSignal cancelSignal) {
        super(action, payload, AckResponse.AckParser.instance, cancelSignal);
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(payload, "payload");
    }
}
