// Stand-in for the broker's embedded HTTP server (the host): the plug-in type it loads.
package io.confluent.http.server;

import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.rest.Application;

import java.util.List;
import java.util.Map;

/**
 * Provides the applications that the HTTP server runs, from the broker's settings and an injector.
 */
public interface KafkaHttpApplicationProvider {

  List<Application<?>> provideApplications(
      Map<String, Object> originals,
      KafkaHttpServerInjector injector);
}
