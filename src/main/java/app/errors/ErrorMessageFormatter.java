/*
 * Turns errors into user-facing text for the error hook. Only an OperationException gets a
 * message, chosen by the type of its cause, and any other throwable gets null. The developer
 * message, ignorability and the presence of a user message come from the hook's default
 * implementations.
 */
package app.errors;

import android.content.Context;

import app.error.handling.ErrorHook;
import com.belrivio.core.android.R;

import ble.exception.OperationException;
import ble.exception.ProtocolFailureException;
import app.firmware.protocol.ProtocolException;

public final class ErrorMessageFormatter implements ErrorHook {
    private final Context context;

    public ErrorMessageFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String developerMessage(Throwable throwable) {
        return ErrorHook.DefaultImpls.developerMessage(this, throwable);
    }

    @Override
    public String userMessage(Throwable throwable) {
        if (throwable instanceof OperationException) {
            Throwable cause = throwable.getCause();
            // Cause types are tested in order, and a cause matching neither gets the generic form
            // below.
            if (cause instanceof ProtocolException) {
                return context.getString(R.string.error_protocol) + " "
                        + context.getString(R.string.error_protocol_detail);
            }
            if (cause instanceof ProtocolFailureException) {
                return context.getString(R.string.error_operation_failed) + " "
                        + context.getString(R.string.error_protocol_failure_detail);
            }
            // With no cause, the exception's own message follows a space, and string concatenation
            // prints it as "null" when absent.
            if (cause == null) {
                return context.getString(R.string.error_operation_failed) + " " + throwable.getMessage();
            }
            // Any other cause adds its own user message in parentheses, looked up through the
            // shared classifier.
            return context.getString(R.string.error_operation_failed) + " ("
                    + ThrowableExtensionsKt.getUserMessage(cause) + ")";
        }
        return null;
    }

    @Override
    public Boolean isIgnorable(Throwable throwable) {
        return ErrorHook.DefaultImpls.isIgnorable(this, throwable);
    }

    @Override
    public boolean hasUserMessage(Throwable throwable) {
        return ErrorHook.DefaultImpls.hasUserMessage(this, throwable);
    }
}
