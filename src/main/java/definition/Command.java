/*
 * Generic request sent to the device: an action name, a payload, the parser that turns the reply
 * into T, and a cancel signal. Retry count, timeout and minimum version start as null, and of
 * these only the minimum version has a setter here. Subclasses override getAction, getPayload or
 * payloadFor to change what is sent, and describe names the parser by its class.
 */
package definition;

import com.belrivio.core.shared.util.Version;

import app.coroutine.bridge.CancelSignal;
import app.mellanor.record.Payload;
import device.protocol.ResponseParser;
import device.protocol.ResponseMessageParser;

import kotlin.jvm.internal.Intrinsics;

public class Command<T> {
    private final String action;
    private Integer retryCount = null;
    /**
     * Not null after construction, because a null cancel signal passed to the constructor is
     * replaced by a new CancelSignal.
     */
    private final CancelSignal protocolContext;
    private final Payload payload;
    private ResponseParser<T> responseFactory = null;
    private Double minimumVersion = null;
    private Integer timeoutMs = null;

    public String getAction() {
        return this.action;
    }

    public final CancelSignal getProtocolContext() {
        return this.protocolContext;
    }

    public String describe() {
        return " [Action: " + getAction() + ", Payload: " + getPayload() + ", Factory: " + this.responseFactory.getClass().getSimpleName() + "] \n";
    }

    public final Integer getRetryCount() {
        return this.retryCount;
    }

    public Payload getPayload() {
        return this.payload;
    }

    public final Integer getTimeoutMs() {
        return this.timeoutMs;
    }

    public final ResponseParser<T> getResponseFactory() {
        return this.responseFactory;
    }

    public final Double getMinimumVersion() {
        return this.minimumVersion;
    }

    /**
     * The default ignores the version and returns getPayload(), so subclasses that override
     * getPayload are honoured; SetLedIntensityCommand overrides this to reject newer versions.
     */
    public Payload payloadFor(Version version) {
        Intrinsics.checkNotNullParameter(version, "version");
        return getPayload();
    }

    public final void setMinimumVersion(Double duration) {
        this.minimumVersion = duration;
    }

    public Command(String str, Payload payload2, ResponseParser<T> responseParser, CancelSignal cancelSignal) {
        Intrinsics.checkNotNullParameter(str, "action");
        Intrinsics.checkNotNullParameter(payload2, "payload");
        Intrinsics.checkNotNullParameter(responseParser, "responseObjectFactory");
        this.action = str;
        this.payload = payload2;
        this.responseFactory = responseParser;
        this.protocolContext = cancelSignal == null ? new CancelSignal() : cancelSignal;
    }

    public final ResponseMessageParser createResponseMessageParser() {
        return new ResponseMessageParser();
    }
}
