/*
 * Exercises KafkaRestApplicationProvider end to end. broker() builds a minimal KRaft broker
 * settings map with an http "internal" and an https "external" HTTP listener. injector() fakes the
 * host's injector with a fixed cluster id, the inter-broker endpoint and a caller-chosen
 * credentials store. provide() runs the provider over both. The assertions read each application's
 * originals() to check how settings are split per listener, how flags are parsed, how FIPS is
 * enforced, which store is handed on and when the telemetry reporter is added.
 */
package io.confluent.kafkarest.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.kafka.http.server.KafkaHttpServerInjector.ProvisionException;
import io.confluent.kafka.http.server.annotations.InterBrokerListener;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;
import io.confluent.kafkarest.CloudKafkaRestResourceExtension;
import io.confluent.kafkarest.KafkaRestResourceExtension;
import io.confluent.rest.Application;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;
import org.junit.jupiter.api.Test;

final class KafkaRestApplicationProviderTest {

  private static final String CLUSTER_ID = "cluster-1";
  private static final String LISTENERS = "internal:http,external:https";
  private static final String TELEMETRY_REPORTER =
      "io.confluent.telemetry.reporter.TelemetryReporter";
  /**
   * A single shared instance, so assertSame can prove the provider passes on the very object the
   * injector returned.
   */
  private static final MultiTenantSaslSecretsStore STORE = new MultiTenantSaslSecretsStore();

  @Test
  void providesOneApplicationPerEnabledListener() {
    // With external turned off, one application remains; it is expected to carry the listener name
    // in its JMX prefix and to hold the injector's store.
    List<Application<?>> applications =
        provide(broker("kafka.rest.external.enable", false), () -> STORE);
    assertEquals(1, applications.size());
    EmbeddedKafkaRestApplication internal = (EmbeddedKafkaRestApplication) applications.get(0);
    assertEquals("internal", internal.getListenerName());
    assertEquals("kafka.rest.internal", config(internal).get("metrics.jmx.prefix"));
    assertSame(STORE, internal.getEmbeddedKafkaModule().getSecretsStore());

    Map<String, Object> unnamed = broker();
    // Without the listener map there are no listener names, so one unnamed application is
    // expected, with a null name and the plain "kafka.rest" prefix.
    unnamed.remove("confluent.http.server.listener.protocol.map");
    applications = provide(unnamed, () -> STORE);
    assertEquals(1, applications.size());
    assertNull(((EmbeddedKafkaRestApplication) applications.get(0)).getListenerName());
    assertEquals("kafka.rest", config(applications.get(0)).get("metrics.jmx.prefix"));
  }

  @Test
  void enableFlagMustBeBoolean() {
    // A lowercase "false" string is accepted and turns internal off. A capitalised "True" for
    // kafka.rest.enable must throw, unlike getBooleanOrDefault, which would read it as true.
    List<Application<?>> applications =
        provide(broker("kafka.rest.internal.enable", "false"), () -> STORE);
    assertEquals(
        List.of("external"),
        applications.stream()
            .map(app -> ((EmbeddedKafkaRestApplication) app).getListenerName())
            .toList());
    assertThrows(
        ConfigException.class, () -> provide(broker("kafka.rest.enable", "True"), () -> STORE));
  }

  @Test
  void fipsRequiresHttpsListenersAndAKnownMode() {
    // With a null injector, only a check made before any application is built can fail cleanly.
    ConfigException error = assertThrows(ConfigException.class,
        () -> new KafkaRestApplicationProvider().provideApplications(
            broker("enable.fips", "true"), null));
    // internal is the listener declared with http in LISTENERS, so the error must name it.
    assertTrue(error.getMessage().contains("internal"));
    // An instance-level FIPS flag with an unknown mode fails even though the broker itself has
    // FIPS off.
    assertThrows(ConfigException.class, () -> provide(
        broker("kafka.rest.enable.fips", "true", "kafka.rest.enable.fips.mode", "fips-999"),
        () -> STORE));
    // With broker FIPS on, listeners written as HTTPS or https both pass and both applications are
    // built.
    assertEquals(2, provide(
        broker("enable.fips", "true", "kafka.rest.enable.fips", "true",
            "confluent.http.server.listener.protocol.map", "internal:HTTPS,external:https"),
        () -> STORE).size());
  }

