// Stand-in for the broker's internals: the type of its credentials store.
package org.apache.kafka.server.multitenant;

/**
 * A credentials store of the broker.
 */
public interface MultiTenantSecretsStore {
}
