package io.confluent.kafkarest.servlet;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import io.confluent.http.server.KafkaHttpApplicationProvider;
import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.kafka.http.server.KafkaHttpServerInjector;
import io.confluent.kafka.http.server.annotations.InterBrokerListener;
import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;
import io.confluent.kafkarest.CeKafkaRestConfig;
import io.confluent.kafkarest.CloudKafkaRestResourceExtension;
import io.confluent.kafkarest.InternalCloudKafkaRestResourceExtension;
import io.confluent.kafkarest.KafkaRestConfig;
import io.confluent.kafkarest.KafkaRestResourceExtension;
import io.confluent.kafkarest.extension.EmbeddedKafkaModule;
import io.confluent.kafkarest.utils.CeKafkaRestFipsValidator;
import io.confluent.rest.Application;
import io.confluent.rest.RestConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.internals.Plugin;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.server.ProcessRole;
import org.apache.kafka.server.authorizer.Authorizer;
import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * KafkaRestApplicationProvider creates one embedded Kafka REST application per enabled listener,
 * with the ability to inject implementations shared with the broker, for eg., the credentials
 * store shared between the broker and Kafka REST.
 */
public final class KafkaRestApplicationProvider implements KafkaHttpApplicationProvider {

  private static final Logger log = LoggerFactory.getLogger(KafkaRestApplicationProvider.class);
  private static final String CONFIG_PREFIX = "kafka.rest.";
  private static final String CLIENT_CONFIG_PREFIX = "client.";
  private static final String ENABLE_CONFIG = "enable";
  private static final String CONFLUENT_TELEMETRY_PREFIX = "confluent.telemetry.";
  // Local endpoint write out disabled in Cloud
  private static final String CONFLUENT_TELEMETRY_EXCLUDE_PREFIX =
      "confluent.telemetry.exporter._local.";
  private static final String CONFLUENT_TELEMETRY_REPORTER_CLASS =
      "io.confluent.telemetry.reporter.TelemetryReporter";
  private static final String REST_TELEMETRY_REPORTER_ENABLED =
      "telemetry.reporter.enabled";
  private static final Boolean REST_TELEMETRY_REPORTER_ENABLED_DEFAULT = false;
  private static final String LISTENER_PREFIX = "listener.name.";
  private static final String EXTERNAL_LISTENER_NAME = "external";

