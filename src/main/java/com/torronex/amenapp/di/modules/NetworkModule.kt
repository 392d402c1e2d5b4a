/*
 * Provides one Moshi instance, one OkHttpClient with default settings, and one Retrofit built on
 * that client. Retrofit pairs JSON conversion with RxJava 2 call adapters.
 */
package com.torronex.amenapp.di.modules

import com.torronex.amenapp.web.WebHelper
import com.squareup.moshi.Moshi
import dagger.Module
import dagger.Provides
import io.reactivex.Scheduler
import javax.inject.Named
import javax.inject.Singleton
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

@Module
object NetworkModule {

    @Provides @Singleton @JvmStatic
    internal fun provideMoshi(): Moshi {
        return Moshi.Builder().build()
    }

    @Provides @Singleton @JvmStatic
    internal fun provideOkHttpClient(): OkHttpClient {
        // No interceptors or timeouts are added, so OkHttp's defaults apply to every call.
        return OkHttpClient.Builder()
            .build()
    }

    @Provides @Singleton @JvmStatic
    internal fun provideRetrofitInterface(
        okHttpClient: OkHttpClient,
        moshi: Moshi,
        @Named("io") scheduler: Scheduler
    ): Retrofit {
        // createWithScheduler makes each returned call subscribe on the named io scheduler, so
        // network work runs off the subscriber's thread.
        return Retrofit.Builder()
            .baseUrl(WebHelper.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(
                RxJava2CallAdapterFactory.createWithScheduler(scheduler)
            )
            .client(okHttpClient)
            .build()
    }
}
