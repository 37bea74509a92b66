package app.exception;

/** Thrown when a value given by the caller has the wrong form (e.g. a connect code that is not 5 characters). */
public class InvalidInputException extends IllegalArgumentException {
    public InvalidInputException(String message) {
        super(message);
    }
}
