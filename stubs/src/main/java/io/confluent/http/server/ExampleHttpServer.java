// Stand-in for the broker's embedded HTTP server (the host): an example that loads the plug-in
// with a broker's settings and prints the applications it provides, as the host would run them.
package io.confluent.http.server;

import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.kafka.http.server.annotations.InterBrokerListener;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;
import io.confluent.kafkarest.servlet.EmbeddedKafkaRestApplication;
import io.confluent.kafkarest.servlet.KafkaRestApplicationProvider;
import io.confluent.rest.Application;

import java.io.IOException;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;

import scala.jdk.javaapi.CollectionConverters;

/**
 * Usage: {@code ExampleHttpServer <broker properties file> <cluster id> [--secrets-store]}.
 */
public final class ExampleHttpServer {

  private ExampleHttpServer() {
  }

  public static void main(String[] args) throws IOException {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      properties.load(reader);
    }
    Map<String, Object> originals = new HashMap<>();
    properties.stringPropertyNames()
        .forEach(name -> originals.put(name, properties.getProperty(name)));
    Map<Class<?>, Object> bindings = new HashMap<>();
    bindings.put(ClusterResource.class, new ClusterResource(args[1]));
    if (args.length > 2 && args[2].equals("--secrets-store")) {
      bindings.put(MultiTenantSecretsStore.class, new MultiTenantSaslSecretsStore());
    }
    try {
      KafkaConfig config = new KafkaConfig(originals);
      String interBrokerListenerName = config.interBrokerListenerName().value();
      Endpoint interBrokerListener = CollectionConverters.asJava(config.listeners()).stream()
          .filter(endpoint -> endpoint.listener().equals(interBrokerListenerName))
          .findFirst()
          .orElse(null);
      KafkaHttpServerInjector injector = new KafkaHttpServerInjector() {
        @Override
        public <T> T getInstance(Class<T> type) {
          return bound(type, bindings.get(type));
        }

        @Override
        public <T> T getInstance(Class<T> type, Class<? extends Annotation> annotation) {
          boolean interBroker = type == Endpoint.class && annotation == InterBrokerListener.class;
          return bound(type, interBroker ? interBrokerListener : null);
        }
      };
      for (Application<?> application :
          new KafkaRestApplicationProvider().provideApplications(originals, injector)) {
        EmbeddedKafkaRestApplication embedded = (EmbeddedKafkaRestApplication) application;
        MultiTenantSaslSecretsStore store = embedded.getEmbeddedKafkaModule().getSecretsStore();
        System.out.printf("listener %s (credentials store: %s)%n", embedded.getListenerName(),
            store == null ? "none" : store.getClass().getSimpleName());
        new TreeMap<>(application.getConfiguration().originals())
            .forEach((key, value) -> System.out.println("  " + key + "=" + value));
      }
    } catch (ConfigException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }

  private static <T> T bound(Class<T> type, Object instance) {
    if (instance == null) {
      throw new KafkaHttpServerInjector.ProvisionException("Nothing is bound to " + type.getName());
    }
    return type.cast(instance);
  }
}
