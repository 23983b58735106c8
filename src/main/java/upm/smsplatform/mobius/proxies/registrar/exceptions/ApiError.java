/*
 * Checked exception carrying either a message or a wrapped cause; the subclasses here extend it.
 */
package upm.smsplatform.mobius.proxies.registrar.exceptions;

@SuppressWarnings("serial")
public class ApiError extends Exception {
    public ApiError(String message) {
        super(message);
    }

    public ApiError(Exception e) {
        super(e);
    }
}
