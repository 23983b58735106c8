/*
 * Turns any exception that reaches the JAX-RS layer into a JSON response whose body holds the
 * exception message under the key error. The status comes from the exception's own response when
 * it is a WebApplicationException, and is 500 otherwise.
 */
package upm.smsplatform.mobius.proxies.rest;

import java.util.HashMap;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.Response.StatusType;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Provider
public class GenericExceptionMapper implements ExceptionMapper<Exception> {
    final Logger logger = LogManager.getLogger(this.getClass().toString());

    @Override
    public Response toResponse(Exception ex) {
        StatusType type = getStatusType(ex);
        HashMap<String, String> responseEntry = new HashMap<>();
        // getMessage may be null, in which case the error entry holds null.
        responseEntry.put("error", ex.getMessage());
        return Response.status(type.getStatusCode()).entity(responseEntry).type(MediaType.APPLICATION_JSON).build();
    }

    private StatusType getStatusType(Throwable ex) {
        if(ex instanceof WebApplicationException) {
            // Keeps the status the thrower chose, e.g. 404 for a NotFoundException.
            return ((WebApplicationException) ex).getResponse().getStatusInfo();
        }
        else if (ex instanceof NotFoundException) {
            return Status.NOT_FOUND;
        }
        else if (ex instanceof BadRequestException) {
            return Status.BAD_REQUEST;
        }
        else {
            return Status.INTERNAL_SERVER_ERROR;
        }
    }
}
