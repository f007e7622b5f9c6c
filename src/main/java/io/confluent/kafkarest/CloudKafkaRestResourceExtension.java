package io.confluent.kafkarest;

/**
 * The resource extension of Kafka REST on Cloud.
 * It is named by kafka.rest.resource.extension.class.
 */
public final class CloudKafkaRestResourceExtension {
}
