/*
 * Holds the embedded Kafka REST configuration and a lenient boolean reader that the FIPS validator
 * uses on raw settings maps.
 */
package io.confluent.kafkarest;

import java.util.Map;
import java.util.Properties;

/**
 * The configuration of an embedded Kafka REST application.
 */
public final class CeKafkaRestConfig extends KafkaRestConfig {

  public static final String PROXY_PROTOCOL_CLIENT_VERSION_DEFAULT = "NONE";

  public CeKafkaRestConfig(Properties properties) {
    super(properties);
  }

  /** A Boolean as is, any other value parsed from its text, and the default when missing. */
  public static boolean getBooleanOrDefault(
      Map<String, ?> configs, String name, boolean defaultValue) {
    Object value = configs.get(name);
    // A missing key and a key mapped to null both give the default, since Map.get does not tell
    // them apart.
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Boolean) {
      return (Boolean) value;
    }
    // Boolean.parseBoolean ignores case, so "TRUE" gives true, while "yes", "1" or an Integer 1
    // give false rather than failing.
    return Boolean.parseBoolean(value.toString());
  }
}