  @Test
  void onlyASaslSecretsStoreIsHandedOn() {
    // Only a MultiTenantSaslSecretsStore reaches the module. A ProvisionException, a null, or
    // another MultiTenantSecretsStore implementation each give a null store rather than an error.
    assertSame(STORE, module(() -> STORE));
    assertNull(module(() -> {
      throw new ProvisionException("unbound");
    }));
    assertNull(module(() -> null));
    assertNull(module(() -> new MultiTenantSecretsStore() { }));
  }

  @Test
  void scopesTheBrokerSettingsToEachListener() {
    Map<String, Object> config = config(provide(broker(
        "listener.name.broker.confluent.proxy.protocol.version", "V2",
        "kafka.rest.client.metric.reporters", "Reporter",
        "kafka.rest.resource.extension.class", "com.example.Extension, ,com.example.Extension"),
        () -> STORE).get(0));
    assertEquals("BROKER://localhost:9092", config.get("bootstrap.servers"));
    assertEquals("BROKER://localhost:9092", config.get("confluent.license.bootstrap.servers"));
    assertEquals("PLAINTEXT", config.get("confluent.license.security.protocol"));
    assertEquals("PLAINTEXT", config.get("client.security.protocol"));
    // Compare the second call below, which adds an authorizer: there client.metric.reporters is
    // kept and client.security.protocol is absent.
    assertFalse(config.containsKey("client.metric.reporters"));
    // Compared as a set: the blank entry and the duplicate must be gone, and
    // KafkaRestResourceExtension must be added although the setting never named it.
    assertEquals(
        Set.of("com.example.Extension", KafkaRestResourceExtension.class.getName()),
        Set.of(config.get("kafka.rest.resource.extension.class").toString().split(",")));
    assertFalse(config.containsKey("listeners"));
    assertFalse(config.containsKey("listener.protocol.map"));
    assertEquals("V2", config.get("proxy.protocol.client.version"));
    // Expected as the Boolean false; the string "false" would not be equal.
    assertEquals(false, config.get("api.v2.enable"));

    config = config(provide(broker(
        "authorizer.class.name", "org.apache.kafka.metadata.authorizer.StandardAuthorizer",
        "kafka.rest.client.metric.reporters", "Reporter"), () -> STORE).get(0));
    assertFalse(config.containsKey("client.security.protocol"));
    assertEquals("Reporter", config.get("client.metric.reporters"));
    // Matches CeKafkaRestConfig.PROXY_PROTOCOL_CLIENT_VERSION_DEFAULT when no listener sets a
    // version.
    assertEquals("NONE", config.get("proxy.protocol.client.version"));
  }

  @Test
  void addsTheTelemetryReporterOnlyWhereEnabled() {
    // By default an instance gets the telemetry reporter, and the injector's cluster id in its
    // metrics context.
    Map<String, Object> config = config(provide(broker(), () -> STORE).get(0));
    assertEquals(TELEMETRY_REPORTER, config.get("metric.reporters"));
    assertEquals(CLUSTER_ID, config.get("metrics.context.resource.cluster.id"));
    // An auto-enable value of "no" turns the reporter off.
    config = config(provide(broker(
        "confluent.reporters.telemetry.auto.enable", "no"), () -> STORE).get(0));
    assertFalse(config.containsKey("metric.reporters"));

    // Naming the cloud extension turns the reporter off unless the per-listener flag, here in
    // upper case, turns it back on, and then without the cluster id.
    String cloud = CloudKafkaRestResourceExtension.class.getName();
    config = config(provide(broker("kafka.rest.resource.extension.class", cloud),
        () -> STORE).get(0));
    assertFalse(config.containsKey("metric.reporters"));
    config = config(provide(broker(
        "kafka.rest.resource.extension.class", cloud,
        "kafka.rest.internal.telemetry.reporter.enabled", "TRUE"), () -> STORE).get(0));
    assertEquals(TELEMETRY_REPORTER, config.get("metric.reporters"));
    assertFalse(config.containsKey("metrics.context.resource.cluster.id"));

    // The Integer 1 must be rejected, where getBooleanOrDefault would quietly read it as false.
    assertThrows(ConfigException.class,
        () -> provide(broker("kafka.rest.telemetry.reporter.enabled", 1), () -> STORE));
  }

