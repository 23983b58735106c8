/*
 * Starts the service by booting Spring, which scans this package and its subpackages for
 * components such as the configuration bean.
 */
package upm.smsplatform.mobius.proxies;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 *
 * Startup entry of the Proxies service.
 *
 */
@SpringBootApplication
public class ProxiesApplication {

    public static void main(String[] args) {
        SpringApplication.run(ProxiesApplication.class, args);
    }

}
