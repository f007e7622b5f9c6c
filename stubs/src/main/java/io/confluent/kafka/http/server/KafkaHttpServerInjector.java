// Stand-in for the broker's embedded HTTP server (the host): the injector it hands to providers.
package io.confluent.kafka.http.server;

import java.lang.annotation.Annotation;

/**
 * Gives out the instances that the broker shares with the HTTP applications.
 */
public interface KafkaHttpServerInjector {

  <T> T getInstance(Class<T> type);

  <T> T getInstance(Class<T> type, Class<? extends Annotation> annotation);

  /** Thrown for a type that nothing is bound to. */
  final class ProvisionException extends RuntimeException {

    public ProvisionException(String message) {
      super(message);
    }
  }
}
