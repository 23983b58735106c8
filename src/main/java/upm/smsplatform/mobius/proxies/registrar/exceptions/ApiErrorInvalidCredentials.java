/*
 * Distinct ApiError subtype with just a message constructor, letting handlers single out this
 * case.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiErrorInvalidCredentials extends ApiError {
    public ApiErrorInvalidCredentials(String message) {
        super(message);
    }
}
