// Stand-in for the broker's embedded HTTP server (the host): the inter-broker listener's qualifier.
package io.confluent.kafka.http.server.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Qualifies the broker's inter-broker listener endpoint in the injector.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InterBrokerListener {
}
