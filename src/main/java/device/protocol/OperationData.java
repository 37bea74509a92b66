/*
 * Decodes a device's operation statistics from seven consecutive 8-byte fields and formats them as
 * a text report. OperationDataParser.instance slices bytes 0–55 of the response's request payload
 * and passes the decoded longs to the constructor in field order. The getters scale the raw counts
 * for display, and toString combines them into a multi-line summary. Payloads that are too short
 * or not decodable become ProtocolMessageException carrying the response description.
 */
package device.protocol;

import app.mellanor.record.PayloadDecoder;

import ble.exception.ProtocolMessageException;

import kotlin.math.MathKt;
import kotlin.ranges.IntRange;

public final class OperationData {
    private final long maxTempTenths;
    private final long maxChargeCapacity;
    private final long operationTimeRaw;
    private final long triggerEvents;
    private final long scanEvents;
    private final long chargeCyclesRaw;
    private final long chargingEvents;

    public OperationData(long maxTempTenths, long maxChargeCapacity, long operationTimeRaw, long triggerEvents, long scanEvents, long chargeCyclesRaw, long chargingEvents) {
        this.maxTempTenths = maxTempTenths;
        this.maxChargeCapacity = maxChargeCapacity;
        this.operationTimeRaw = operationTimeRaw;
        this.triggerEvents = triggerEvents;
        this.scanEvents = scanEvents;
        this.chargeCyclesRaw = chargeCyclesRaw;
        this.chargingEvents = chargingEvents;
    }

    /**
     * Stored in hundredths: a raw 250 gives 2.5, which toString rounds to 3.
     */
    public final double getChargingCycles() {
        return (double) this.chargeCyclesRaw / 100.0;
    }

    /**
     * A raw value of 3082 becomes 308.2 and then roughly 35.0 after subtracting 273.2.
     */
    public final double getMaxTemperatureCelsius() {
        return this.getMaxTemperatureKelvin() - 273.2;
    }

    public final double getMaxTemperatureKelvin() {
        return (double) this.maxTempTenths / 10.0;
    }

    public final double getOperationTime() {
        // in seconds
        return (double) this.operationTimeRaw;
    }

    @Override
    public String toString() {
        // Operation time is split into hours and minutes with integer arithmetic; 7384 seconds
        // gives 2 hours with 184 seconds left, shown as "2h 3m".
        return "+++ Operations-Data of Connected HS 50: +++\nFuelgauge Max Temp (°C): " + this.getMaxTemperatureCelsius() + " °C\nFuelgauge Max Charge Capacity (mAh): " + this.maxChargeCapacity + " mAh\nCharging Cycles: " + MathKt.roundToInt(this.getChargingCycles()) + " \nNumber of Charging Events: " + this.chargingEvents + " \nSystem Operation Time: " + String.format("%dh %dm", (long) this.getOperationTime() / 3600, (long) this.getOperationTime() % 3600 / 60) + " \nNumber of Trigger Events: " + this.triggerEvents + " \nNumber of Scan Events: " + this.scanEvents + " \n\n\n";
    }

    public static final class OperationDataParser implements ResponseParser<OperationData> {
        public static final OperationDataParser instance = new OperationDataParser();

        private OperationDataParser() {
        }

        @Override
        public OperationData parse(ParsedResponse<OperationData> response) {
            try {
                // Byte ranges map to constructor arguments in order: temperature 0–7, charge
                // capacity 8–15, operation time 16–23, trigger events 24–31, scan events 32–39,
                // charge cycles 40–47, charging events 48–55, so at least 56 bytes are needed.
                try {
                    // seven 8-byte fields in a row
                    return new OperationData(PayloadDecoder.decodeLong(response.getRequestPayload().slice(new IntRange(0, 7))), PayloadDecoder.decodeLong(response.getRequestPayload().slice(new IntRange(8, 15))), PayloadDecoder.decodeLong(response.getRequestPayload().slice(new IntRange(16, 23))), PayloadDecoder.decodeLong(response.getRequestPayload().slice(new IntRange(24, 31))), PayloadDecoder.decodeLong(response.getRequestPayload().slice(new IntRange(32, 39))), PayloadDecoder.decodeLong(response.getRequestPayload().slice(new IntRange(40, 47))), PayloadDecoder.decodeLong(response.getRequestPayload().slice(new IntRange(48, 55))));
                } catch (IndexOutOfBoundsException e) {
                    // Both failure kinds carry the description, the request payload's text, rather
                    // than the payload object.
                    throw new ProtocolMessageException("wrong format for operationData message", response.getDescription(), e);
                } catch (NumberFormatException e) {
                    throw new ProtocolMessageException("wrong format for operationData message", response.getDescription(), e);
                }
            } catch (Throwable thrown) {
                // The ProtocolMessageException from above passes through unchanged.
                throw sneakyThrow(thrown);
            }
        }

        // lets checked exceptions pass without a throws clause
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
