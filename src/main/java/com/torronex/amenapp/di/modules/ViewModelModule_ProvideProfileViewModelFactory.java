/*
 * Makes a ProfileViewModel by pulling an AmenRepository from its provider and handing it to the
 * instance method of the held ViewModelModule. Unlike the network and API factories, it needs a
 * module object, because provideProfileViewModel is not static.
 */
package com.torronex.amenapp.di.modules;

import com.torronex.amenapp.api.AmenRepository;
import com.torronex.amenapp.viewmodels.ProfileViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ViewModelModule_ProvideProfileViewModelFactory
    implements Factory<ProfileViewModel> {
  // Fixed at construction; the component passes the module chosen in its Builder.
  private final ViewModelModule module;

  private final Provider<AmenRepository> amenRepositoryProvider;

  public ViewModelModule_ProvideProfileViewModelFactory(
      ViewModelModule module, Provider<AmenRepository> amenRepositoryProvider) {
    this.module = module;
    this.amenRepositoryProvider = amenRepositoryProvider;
  }

  @Override
  public ProfileViewModel get() {
    // The repository is requested on every get, but with the component's DoubleCheck around this
    // factory, this runs once per component.
    return provideProfileViewModel(module, amenRepositoryProvider.get());
  }

  public static ViewModelModule_ProvideProfileViewModelFactory create(
      ViewModelModule module, Provider<AmenRepository> amenRepositoryProvider) {
    return new ViewModelModule_ProvideProfileViewModelFactory(module, amenRepositoryProvider);
  }

  public static ProfileViewModel provideProfileViewModel(
      ViewModelModule instance, AmenRepository amenRepository) {
    return Preconditions.checkNotNull(
        instance.provideProfileViewModel(amenRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
