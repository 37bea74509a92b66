/*
 * Pairs a request payload and a response payload with the parser that turns them into a typed
 * value, and runs that parser as soon as the object is built. Parsers read back through
 * getRequestPayload, getResponsePayload and getDescription, so the fields they use are assigned
 * before the constructor calls getParsedValue. The parsed value is then cached and returned by
 * later calls.
 */
package device.protocol;

import app.mellanor.record.Payload;

import com.belrivio.core.shared.util.Version;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

import protocol.BaseMessage;

public class ParsedResponse<T> {
    private final Payload responsePayload;
    private final Payload requestPayload;
    private T parsedValue;
    private final ResponseParser<T> parser;
    private final Version version;
    private final double scaleFactor;
    /**
     * Wraps the DescriptionProvider below; OperationDataParser and SsiParser call getDescription
     * for error text and size checks.
     */
    private final Lazy descriptionDelegate;
    private final BaseMessage<T> command;
    private final String requestName;
    private final String requestTag;
    public static final Companion Companion = new Companion(null);

    public ParsedResponse(BaseMessage<T> command, String requestName, String requestTag, Payload requestPayload, ResponseParser<T> parser, double scaleFactor, Payload responsePayload) {
        this.command = command;
        this.requestName = requestName;
        this.requestTag = requestTag;
        this.requestPayload = requestPayload;
        this.parser = parser;
        this.scaleFactor = scaleFactor;
        this.responsePayload = responsePayload;

        // the description is the payload's text, built on first use
        final class DescriptionProvider extends Lambda<String> implements Function0<String> {

            DescriptionProvider() {
                super(0);
            }

            @Override
            public final String invoke() {
                return ParsedResponse.this.getRequestPayload().toString();
            }
        }

        this.descriptionDelegate = LazyKt.lazy(new DescriptionProvider());
        this.version = this.command.getVersion();
        // Runs the parser eagerly and last, after the payloads and description delegate exist, so
        // any parser exception escapes from the constructor itself.
        this.getParsedValue();
    }

    /**
     * The marker argument is ignored; everything else is forwarded to the main constructor.
     */
    public ParsedResponse(BaseMessage command, String requestName, String requestTag, Payload requestPayload, ResponseParser parser, double scaleFactor, Payload responsePayload, DefaultConstructorMarker marker) {
        this(command, requestName, requestTag, requestPayload, parser, scaleFactor, responsePayload);
    }

    public final Payload getResponsePayload() {
        return this.responsePayload;
    }

    public final Payload getRequestPayload() {
        return this.requestPayload;
    }

    public final T getParsedValue() {
        // A null result is not stored as a value, so the parser would run again on the next call.
        if (this.parsedValue == null) {
            this.parsedValue = this.parser.parse(this);
        }

        return this.parsedValue;
    }

    public final String getDescription() {
        return (String) this.descriptionDelegate.getValue();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
