/*
 * Supplies a Moshi instance by calling NetworkModule's static method. The factory takes no inputs,
 * so one shared INSTANCE serves every caller.
 */
package com.torronex.amenapp.di.modules;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class NetworkModule_ProvideMoshi$app_releaseFactory implements Factory<Moshi> {
  private static final NetworkModule_ProvideMoshi$app_releaseFactory INSTANCE =
      new NetworkModule_ProvideMoshi$app_releaseFactory();

  @Override
  public Moshi get() {
    // Each call goes to NetworkModule again; any reuse comes from the DoubleCheck wrapper the
    // component adds.
    return provideMoshi$app_release();
  }

  public static NetworkModule_ProvideMoshi$app_releaseFactory create() {
    return INSTANCE;
  }

  public static Moshi provideMoshi$app_release() {
    return Preconditions.checkNotNull(
        NetworkModule.provideMoshi$app_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
