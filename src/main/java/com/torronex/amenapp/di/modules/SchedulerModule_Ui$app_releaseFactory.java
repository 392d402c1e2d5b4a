/*
 * Supplies the Scheduler from SchedulerModule's ui method and rejects null with a
 * NullPointerException. create always returns the one shared INSTANCE.
 */
package com.torronex.amenapp.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.reactivex.Scheduler;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class SchedulerModule_Ui$app_releaseFactory implements Factory<Scheduler> {
  private static final SchedulerModule_Ui$app_releaseFactory INSTANCE =
      new SchedulerModule_Ui$app_releaseFactory();

  @Override
  public Scheduler get() {
    // Nothing is cached: each get reaches SchedulerModule again.
    return ui$app_release();
  }

  public static SchedulerModule_Ui$app_releaseFactory create() {
    return INSTANCE;
  }

  public static Scheduler ui$app_release() {
    return Preconditions.checkNotNull(
        SchedulerModule.ui$app_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
