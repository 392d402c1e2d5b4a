/*
 * Builds view models on request from a Dagger-supplied map of view-model classes to providers.
 * This lets ViewModelProvider create instances whose dependencies come from the graph.
 */
package com.torronex.amenapp.di.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class ViewModelFactory @Inject constructor(private val creators: @JvmSuppressWildcards Map<Class<out ViewModel>, Provider<ViewModel>>) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator = creators[modelClass]
        if (creator == null) {
            for ((key, value) in creators) {
                // Falls back to the first entry whose class is a subtype of the requested one. For
                // example, asking for ViewModel itself matches whichever entry the map iterates
                // first.
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }

        if (creator == null) {
            throw IllegalArgumentException("unknown model class $modelClass")
        }

        return try {
            // The unchecked cast relies on each map key matching its provider's type. Any
            // exception from the provider is rethrown wrapped in a RuntimeException.
            creator.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }
}
