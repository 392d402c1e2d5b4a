/*
 * Exposes two RxJava schedulers named "ui" and "io": the Android main thread and the shared I/O
 * pool.
 */
package com.torronex.amenapp.di.modules

import dagger.Module
import dagger.Provides
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Named
import kotlin.jvm.JvmStatic

@Module
object SchedulerModule {

    /**
     * Unscoped, but each request returns the same main-thread scheduler that AndroidSchedulers
     * keeps.
     */
    @Provides @Named("ui") @JvmStatic internal fun ui(): Scheduler {
        return AndroidSchedulers.mainThread()
    }

    @Provides @Named("io") @JvmStatic internal fun io(): Scheduler {
        return Schedulers.io()
    }
}
