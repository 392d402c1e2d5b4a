/*
 * Builds a Retrofit from three inputs, an OkHttpClient, a Moshi and a Scheduler, each held as a
 * provider and resolved only when get runs. The static method forwards them to NetworkModule and
 * throws NullPointerException if it returns null.
 */
package com.torronex.amenapp.di.modules;

import com.squareup.moshi.Moshi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.reactivex.Scheduler;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class NetworkModule_ProvideRetrofitInterface$app_releaseFactory
    implements Factory<Retrofit> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Moshi> moshiProvider;

  // Only the Provider type is fixed here; whether the scheduler is shared depends on the provider
  // the caller passes in.
  private final Provider<Scheduler> schedulerProvider;

  public NetworkModule_ProvideRetrofitInterface$app_releaseFactory(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider,
      Provider<Scheduler> schedulerProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.moshiProvider = moshiProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public Retrofit get() {
    // Java evaluates these arguments left to right, so the client is obtained before Moshi and the
    // scheduler. A failure in any provider stops the call before NetworkModule is reached.
    return provideRetrofitInterface$app_release(
        okHttpClientProvider.get(), moshiProvider.get(), schedulerProvider.get());
  }

  public static NetworkModule_ProvideRetrofitInterface$app_releaseFactory create(
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<Moshi> moshiProvider,
      Provider<Scheduler> schedulerProvider) {
    return new NetworkModule_ProvideRetrofitInterface$app_releaseFactory(
        okHttpClientProvider, moshiProvider, schedulerProvider);
  }

  public static Retrofit provideRetrofitInterface$app_release(
      OkHttpClient okHttpClient, Moshi moshi, Scheduler scheduler) {
    return Preconditions.checkNotNull(
        NetworkModule.provideRetrofitInterface$app_release(okHttpClient, moshi, scheduler),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
