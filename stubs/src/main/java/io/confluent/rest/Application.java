// Stand-in for the REST framework: an application that the HTTP server runs.
package io.confluent.rest;

/**
 * A REST application and its configuration.
 */
public abstract class Application<T extends RestConfig> {

  private final T config;

  public Application(T config) {
    this.config = config;
  }

  public T getConfiguration() {
    return config;
  }
}