  @Override
  public List<Application<?>> provideApplications(
      Map<String, Object> originals,
      KafkaHttpServerInjector kafkaHttpServerInjector) {

    // Split the kafka.rest. configs into one config map per listener.
    Map<String, Map<String, Object>> instanceConfig = RestConfig.getInstanceConfig(
        CONFIG_PREFIX,
        KafkaHttpServerConfig.scoped(originals).getListenerProtocolMap().keySet(),
        originals);

    // Validated before any application is built, so a FIPS failure aborts all listeners.
    CeKafkaRestFipsValidator fipsValidator = new CeKafkaRestFipsValidator(originals);
    fipsValidator.validateFipsForListeners(originals);

    String clusterId =
        kafkaHttpServerInjector
            .getInstance(ClusterResource.class)
            .clusterId();
    Endpoint interBrokerListener = kafkaHttpServerInjector.getInstance(
        Endpoint.class, InterBrokerListener.class);

    List<Map.Entry<String, Map<String, Object>>> enabledConfigs =
        instanceConfig.entrySet().stream()
            .filter(entry -> {
              // Filter out listeners which have explicitly disabled enable flag
              Object enabled = entry.getValue().getOrDefault(ENABLE_CONFIG, true);
              // Accepts only a Boolean or the exact strings "true"/"false" (case-sensitive). Any
              // other value fails the whole call with ConfigException.
              if (enabled instanceof Boolean) {
                return enabled.equals(true);
              } else if (enabled instanceof String) {
                if (enabled.equals("true")) {
                  return true;
                } else if (enabled.equals("false")) {
                  return false;
                }
              }
              throw new ConfigException(
                  String.format("Property %s must be a valid boolean.", ENABLE_CONFIG));
            })
            .collect(Collectors.toList());

    // Since we need to create multiple embedded kafka rest for each listener, we want to create
    // one KafkaRestConfig object per listener scoping it down to basic configs
    List<Application<?>> applications = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> entry : enabledConfigs) {
      // listenerName can be the empty string "", which indicates that the listener name could not
      // be determined. In this case, just pass in null.
      String listenerName = entry.getKey().equals("") ? null : entry.getKey();
      ImmutableMap<String, Object> conf =
          scoped(
              listenerName,
              originals,
              interBrokerListener,
              clusterId,
              entry.getValue());
      KafkaRestConfig restConfig = createKafkaRestConfig(conf);
      fipsValidator.validateFipsInstanceConfigs(restConfig);
      // Each listener gets its own module, looked up from the injector again.
      applications.add(new EmbeddedKafkaRestApplication(
          restConfig, listenerName, getEmbeddedKafkaModule(kafkaHttpServerInjector)));
    }
    return applications;
  }

  @VisibleForTesting
  static EmbeddedKafkaModule getEmbeddedKafkaModule(KafkaHttpServerInjector injector) {
    MultiTenantSecretsStore secretsStore;
    try {
      secretsStore = injector.getInstance(MultiTenantSecretsStore.class);
    } catch (KafkaHttpServerInjector.ProvisionException e) {
      log.info("No credentials store injected");
      return new EmbeddedKafkaModule(null);
    }
    // Also reached when the injector returns null. The module is then built without a store.
    if (!(secretsStore instanceof MultiTenantSaslSecretsStore)) {
      log.info(
          "Unexpected credentials store injected: {}",
          secretsStore != null ? secretsStore.getClass().getName() : "null"
      );
      return new EmbeddedKafkaModule(null);
    } else {
      log.info("Retrieving injected credentials store");
      return new EmbeddedKafkaModule((MultiTenantSaslSecretsStore) secretsStore);
    }
  }

  static ImmutableMap<String, Object> scoped(
      String listenerName,
      Map<String, Object> originals,
      Endpoint interBrokerListener,
      String clusterId,
      Map<String, Object> instanceConfig) {
    Map<String, Object> configs = new HashMap<>(
        KafkaHttpServerConfig.scoped(originals).originals());

    KafkaConfig kafkaConfig = new KafkaConfig(originals);
    Map<String, Object> interBrokerClientConfigs = ConfluentConfigs.interBrokerClientConfigs(
            kafkaConfig, interBrokerListener);

    configs.putAll(licenseConfig(interBrokerClientConfigs, originals));

    // Set bootstrap.servers of embedded-kafka rest to configured bootstrap.servers with listener:
    // `interBrokerListener`
    configs.put("bootstrap.servers", interBrokerClientConfigs.remove("bootstrap.servers"));

    // Only the presence of an authorizer is used below, so it is closed with its metrics at once.
    Metrics metrics = new Metrics();
    Option<Plugin<Authorizer>> authorizer =
        kafkaConfig.createNewAuthorizer(metrics, ProcessRole.BrokerRole.toString());
    if (authorizer.isDefined()) {
      Utils.closeQuietly(authorizer.get(), "authorizer");
    }
    metrics.close();

    // Only use the inter-broker configs as client configs if an authorizer is not configured on
    // the Kafka broker.
    if (authorizer.isEmpty()) {
      // The broker's inter-broker client settings become the embedded clients' settings only when
      // no authorizer is configured.
      for (Map.Entry<String, Object> entry : interBrokerClientConfigs.entrySet()) {
        // Prefix all configs with "client."
        configs.put(CLIENT_CONFIG_PREFIX + entry.getKey(), entry.getValue());
      }
    }

    // Listener-scoped settings override the broker-level, license and client values put above.
    // Keys written after this line (api.v2.enable, telemetry, jmx prefix, proxy and FIPS settings)
    // override the listener's own values.
    instanceConfig.entrySet().forEach(entry -> configs.put(entry.getKey(), entry.getValue()));

    // Always add KafkaRestResourceExtension to the configured resource extensions.
    Set<String> resourceExtensions = Arrays.stream(
            configs.getOrDefault("kafka.rest.resource.extension.class", "")
            .toString().split(","))
        .map(String::trim)
        .filter(ext -> !ext.isEmpty())
        .collect(Collectors.toSet());
    // The set drops duplicate and blank entries, and the joined order is not kept. For example,
    // "a, ,a" plus the default becomes "a" and the KafkaRestResourceExtension class name.
    resourceExtensions.add(KafkaRestResourceExtension.class.getName());
    configs.put("kafka.rest.resource.extension.class", String.join(",", resourceExtensions));

    // Computed after the default extension is added, so only the two Cloud extension classes mark
    // the instance as Cloud.
    boolean onCloud =
        resourceExtensions.contains(CloudKafkaRestResourceExtension.class.getName())
        || resourceExtensions.contains(InternalCloudKafkaRestResourceExtension.class.getName());

    // Remove client.metric.reporters if no authorizer is configured on the Kafka broker and
    // Kafka REST is not running on Cloud.
    if (authorizer.isEmpty() && !onCloud) {
      // Runs after the listener config merge, so it also drops a client.metric.reporters set per
      // listener.
      configs.remove("client.metric.reporters");
    }

    // v2 REST endpoints disabled
    configs.put("api.v2.enable", false);

    // Make sure ConfluentTelemetryReporter is enabled only if configured.
    configs.putAll(telemetryReporterConfig(originals, clusterId, onCloud, instanceConfig));

    // Config "listeners" and "listener.protocol.map" are not needed for embedded Kafka REST.
    configs.remove("listeners");
    configs.remove("listener.protocol.map");

    // Set proxy protocol configs according to broker's listener
    String bootstrapServers = (String) configs.get("bootstrap.servers");
    String brokerListenerName =
        bootstrapServers.substring(0, bootstrapServers.indexOf(":")).toLowerCase();
    String listenerProxyProtocolVersionConfig = LISTENER_PREFIX + brokerListenerName + ".confluent.proxy.protocol.version";
    configs.put(
        "proxy.protocol.client.version",
        originals.getOrDefault(listenerProxyProtocolVersionConfig,
            CeKafkaRestConfig.PROXY_PROTOCOL_CLIENT_VERSION_DEFAULT));
    configs.put(
        "use.proxy.protocol.with.broker",
        instanceConfig.getOrDefault("use.proxy.protocol.with.broker", false));
    configs.put(
        "kafka.producer.cache.ip.aware.enable",
        instanceConfig.getOrDefault("kafka.producer.cache.ip.aware.enable", false));

    // Set metrics.jmx.prefix
    String jmxPrefix = "kafka.rest";
    // A null or "external" listener (any case) keeps "kafka.rest". A listener named "internal"
    // gives "kafka.rest.internal".
    if (listenerName != null && !EXTERNAL_LISTENER_NAME.equalsIgnoreCase(listenerName)) {
      jmxPrefix = jmxPrefix + "." + listenerName;
    }
    // Put after the telemetry configs, so this listener-based prefix is the value kept.
    configs.put("metrics.jmx.prefix", jmxPrefix);

    // Set FIPS configs from the listener's instance config
    configs.put(
            "enable.fips",
            instanceConfig.getOrDefault("enable.fips", "false"));
    configs.put(
            "enable.fips.mode",
            instanceConfig.getOrDefault("enable.fips.mode", "fips-140-3"));

    // Set "confluent.license.management.api.enabled" if it exists
    Object licenseManagementApiEnabled = originals.get("confluent.license.management.api.enabled");
    // Copied only when present, because a null value would make ImmutableMap.copyOf throw.
    if (licenseManagementApiEnabled != null) {
      configs.put("confluent.license.management.api.enabled", licenseManagementApiEnabled);
    }

    // ImmutableMap.copyOf throws on null values, so every value put above must be non-null.
    return ImmutableMap.copyOf(configs);
  }

  private static String licenseProperty(String suffix) {
    return "confluent.license." + suffix;
  }

  private static Map<String, Object> licenseConfig(
      Map<String, Object> interBrokerConfigs, Map<String, Object> originals) {
    Map<String, Object> licenseConfigs = new HashMap<>();
    licenseConfigs.put(
        licenseProperty("bootstrap.servers"),
        interBrokerConfigs.get("bootstrap.servers"));

    // Every inter-broker client setting is also exposed under the confluent.license. prefix, for
    // example security.protocol becomes confluent.license.security.protocol.
    for (Map.Entry<String, Object> entry : interBrokerConfigs.entrySet()) {
      licenseConfigs.put(licenseProperty(entry.getKey()), entry.getValue());
    }

    // License admin replication factor follows the license topic replication factor.
    licenseConfigs.put(
        licenseProperty("admin.replication.factor"),
        originals.getOrDefault(licenseProperty("topic.replication.factor"), 3));

    return licenseConfigs;
  }

  private static Map<String, Object> telemetryReporterConfig(
      Map<String, Object> originals,
      String clusterId,
      boolean onCloud,
      Map<String, Object> instanceConfig) {
    // Assign the configuration options of the TelemetryReporter to enable it
    // only if configured.
    Map<String, Object> telemetryConfigs = new HashMap<>();
    // On Cloud the reporter needs the per-listener flag, which defaults to false. On CP it is
    // governed by the broker-wide auto-enable flag, which defaults to true. Outside these two
    // cases no reporter keys are added.
    if (telemetryEnabledForRest(instanceConfig) && onCloud) {
      telemetryConfigs.put(
          "metric.reporters",
          CONFLUENT_TELEMETRY_REPORTER_CLASS
      );
      // Filter out local exporters
      telemetryConfigs.putAll(
          originals
            .entrySet()
            .stream().filter(e -> e.getKey().startsWith(CONFLUENT_TELEMETRY_PREFIX)
               && !e.getKey().startsWith(CONFLUENT_TELEMETRY_EXCLUDE_PREFIX))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
      );
    } else if (enabledForCP(originals) && !onCloud) {
      // On CP, tag the metrics with the broker's cluster id.
      telemetryConfigs.put(
          "metric.reporters",
          CONFLUENT_TELEMETRY_REPORTER_CLASS
      );

      telemetryConfigs.putAll(
          originals
            .entrySet()
            .stream().filter(e -> e.getKey().startsWith(CONFLUENT_TELEMETRY_PREFIX))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
      );
      // Only the CP path tags metrics with the broker's cluster id.
      telemetryConfigs.put("metrics.context.resource.cluster.id", clusterId);
      telemetryConfigs.put(
          "metrics.jmx.prefix",
          "kafka.rest");
    }
    return telemetryConfigs;
  }

  private static boolean enabledForCP(Map<String, Object> originals) {
    Object enabledForCP =
        originals.getOrDefault(
            "confluent.reporters.telemetry.auto.enable",
            true);
    if (enabledForCP instanceof String) {
      // Case-insensitive. Any other string counts as false rather than an error, unlike the
      // listener enable flag.
      return "true".equalsIgnoreCase((String) enabledForCP);
    } else if (enabledForCP instanceof Boolean) {
      return (Boolean) enabledForCP;
    }

    throw new ConfigException(String.format("%s must be a boolean.",
        "confluent.reporters.telemetry.auto.enable"));
  }

  private static boolean telemetryEnabledForRest(Map<String, Object> instanceConfig) {
    Object enabledForRest =
        instanceConfig.getOrDefault(
            REST_TELEMETRY_REPORTER_ENABLED,
            REST_TELEMETRY_REPORTER_ENABLED_DEFAULT);
    if (enabledForRest instanceof String) {
      return "true".equalsIgnoreCase((String) enabledForRest);
    } else if (enabledForRest instanceof Boolean) {
      return (Boolean) enabledForRest;
    }

    throw new ConfigException(String.format("%s must be a boolean.",
        REST_TELEMETRY_REPORTER_ENABLED));
  }

  private static KafkaRestConfig createKafkaRestConfig(Map<String, Object> configs) {
    Properties properties = new Properties();
    properties.putAll(configs);

    // Override property to include global stats metrics when rate limiting per tenant
    if (CeKafkaRestConfig.getBooleanOrDefault(configs,
        "metrics.rate.limit.tenant.level.enabled", false)) {
      // With per-tenant rate-limit metrics on, global request-tag stats are forced on too.
      properties.put("metrics.global.stats.request.tags.enable", "true");
    }

    return new CeKafkaRestConfig(properties);
  }
}
