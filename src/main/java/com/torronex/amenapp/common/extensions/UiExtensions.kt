/*
 * Helpers for reaching an activity from UI code: one fetches an activity-scoped ViewModel, the
 * other finds the AppCompatActivity behind a View.
 */
package com.torronex.amenapp.common.extensions

import android.content.ContextWrapper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

inline fun <reified VM : ViewModel> AppCompatActivity.activityViewModelProvider(provider: ViewModelProvider.Factory) =
    ViewModelProviders.of(this, provider)[VM::class.java]

fun View.getParentActivity(): AppCompatActivity? {
    var context = this.context
    // Unwraps baseContext layers; returns null once it reaches a context that is not a wrapper
    // without finding an AppCompatActivity.
    while (context is ContextWrapper) {
        if (context is AppCompatActivity) {
            return context
        }
        context = context.baseContext
    }
    return null
}
