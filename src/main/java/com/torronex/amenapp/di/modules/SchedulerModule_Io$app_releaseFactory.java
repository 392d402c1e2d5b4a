/*
 * Supplies the Scheduler that SchedulerModule's io method returns and throws NullPointerException
 * on null. create hands out the single INSTANCE.
 */
package com.torronex.amenapp.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.reactivex.Scheduler;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class SchedulerModule_Io$app_releaseFactory implements Factory<Scheduler> {
  private static final SchedulerModule_Io$app_releaseFactory INSTANCE =
      new SchedulerModule_Io$app_releaseFactory();

  @Override
  public Scheduler get() {
    // Calls SchedulerModule every time; this factory caches nothing.
    return io$app_release();
  }

  public static SchedulerModule_Io$app_releaseFactory create() {
    return INSTANCE;
  }

  public static Scheduler io$app_release() {
    return Preconditions.checkNotNull(
        SchedulerModule.io$app_release(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
