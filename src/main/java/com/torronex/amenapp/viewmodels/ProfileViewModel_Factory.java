/*
 * Dagger factory that builds a ProfileViewModel from a repository and two RxJava schedulers, each
 * held behind a Provider. get() resolves all three providers on every call and passes them to the
 * constructor, while newInstance takes dependencies already in hand.
 */
package com.torronex.amenapp.viewmodels;

import com.torronex.amenapp.api.AmenRepository;

import dagger.internal.Factory;

import io.reactivex.Scheduler;

import javax.inject.Provider;

public final class ProfileViewModel_Factory implements Factory<ProfileViewModel> {
  /**
   * Providers are stored unresolved, so dependencies are fetched only when get() runs.
   */
  private final Provider<AmenRepository> amenRepositoryProvider;

  private final Provider<Scheduler> uiSchedulerProvider;

  private final Provider<Scheduler> ioSchedulerProvider;

  public ProfileViewModel_Factory(Provider<AmenRepository> amenRepositoryProvider,
      Provider<Scheduler> uiSchedulerProvider, Provider<Scheduler> ioSchedulerProvider) {
    this.amenRepositoryProvider = amenRepositoryProvider;
    this.uiSchedulerProvider = uiSchedulerProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
  }

  @Override
  public ProfileViewModel get() {
    // Each call builds a new view model; whether its dependencies are shared depends on the
    // providers.
    return new ProfileViewModel(amenRepositoryProvider.get(), uiSchedulerProvider.get(), ioSchedulerProvider.get());
  }

  public static ProfileViewModel_Factory create(Provider<AmenRepository> amenRepositoryProvider,
      Provider<Scheduler> uiSchedulerProvider, Provider<Scheduler> ioSchedulerProvider) {
    return new ProfileViewModel_Factory(amenRepositoryProvider, uiSchedulerProvider, ioSchedulerProvider);
  }

  /**
   * Skips providers entirely and takes already-built dependencies in constructor order.
   */
  public static ProfileViewModel newInstance(AmenRepository amenRepository, Scheduler uiScheduler,
      Scheduler ioScheduler) {
    return new ProfileViewModel(amenRepository, uiScheduler, ioScheduler);
  }
}
