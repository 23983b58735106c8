/*
 * Resolves a domain to its first IPv4 address by sending an A query to one given DNS server, and
 * returns the outcome as a record instead of throwing. Each attempt builds a new query and
 * resolver, runs it on the caller's executor and blocks for the answer. Error code 0 means
 * success, 1 an answer without an address, and 2 a failed query.
 */
package upm.smsplatform.mobius.proxies.resolver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class DomainResolver {
    private static final Logger logger = LogManager.getLogger(DomainResolver.class.getName());

    /**
     * ip is set only when errorCode is 0; otherwise error holds the reason.
     */
    public record DomainResolutionResult(String ip, int errorCode, String error) { }

    public static DomainResolutionResult resolve(String dns, String domain, Executor executor) {
        int i = 0;
        while (i < 3) {
            try {
                // The trailing dot makes the name absolute; a malformed name throws an IOException
                // subtype and ends the loop without a retry.
                Record queryRecord = Record.newRecord(Name.fromString(domain + "."), Type.A, DClass.IN);
                Message queryMessage = Message.newQuery(queryRecord);

                // Using ExtendedResolver
                Resolver resolver = new ExtendedResolver(new String[] { dns });
                CompletionStage<Message> stage = resolver.sendAsync(queryMessage, executor);
                Message result;
                try {
                    result = stage.toCompletableFuture().join();
                } catch (CompletionException e) {
                    // The query's IOException comes wrapped; unwrapped, it takes the handling below.
                    throw (IOException) e.getCause();
                }
                // Only address records count; an alias record may come first in the answer.
                List<Record> section = result.getSection(Section.ANSWER).stream().filter(r -> r.getType() == Type.A).toList();
                if (result.getRcode() == Rcode.NOERROR && !section.isEmpty()) {
                    // For an A record the canonical rdata is the four address bytes; toUnsignedInt
                    // maps signed bytes back to 0-255, so {-64, -88, 1, 10} becomes 192.168.1.10.
                    byte[] bytes = section.get(0).rdataToWireCanonical();

                    return new DomainResolutionResult(String.format("%d.%d.%d.%d",
                            Byte.toUnsignedInt(bytes[0]),
                            Byte.toUnsignedInt(bytes[1]),
                            Byte.toUnsignedInt(bytes[2]),
                            Byte.toUnsignedInt(bytes[3])), 0, null);
                }

                // An error rcode or a reply with no A record is final and is not retried.
                return new DomainResolutionResult(null, 1, "Can not resolve IP address for domain name");
            }
            catch (IOException e) {
                // With debug on, the stack trace is logged; otherwise only the message, or
                // toString when the message is null.
                if (logger.isDebugEnabled())
                    logger.warn("(DNS server: {}): Cannot resolve domain {}", dns, domain, e);
                else
                    logger.warn("(DNS server: {}): Cannot resolve domain {}, Reason: {}", dns, domain, e.getMessage() != null ? e.getMessage() : e.toString());

                // Only a timeout is retried; i counts attempts, so three timeouts in a row fall
                // through to code 2.
                if (e.getCause() instanceof TimeoutException) {
                    i++;
                    continue;
                }

                break;
            }
        }

        return new DomainResolutionResult(null, 2, "Query error. Can not resolve IP address for domain name.");
    }
}
