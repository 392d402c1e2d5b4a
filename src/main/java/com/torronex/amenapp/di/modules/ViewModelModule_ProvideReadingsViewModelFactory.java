/*
 * Makes a ReadingsViewModel from the held ViewModelModule's instance method alone, with no other
 * dependencies, and throws NullPointerException if the module returns null.
 */
package com.torronex.amenapp.di.modules;

import com.torronex.amenapp.viewmodels.ReadingsViewModel;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ViewModelModule_ProvideReadingsViewModelFactory
    implements Factory<ReadingsViewModel> {
  private final ViewModelModule module;

  public ViewModelModule_ProvideReadingsViewModelFactory(ViewModelModule module) {
    this.module = module;
  }

  @Override
  public ReadingsViewModel get() {
    return provideReadingsViewModel(module);
  }

  public static ViewModelModule_ProvideReadingsViewModelFactory create(ViewModelModule module) {
    // Creates a new factory on each call, because each one is bound to the module passed in, so
    // there can be no shared INSTANCE here.
    return new ViewModelModule_ProvideReadingsViewModelFactory(module);
  }

  public static ReadingsViewModel provideReadingsViewModel(ViewModelModule instance) {
    return Preconditions.checkNotNull(
        instance.provideReadingsViewModel(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
