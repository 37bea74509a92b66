/*
 * Turns a ParsedResponse into its typed value; ParsedResponse.getParsedValue invokes it.
 */
package device.protocol;

public interface ResponseParser<T> {
    T parse(ParsedResponse<T> response);
}
