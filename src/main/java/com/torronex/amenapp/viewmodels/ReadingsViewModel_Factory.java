/*
 * Dagger factory for ReadingsViewModel, which needs no dependencies, so one stateless factory
 * instance serves every request.
 */
package com.torronex.amenapp.viewmodels;

import dagger.internal.Factory;

public final class ReadingsViewModel_Factory implements Factory<ReadingsViewModel> {
  private static final ReadingsViewModel_Factory INSTANCE = new ReadingsViewModel_Factory();

  @Override
  public ReadingsViewModel get() {
    return new ReadingsViewModel();
  }

  public static ReadingsViewModel_Factory create() {
    // Returns the same shared instance every time, since the factory holds no state.
    return INSTANCE;
  }

  public static ReadingsViewModel newInstance() {
    return new ReadingsViewModel();
  }
}