  @Test
  void tenantRateLimitMetricsTurnOnGlobalRequestTags() {
    Map<String, Object> config = config(provide(broker(
        "kafka.rest.metrics.rate.limit.tenant.level.enabled", "true"), () -> STORE).get(0));
    // Expected as the string "true", not a Boolean.
    assertEquals("true", config.get("metrics.global.stats.request.tags.enable"));
  }

  /** A small KRaft broker with two HTTP listeners, and the given settings. */
  private static Map<String, Object> broker(Object... settings) {
    // Copied into a HashMap because Map.of is immutable, and callers add keys or remove them.
    Map<String, Object> originals = new HashMap<>(Map.of(
        "process.roles", "broker",
        "node.id", "1",
        "controller.quorum.bootstrap.servers", "localhost:9093",
        "controller.listener.names", "CONTROLLER",
        "listeners", "BROKER://localhost:9092",
        "listener.security.protocol.map", "BROKER:PLAINTEXT,CONTROLLER:PLAINTEXT",
        "inter.broker.listener.name", "BROKER",
        "confluent.http.server.listener.protocol.map", LISTENERS));
    // Settings come as key, value pairs that override the defaults above; an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2) {
      originals.put((String) settings[i], settings[i + 1]);
    }
    return originals;
  }

  private static List<Application<?>> provide(
      Map<String, Object> originals, Supplier<MultiTenantSecretsStore> secretsStore) {
    return new KafkaRestApplicationProvider().provideApplications(
        originals, injector(secretsStore));
  }

  private static MultiTenantSaslSecretsStore module(
      Supplier<MultiTenantSecretsStore> secretsStore) {
    // Calls the provider's static module lookup directly, without building any application.
    return KafkaRestApplicationProvider.getEmbeddedKafkaModule(injector(secretsStore))
        .getSecretsStore();
  }

  private static Map<String, Object> config(Application<?> application) {
    // KafkaRestConfig declares an empty ConfigDef, so its settings are only visible through
    // originals().
    return application.getConfiguration().originals();
  }

  /** Binds the cluster, the inter-broker listener and the given credentials store. */
  private static KafkaHttpServerInjector injector(Supplier<MultiTenantSecretsStore> secretsStore) {
    // Resolves only ClusterResource, MultiTenantSecretsStore and the InterBrokerListener-qualified
    // Endpoint; any other request throws ProvisionException. The supplier runs on every lookup, so
    // a test can make it throw or return null.
    return new KafkaHttpServerInjector() {
      @Override
      public <T> T getInstance(Class<T> type) {
        if (type == ClusterResource.class) {
          return type.cast(new ClusterResource(CLUSTER_ID));
        } else if (type == MultiTenantSecretsStore.class) {
          return type.cast(secretsStore.get());
        }
        throw new ProvisionException(type.getName());
      }

      @Override
      public <T> T getInstance(Class<T> type, Class<? extends Annotation> annotation) {
        if (type == Endpoint.class && annotation == InterBrokerListener.class) {
          return type.cast(
              new Endpoint("BROKER", SecurityProtocol.PLAINTEXT, "localhost", 9092));
        }
        throw new ProvisionException(type.getName());
      }
    };
  }
}
