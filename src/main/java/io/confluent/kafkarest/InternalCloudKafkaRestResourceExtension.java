package io.confluent.kafkarest;

/**
 * The resource extension of Kafka REST's internal endpoints on Cloud.
 * It is named by kafka.rest.resource.extension.class.
 */
public final class InternalCloudKafkaRestResourceExtension {
}
