/*
 * Passes an empty ConfigDef, so no setting is typed or defaulted here and every value is read raw
 * from originals().
 */
package io.confluent.kafkarest;

import io.confluent.rest.RestConfig;

import java.util.Properties;

import org.apache.kafka.common.config.ConfigDef;

/**
 * The configuration of a Kafka REST application. Every setting is read through originals().
 */
public class KafkaRestConfig extends RestConfig {

  public KafkaRestConfig(Properties properties) {
    super(new ConfigDef(), properties);
  }
}
