/*
 * Creates the profile and readings view models as component singletons, so each component hands
 * out one shared instance of each.
 */
package com.torronex.amenapp.di.modules

import com.torronex.amenapp.api.AmenRepository
import com.torronex.amenapp.viewmodels.ProfileViewModel
import com.torronex.amenapp.viewmodels.ReadingsViewModel
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class ViewModelModule {
    /**
     * ProfileViewModel gets its schedulers by calling SchedulerModule directly rather than through
     * injection, passed in ui-then-io order.
     */
    @Provides @Singleton
    fun provideProfileViewModel(amenRepository: AmenRepository) = ProfileViewModel(amenRepository, SchedulerModule.ui(), SchedulerModule.io())

    @Provides @Singleton
    fun provideReadingsViewModel() = ReadingsViewModel()
}
