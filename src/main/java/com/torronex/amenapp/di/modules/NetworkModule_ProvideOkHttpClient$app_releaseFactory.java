/*
 * Supplies an OkHttpClient from NetworkModule's static method and rejects null. It has no
 * dependencies, so create returns a single stateless INSTANCE.
 */
package com.torronex.amenapp.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class NetworkModule_ProvideOkHttpClient$app_releaseFactory
    implements Factory<OkHttpClient> {
  private static final NetworkModule_ProvideOkHttpClient$app_releaseFactory INSTANCE =
      new NetworkModule_ProvideOkHttpClient$app_releaseFactory();

  @Override
  public OkHttpClient get() {
    // Nothing is cached: every get calls NetworkModule again, so sharing one client depends on the
    // DoubleCheck wrapper the component adds.
    return provideOkHttpClient$app_release();
  }

  public static NetworkModule_ProvideOkHttpClient$app_releaseFactory create() {
    return INSTANCE;
  }

  public static OkHttpClient provideOkHttpClient$app_release() {
    return Preconditions.checkNotNull(
        NetworkModule.provideOkHttpClient$app_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
