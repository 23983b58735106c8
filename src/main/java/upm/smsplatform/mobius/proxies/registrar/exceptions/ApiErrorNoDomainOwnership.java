/*
 * Checked ApiError subtype built from a message; it adds no fields or behaviour.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiErrorNoDomainOwnership extends ApiError {
    public ApiErrorNoDomainOwnership(String message) {
        super(message);
    }
}
