/*
 * Supplies AmenRepository instances for dependency injection. get asks the held provider for an
 * AmenService and passes it to newInstance, so each call builds a new repository. create wraps a
 * provider in a new factory.
 */
package com.torronex.amenapp.api;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AmenRepository_Factory implements Factory<AmenRepository> {
  private final Provider<AmenService> amenServiceProvider;

  public AmenRepository_Factory(Provider<AmenService> amenServiceProvider) {
    this.amenServiceProvider = amenServiceProvider;
  }

  @Override
  public AmenRepository get() {
    // The provider is queried on every call, not once at construction.
    return newInstance(amenServiceProvider.get());
  }

  public static AmenRepository_Factory create(Provider<AmenService> amenServiceProvider) {
    return new AmenRepository_Factory(amenServiceProvider);
  }

  public static AmenRepository newInstance(AmenService amenService) {
    return new AmenRepository(amenService);
  }
}
