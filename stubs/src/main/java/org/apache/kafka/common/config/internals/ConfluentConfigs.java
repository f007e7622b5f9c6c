// Stand-in for the broker's internals: the client settings of a broker listener.
package org.apache.kafka.common.config.internals;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kafka.server.KafkaConfig;

import org.apache.kafka.common.Endpoint;

/**
 * Settings derived from the broker configuration.
 */
public final class ConfluentConfigs {

  private ConfluentConfigs() {
  }

  /** What a client needs to reach the broker on the given listener. */
  public static Map<String, Object> interBrokerClientConfigs(
      KafkaConfig config, Endpoint listener) {
    String name = listener.listener();
    Map<String, Object> configs = new HashMap<>(
        config.originalsWithPrefix("listener.name." + name.toLowerCase(Locale.ROOT) + "."));
    configs.put("bootstrap.servers", name + "://" + listener.host() + ":" + listener.port());
    configs.put("security.protocol", listener.securityProtocol().name);
    return configs;
  }
}
