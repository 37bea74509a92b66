/*
 * Wraps an SSI command string in an ExecuteSSICommand request whose reply is parsed as an
 * SsiResponse.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;
import device.protocol.SsiResponse;

import kotlin.jvm.internal.Intrinsics;

public final class ExecuteSsiCommand extends Command<SsiResponse> {
    public ExecuteSsiCommand(String str, CancelSignal cancelSignal) {
        // The prefix is the string length plus 2 as a hex byte string; a 6-character string gets a
        // prefix built from 8.
        super("ExecuteSSICommand", new Payload(FstpNumberKt.toHexByteString(str.length() + 2) + str), SsiResponse.SsiParser.instance, cancelSignal);
        Intrinsics.checkNotNullParameter(str, "ssiCommandPayloadHex");
    }
}
