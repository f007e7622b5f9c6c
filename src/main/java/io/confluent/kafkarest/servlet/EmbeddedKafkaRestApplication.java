/*
 * A Kafka REST application tied to one HTTP listener. It keeps the listener name and the
 * broker-shared module alongside the configuration held by the base Application, and changes none
 * of them after construction.
 */
package io.confluent.kafkarest.servlet;

import io.confluent.kafkarest.KafkaRestConfig;
import io.confluent.kafkarest.extension.EmbeddedKafkaModule;
import io.confluent.rest.Application;

/**
 * A Kafka REST application embedded in the broker, serving one HTTP listener.
 */
public final class EmbeddedKafkaRestApplication extends Application<KafkaRestConfig> {

  private final String listenerName;
  private final EmbeddedKafkaModule embeddedKafkaModule;

  /**
   * Package-private, so only code in this servlet package can build one; both extra fields may be
   * null.
   */
  EmbeddedKafkaRestApplication(
      KafkaRestConfig config, String listenerName, EmbeddedKafkaModule embeddedKafkaModule) {
    super(config);
    this.listenerName = listenerName;
    this.embeddedKafkaModule = embeddedKafkaModule;
  }

  /** The listener's name, or null for an unnamed listener. */
  public String getListenerName() {
    return listenerName;
  }

  public EmbeddedKafkaModule getEmbeddedKafkaModule() {
    return embeddedKafkaModule;
  }
}
