/*
 * Requests the device's operation data under GetOperationData with an empty payload, parsing the
 * reply through OperationDataParser.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.mellanor.record.Payload;
import device.protocol.OperationData;

public final class GetOperationDataCommand extends Command<OperationData> {
    public GetOperationDataCommand(CancelSignal cancelSignal) {
        super("GetOperationData", Payload.Companion.empty(), OperationData.OperationDataParser.instance, cancelSignal);
    }
}
