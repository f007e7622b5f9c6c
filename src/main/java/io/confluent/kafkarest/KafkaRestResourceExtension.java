package io.confluent.kafkarest;

/**
 * The resource extension of Kafka REST, always configured.
 * It is named by kafka.rest.resource.extension.class.
 */
public final class KafkaRestResourceExtension {
}
