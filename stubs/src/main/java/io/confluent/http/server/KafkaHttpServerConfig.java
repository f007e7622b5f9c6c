// Stand-in for the broker's embedded HTTP server (the host): its view of the broker settings.
package io.confluent.http.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;

/**
 * The broker settings, with every "confluent.http.server."-prefixed one also under its own name.
 */
public final class KafkaHttpServerConfig {

  private static final String PREFIX = "confluent.http.server.";
  private static final String LISTENER_PROTOCOL_MAP_CONFIG = "listener.protocol.map";

  private final Map<String, Object> originals;

  private KafkaHttpServerConfig(Map<String, Object> originals) {
    this.originals = originals;
  }

  public static KafkaHttpServerConfig scoped(Map<String, Object> originals) {
    Map<String, Object> configs = new HashMap<>(originals);
    originals.forEach((key, value) -> {
      if (key.startsWith(PREFIX)) {
        configs.put(key.substring(PREFIX.length()), value);
      }
    });
    return new KafkaHttpServerConfig(configs);
  }

  public Map<String, Object> originals() {
    return originals;
  }

  /** The "name:protocol" pairs of listener.protocol.map, in order. */
  public Map<String, String> getListenerProtocolMap() {
    Map<String, String> listeners = new LinkedHashMap<>();
    Object value = originals.get(LISTENER_PROTOCOL_MAP_CONFIG);
    if (value == null) {
      return listeners;
    }
    for (String pair : value.toString().split(",")) {
      String[] parts = pair.split(":", 2);
      if (parts.length != 2) {
        throw new ConfigException(LISTENER_PROTOCOL_MAP_CONFIG, value, "Expected name:protocol");
      }
      listeners.put(parts[0].trim(), parts[1].trim());
    }
    return listeners;
  }
}
