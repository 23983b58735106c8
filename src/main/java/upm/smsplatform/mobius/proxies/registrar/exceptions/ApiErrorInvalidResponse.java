/*
 * Message-only subclass of ApiError, caught either by its own type or as ApiError.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiErrorInvalidResponse extends ApiError {
    public ApiErrorInvalidResponse(String message) {
        super(message);
    }
}
