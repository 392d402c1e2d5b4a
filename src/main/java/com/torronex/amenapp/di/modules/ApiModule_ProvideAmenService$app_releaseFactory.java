/*
 * Turns a Retrofit instance into an AmenService: get pulls Retrofit from the stored provider,
 * passes it to ApiModule's static method and rejects a null result.
 */
package com.torronex.amenapp.di.modules;

import com.torronex.amenapp.api.AmenService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ApiModule_ProvideAmenService$app_releaseFactory
    implements Factory<AmenService> {
  private final Provider<Retrofit> retrofitProvider;

  // Holds the provider rather than a Retrofit, so the instance is built only when get is first
  // called.
  public ApiModule_ProvideAmenService$app_releaseFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public AmenService get() {
    return provideAmenService$app_release(retrofitProvider.get());
  }

  public static ApiModule_ProvideAmenService$app_releaseFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new ApiModule_ProvideAmenService$app_releaseFactory(retrofitProvider);
  }

  public static AmenService provideAmenService$app_release(Retrofit retrofit) {
    // Throws NullPointerException if ApiModule returns null.
    return Preconditions.checkNotNull(
        ApiModule.provideAmenService$app_release(retrofit),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
