// Stand-in for the REST framework: the configuration of a REST application.
package io.confluent.rest;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * The configuration of a REST application.
 */
public class RestConfig extends AbstractConfig {

  public RestConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);
  }

  /**
   * Splits the settings that start with prefix into one map per listener, prefix removed. A
   * "prefix.listener.key" setting goes to that listener alone and wins over a shared "prefix.key".
   * With no listener names, all of them go to one entry under "".
   */
  public static Map<String, Map<String, Object>> getInstanceConfig(
      String prefix, Set<String> listenerNames, Map<String, Object> originals) {
    Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
    for (String listenerName : listenerNames.isEmpty() ? Set.of("") : listenerNames) {
      instances.put(listenerName, new HashMap<>());
    }
    Map<String, Object> shared = new HashMap<>();
    originals.forEach((name, value) -> {
      if (!name.startsWith(prefix)) {
        return;
      }
      String key = name.substring(prefix.length());
      int dot = key.indexOf('.');
      String listenerName = dot < 0 ? "" : key.substring(0, dot);
      if (dot > 0 && listenerNames.contains(listenerName)) {
        instances.get(listenerName).put(key.substring(dot + 1), value);
      } else {
        shared.put(key, value);
      }
    });
    instances.values().forEach(instance -> shared.forEach(instance::putIfAbsent));
    return instances;
  }
}
