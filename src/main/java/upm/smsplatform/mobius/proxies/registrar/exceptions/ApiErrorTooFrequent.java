/*
 * ApiError subclass with one message constructor, told apart from its siblings only by type.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiErrorTooFrequent extends ApiError {
    public ApiErrorTooFrequent(String message) {
        super(message);
    }
}
