/*
 * Spring configuration bean that registers the REST resource, multipart request support and the
 * JSON exception mapper with Jersey.
 */
package upm.smsplatform.mobius.proxies.rest;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JerseyConfig extends ResourceConfig {

    public JerseyConfig() {
        register(ProxiesRest.class);
        register(MultiPartFeature.class);
        register(GenericExceptionMapper.class);
    }
}
