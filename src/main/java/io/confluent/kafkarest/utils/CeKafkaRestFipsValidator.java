/*
 * Enforces FIPS rules at two levels. The broker's enable.fips, read once at construction, decides
 * whether every HTTP listener must use https. Each REST instance's own enable.fips requires its
 * enable.fips.mode to be one of FIPS_MODES. Failures are reported as ConfigException.
 */
package io.confluent.kafkarest.utils;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.kafkarest.CeKafkaRestConfig;
import io.confluent.kafkarest.KafkaRestConfig;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.config.ConfigException;

/**
 * Checks that the HTTP listeners and the REST instances comply with the broker's FIPS mode.
 */
public final class CeKafkaRestFipsValidator {

  private static final String FIPS_ENABLE_CONFIG = "enable.fips";
  private static final String FIPS_MODE_CONFIG = "enable.fips.mode";
  private static final Set<String> FIPS_MODES = Set.of("fips-140-2", "fips-140-3");

  /**
   * Computed from the map given to the constructor, so later changes to that map do not affect
   * listener checks.
   */
  private final boolean brokerFipsEnabled;

  public CeKafkaRestFipsValidator(Map<String, Object> originals) {
    brokerFipsEnabled =
        CeKafkaRestConfig.getBooleanOrDefault(originals, FIPS_ENABLE_CONFIG, false);
  }

  /** In FIPS mode, every HTTP listener must use https. */
  public void validateFipsForListeners(Map<String, Object> originals) {
    if (!brokerFipsEnabled) {
      return;
    }
    for (Map.Entry<String, String> listener :
        KafkaHttpServerConfig.scoped(originals).getListenerProtocolMap().entrySet()) {
      // Compared ignoring case, so "HTTPS" passes; the first non-https listener fails the whole
      // check, and an empty map passes.
      if (!"https".equalsIgnoreCase(listener.getValue())) {
        throw new ConfigException(String.format(
            "Listener %s must use https when FIPS mode is enabled.", listener.getKey()));
      }
    }
  }

  /** An instance with FIPS enabled must name a known FIPS mode. */
  public void validateFipsInstanceConfigs(KafkaRestConfig config) {
    // Reads the instance's own settings, so an instance can demand a valid mode even when the
    // broker has FIPS off.
    Map<String, Object> configs = config.originals();
    if (!CeKafkaRestConfig.getBooleanOrDefault(configs, FIPS_ENABLE_CONFIG, false)) {
      return;
    }
    // String.valueOf turns a missing mode into the text "null", which is not in FIPS_MODES, so
    // FIPS without a mode fails. Matching is exact and case-sensitive.
    String mode = String.valueOf(configs.get(FIPS_MODE_CONFIG));
    if (!FIPS_MODES.contains(mode)) {
      throw new ConfigException(FIPS_MODE_CONFIG, mode, "Unknown FIPS mode");
    }
  }
}
