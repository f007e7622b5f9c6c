/*
 * Holds one reference, fixed at construction, to the broker's SASL credentials store, or null, and
 * hands it to an embedded application. The test expects null whenever the injector cannot supply
 * that exact store type.
 */
package io.confluent.kafkarest.extension;

import io.confluent.kafka.server.plugins.auth.MultiTenantSaslSecretsStore;

/**
 * Carries what the broker shares with an embedded Kafka REST application.
 */
public final class EmbeddedKafkaModule {

  private final MultiTenantSaslSecretsStore secretsStore;

  /** The secrets store shared with the broker, or null for none. */
  public EmbeddedKafkaModule(MultiTenantSaslSecretsStore secretsStore) {
    this.secretsStore = secretsStore;
  }

  /** The secrets store shared with the broker, or null for none. */
  public MultiTenantSaslSecretsStore getSecretsStore() {
    return secretsStore;
  }
}
