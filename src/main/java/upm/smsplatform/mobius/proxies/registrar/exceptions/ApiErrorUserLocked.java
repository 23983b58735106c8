/*
 * Message-only ApiError subtype; a catch on ApiError also catches it.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiErrorUserLocked extends ApiError {
    public ApiErrorUserLocked(String message) {
        super(message);
    }
}
