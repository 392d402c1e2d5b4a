/*
 * Supplies an AmenRepository built from an AmenService. Each get fetches the service from its
 * provider and passes it to ApiModule's static method, which must not return null.
 */
package com.torronex.amenapp.di.modules;

import com.torronex.amenapp.api.AmenRepository;
import com.torronex.amenapp.api.AmenService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ApiModule_ProvideAmenRepository$app_releaseFactory
    implements Factory<AmenRepository> {
  private final Provider<AmenService> amenServiceProvider;

  public ApiModule_ProvideAmenRepository$app_releaseFactory(
      Provider<AmenService> amenServiceProvider) {
    this.amenServiceProvider = amenServiceProvider;
  }

  @Override
  public AmenRepository get() {
    // Nothing is cached here; the component wraps this factory in DoubleCheck, so get runs once
    // per component.
    return provideAmenRepository$app_release(amenServiceProvider.get());
  }

  public static ApiModule_ProvideAmenRepository$app_releaseFactory create(
      Provider<AmenService> amenServiceProvider) {
    return new ApiModule_ProvideAmenRepository$app_releaseFactory(amenServiceProvider);
  }

  public static AmenRepository provideAmenRepository$app_release(AmenService amenService) {
    // If ApiModule returns null, this throws a NullPointerException with this message instead of
    // returning it.
    return Preconditions.checkNotNull(
        ApiModule.provideAmenRepository$app_release(amenService),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
