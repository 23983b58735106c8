/*
 * Message-only ApiError subtype that callers can catch apart from other ApiErrors.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiErrorDomainLocked extends ApiError {

    public ApiErrorDomainLocked(String message) {
        super(message);
    }
}
