/*
 * Dagger component that joins the API, network, scheduler and view-model modules into one
 * singleton-scoped graph, used to fill an activity's injected fields.
 */
package com.torronex.amenapp.di.components

import com.torronex.amenapp.ActividadBaseTabsAmen
import com.torronex.amenapp.di.modules.ApiModule
import com.torronex.amenapp.di.modules.NetworkModule
import com.torronex.amenapp.di.modules.SchedulerModule
import com.torronex.amenapp.di.modules.ViewModelModule
import dagger.Component
import javax.inject.Singleton

@Component(modules = [
    ApiModule::class,
    NetworkModule::class,
    SchedulerModule::class,
    ViewModelModule::class])
@Singleton
interface AppComponent {
    fun inject(activity: ActividadBaseTabsAmen)
}
