// Stand-in for the broker's internals: its SASL credentials store.
package io.confluent.kafka.server.plugins.auth;

import org.apache.kafka.server.multitenant.MultiTenantSecretsStore;

/**
 * The SASL credentials store that the broker shares with Kafka REST.
 */
public final class MultiTenantSaslSecretsStore implements MultiTenantSecretsStore {
}
