/*
 * Holds the reply check shared by the proxy and domain checkers. A reply passes only when its JSON
 * "hostname" field equals the hex MD5 digest of this machine's own hostname. Subclasses fetch the
 * body over HTTP and pass it to checkProxyReply.
 */
package upm.smsplatform.mobius.proxies.checkers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Checker {

    private static final Logger logger = LogManager.getLogger(Checker.class.getName());

    /**
     * Throws if the body is not JSON; an empty body or a missing "hostname" field gives false.
     */
    boolean checkProxyReply(String response) throws IOException, NoSuchAlgorithmException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode = objectMapper.readTree(response);

        // The hostname is looked up and hashed again on every call. A lookup failure surfaces as
        // UnknownHostException, an IOException that the subclasses catch.
        String hostname = InetAddress.getLocalHost().getHostName();
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(hostname.getBytes());
        // HexFormat.of() writes 32 lowercase characters for the 16-byte digest, and equals is
        // exact, so a remote value in uppercase hex fails the check.
        String hashed_hostname = HexFormat.of().formatHex(digest);
        String responseHostName = jsonNode.path("hostname").asText();
        if (logger.isDebugEnabled()) {
            logger.debug("checkProxyReply: our {} == remote {}", hashed_hostname, responseHostName);
        }
        return hashed_hostname.equals(responseHostName);
    }

}
