/*
 * Supplies one AmenService built from the shared Retrofit instance, and the AmenRepository that
 * wraps it.
 */
package com.torronex.amenapp.di.modules

import com.torronex.amenapp.api.AmenRepository
import com.torronex.amenapp.api.AmenService
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import kotlin.jvm.JvmStatic
import retrofit2.Retrofit

@Module
object ApiModule {
    @Provides @Singleton @JvmStatic
    internal fun provideAmenService(retrofit: Retrofit): AmenService {
        // Retrofit generates the service implementation at runtime from the interface's
        // annotations.
        return retrofit.create(AmenService::class.java)
    }

    /**
     * Takes the singleton service above, so there is one repository per component.
     */
    @Provides @Singleton @JvmStatic
    internal fun provideAmenRepository(amenService: AmenService)= AmenRepository(amenService)
}
