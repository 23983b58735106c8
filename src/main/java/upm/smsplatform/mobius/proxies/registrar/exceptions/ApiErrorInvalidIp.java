/*
 * ApiError subclass taking only a message; its type alone distinguishes it.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiErrorInvalidIp extends ApiError {
    public ApiErrorInvalidIp(String message) {
        super(message);
    }
}
